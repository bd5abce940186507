/*
 * Shows an order receipt built from the launch intent and hands the order to PaymentActivity on
 * confirm. onCreate first clears the stored order tables and resets the in-memory lists. It then
 * maps the order totals from string extras, and the line items and their attributes from the JSON
 * array in the tempOrderJson extra, in that order, because the attribute step looks up line items
 * by position. The lists feed a receipt adapter for the item list, and the totals go to text
 * views. Confirm stamps the order date and starts PaymentActivity with the order, its lines, their
 * attributes and the domain. Cancel closes the screen.
 */
package com.zentanor.i3sos.orm.i3sos.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.zentanor.i3sos.R;
import com.zentanor.i3sos.orm.i3sos.adapter.ListViewReceiptAdapter;
import com.zentanor.i3sos.orm.i3sos.orm.Attribute;
import com.zentanor.i3sos.orm.i3sos.orm.AttributeOption;
import com.zentanor.i3sos.orm.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.i3sos.orm.OrderDetailAttribute;
import com.zentanor.i3sos.orm.i3sos.orm.Orders;
import com.zentanor.i3sos.orm.i3sos.orm.Product;
import com.zentanor.i3sos.orm.i3sos.payment.PaymentActivity;
import com.zentanor.i3sos.orm.i3sos.util.NonScrollListView;
import com.orm.SugarContext;
import com.orm.SugarDb;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.leefeng.promptlibrary.PromptDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity_back extends AppCompatActivity {

    private Context context;
    private RequestQueue mQueue;
    private int status = 0;
    private String i3dClientCode, i3dTags, i3dIntegrationCode, i3dKeycode, description, domain;
    private int i3dContentId;
    private Gson gson;
    private JsonElement jsonElement;
    private TextView tvJSON;
    private String tempOrderJson;
    /**
     * The order being shown. mapOrder fills it, and the Confirm handler stamps its date and sends
     * it on.
     */
    private Orders orders;
    private OrderDetail orderDetail;
    private OrderDetailAttribute orderDetailAttribute;
    private Attribute attribute;
    private Product product;
    private AttributeOption attributeOption;
    private ArrayList<Orders> orderList = new ArrayList<>();
    /**
     * Line items in JSON order. An item's position here equals its orderDetailId, which
     * mapOrderDetailAttribute depends on.
     */
    private ArrayList<OrderDetail> orderDetailList = new ArrayList<>();
    /**
     * One entry per attribute choice of any line item, each linked to its line by orderDetailId.
     */
    private ArrayList<OrderDetailAttribute> orderDetailAttributeList = new ArrayList<>();
    private ArrayList<Product> productList = new ArrayList<>();
    private ArrayList<Attribute> attributeList = new ArrayList<>();
    private ArrayList<AttributeOption> attributeOptionList = new ArrayList<>();
    private ListViewReceiptAdapter listViewReceiptAdapter;
    private NonScrollListView lvOrderList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // finish() only marks the activity to close. onCreate carries on, and the remaining setup
        // still runs.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }

        context = this;

        SugarContext.init(context);
        // getDB opens the database before the deletes and saves further down, and the handle is
        // closed straight away.
        SugarDb db = new SugarDb(context);
        SQLiteDatabase sql = db.getDB();
        sql.close();

        mQueue = Volley.newRequestQueue(context);


        // Fetching intent
        try {
            Intent intent = getIntent();
            i3dClientCode = intent.getStringExtra("clientCode");
            String tempOrderJson = intent.getStringExtra("tempOrderJson");

            Log.i("json", tempOrderJson);

            Button btnPayment = (Button) findViewById(R.id.btnPayment);

            btnPayment.setOnClickListener
                    (new View.OnClickListener() {
                        public void onClick(View view) {
                            // This button only shows a success prompt; it does not change or send
                            // the order.
                            PromptDialog promptDialog = new PromptDialog(MainActivity_back.this);

                            promptDialog.showSuccess("支付成功！");
                        }
                    });

            // Without a clientCode extra nothing is cleared or mapped, and the receipt views keep
            // their layout defaults.
            if (i3dClientCode != null) {
                // The steps run in this order: clear stored rows, empty the lists, map totals, map
                // line items, then map attributes. The attribute step reads orderDetailList by
                // position, so the line items must already be mapped from the same JSON.
                deleteDatabase();
                reset();
                mapOrder(intent);
                mapOrderDetail(tempOrderJson);
                mapOrderDetailAttribute(tempOrderJson);

                // The adapter receives the list objects themselves, after they have been filled.
                listViewReceiptAdapter = new ListViewReceiptAdapter(MainActivity_back.this,
                        orderDetailList,
                        orderDetailAttributeList,
                        attributeList,
                        attributeOptionList);

                lvOrderList = (NonScrollListView) findViewById(R.id.lvOrderItem);
                lvOrderList.setAdapter(listViewReceiptAdapter);

                TextView tvOrderSubTotal = (TextView) findViewById(R.id.tvOrderSubTotal);
                TextView tvOrderServiceTaxLabel = (TextView) findViewById(R.id.tvOrderServiceTaxLabel);
                TextView tvOrderServiceTax = (TextView) findViewById(R.id.tvOrderServiceTax);
                TextView tvOrderRounding = (TextView) findViewById(R.id.tvOrderRounding);
                TextView tvOrderTotal = (TextView) findViewById(R.id.tvOrderTotal);
                Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
                Button btnCancel = (Button) findViewById(R.id.btnCancel);

                tvOrderServiceTaxLabel.setText(getString(R.string.receipt_service_tax));
                tvOrderSubTotal.setText(String.valueOf(orders.getSubTotal()));
                tvOrderServiceTax.setText(String.valueOf(orders.getTotalTax()));
                // Rounding is kept as the text from the round extra and shown as is, while the
                // other totals are doubles converted to text.
                tvOrderRounding.setText(orders.getRounding());
                tvOrderTotal.setText(String.valueOf(orders.getGrandTotal()));

                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The order date is the time Confirm is pressed, formatted by
                        // getCurrentDatetime.
                        orders.setOrderDate(getCurrentDatetime());

                        Intent myIntent = new Intent(context, PaymentActivity.class);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // With FLAG_ACTIVITY_SINGLE_TOP, a PaymentActivity already at the top of
                        // the stack receives this intent through onNewIntent instead of a new
                        // instance being started.
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // putParcelableArrayListExtra needs Parcelable elements. PaymentActivity
                        // receives unparceled copies, not these list objects.
                        myIntent.putParcelableArrayListExtra("orderDetailAttributeList", orderDetailAttributeList);
                        myIntent.putParcelableArrayListExtra("orderDetailList", orderDetailList);
                        myIntent.putExtra("orders", orders);
                        myIntent.putExtra("domain", domain);
                        startActivity(myIntent);
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });


            }
        } catch (Exception e) {
            Log.e("Error fetching intent", e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the Volley queue's dispatcher threads so they do not outlive the screen.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private boolean checkNetwork() {
        boolean check = true;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI &&
                    activeNetwork.getType() != ConnectivityManager.TYPE_MOBILE) {
                check = false;
            }
        } else {
            check = false;
        }
        return check;
    }

    private ArrayList<String> rounding(String price) {

        ArrayList<String> round = new ArrayList<>();
        String rounding = "";
        String newTotalPrice = "";

        int BNMRounding = Integer.parseInt(price.substring(price.length() - 1));
        StringBuilder sbRoundedTotal = new StringBuilder(price);

        if (BNMRounding >= 0 && BNMRounding <= 2) {
            sbRoundedTotal.setCharAt(sbRoundedTotal.length() - 1, '0');
            newTotalPrice = String.valueOf(sbRoundedTotal);
        } else if (BNMRounding >= 3 && BNMRounding <= 5) {
            sbRoundedTotal.setCharAt(sbRoundedTotal.length() - 1, '5');
            newTotalPrice = String.valueOf(sbRoundedTotal);
        } else if (BNMRounding >= 6 && BNMRounding <= 7) {
            sbRoundedTotal.setCharAt(sbRoundedTotal.length() - 1, '5');
            newTotalPrice = String.valueOf(sbRoundedTotal);
        } else if (BNMRounding >= 8 && BNMRounding <= 9) {
            int numberAfterDot = Integer.parseInt(price.substring(price.length() - 2, price.length() - 1));
            numberAfterDot = numberAfterDot + 1;
            if ((numberAfterDot) <= 9) {
                newTotalPrice = price.substring(0, price.length() - 3) + "." + numberAfterDot + "0";
            } else {
                int numberBeforeDot = Integer.parseInt(price.substring(price.length() - 4, price.length() - 3));
                numberBeforeDot = numberBeforeDot + 1;
                newTotalPrice = price.substring(0, price.length() - 4) + numberBeforeDot + ".00";
            }

        }

        if (BNMRounding == 0) {
            rounding = "0.00";

        } else if (BNMRounding == 1) {
            rounding = "-0.01";
        } else if (BNMRounding == 2) {
            rounding = "-0.02";
        } else if (BNMRounding == 3) {
            rounding = "+0.02";
        } else if (BNMRounding == 4) {
            rounding = "+0.01";
        } else if (BNMRounding == 5) {
            rounding = "0.00";
        } else if (BNMRounding == 6) {
            rounding = "-0.01";
        } else if (BNMRounding == 7) {
            rounding = "-0.02";
        } else if (BNMRounding == 8) {
            rounding = "+0.02";
        } else if (BNMRounding == 9) {
            rounding = "+0.01";
        }

        round.add(newTotalPrice);
        round.add(rounding);

        return round;
    }

    /**
     * Copies the order header from string extras. Subtotal, grand total and tax go through
     * Double.parseDouble. A missing extra throws NullPointerException and a non-numeric one throws
     * NumberFormatException, and both are caught in onCreate; orders then holds only the fields
     * set before the failure. This method also sets domain, which Confirm forwards.
     */
    private void mapOrder(Intent intent) {
        tempOrderJson = intent.getStringExtra("tempOrderJson");
        orders = new Orders();
        orders.setKeycode(intent.getStringExtra("keycode"));
        orders.setCurrency(intent.getStringExtra("currency"));
        orders.setIntegrationCode(intent.getStringExtra("integrationCode"));
        orders.setClientCode(intent.getStringExtra("clientCode"));
        orders.setSubTotal(Double.parseDouble(intent.getStringExtra("subtotal")));
        orders.setGrandTotal(Double.parseDouble(intent.getStringExtra("grandTotal")));
        orders.setTotalTax(Double.parseDouble(intent.getStringExtra("totalTax")));
        orders.setRounding(intent.getStringExtra("round"));

        domain = intent.getStringExtra("domain");
    }

    /**
     * Turns each element of the JSON array into an OrderDetail and its Product. Element i gets
     * both id and orderDetailId equal to i, counted from 0, so a two-item array yields ids 0 and 1
     * at positions 0 and 1 of orderDetailList. Prices arrive as strings and are parsed to doubles.
     * On any exception the loop stops, and the items added before it stay in the lists.
     */
    private void mapOrderDetail(String jsonTempOrder) {

        try {
            JSONArray jsonArrayOrder = new JSONArray(jsonTempOrder);
            for (int i = 0; i < jsonArrayOrder.length(); i++) {
                JSONObject jsonObjectProduct = jsonArrayOrder.getJSONObject(i);
                orderDetail = new OrderDetail();
                // Long.parseLong(String.valueOf(i)) gives the same value as widening i to long.
                orderDetail.setId(Long.parseLong(String.valueOf(i)));
                orderDetail.setOrderDetailId(Long.parseLong(String.valueOf(i)));
                orderDetail.setQuantity(jsonObjectProduct.getInt("product_qty"));
                orderDetail.setProductId(jsonObjectProduct.getInt("product_id"));
                orderDetail.setUnitPrice(Double.parseDouble(jsonObjectProduct.getString("product_price")));
                orderDetail.setTotalPrice(Double.parseDouble(jsonObjectProduct.getString("total_price")));

                product = new Product();
                product.setId(jsonObjectProduct.getLong("product_id"));
                product.setName(jsonObjectProduct.getString("product_name"));
                product.setFullname(jsonObjectProduct.getString("product_fullname"));
                productList.add(product);

                orderDetail.setProduct(product);

                orderDetailList.add(orderDetail);


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the attribute choices of each line item. For element i, the five comma-separated fields
     * are read in parallel, so entry k of each field belongs to the same choice. For example,
     * attribute_id "3,7" with attribute_detail_id "12,15" adds two links for line i: attribute 3
     * with option 12, and attribute 7 with option 15. It also adds one Attribute and one
     * AttributeOption per entry, and each record is saved to the database as well. The count comes
     * from attribute_id, so a shorter field list throws IndexOutOfBoundsException, which ends the
     * whole mapping through the catch.
     */
    private void mapOrderDetailAttribute(String jsonTempOrder) {

        try {
            JSONArray jsonArrayOrder = new JSONArray(jsonTempOrder);
            for (int i = 0; i < jsonArrayOrder.length(); i++) {
                JSONObject jsonObjectProduct = jsonArrayOrder.getJSONObject(i);
                orderDetailAttribute = new OrderDetailAttribute();

                // An item with an empty attribute_id has no attributes and is skipped. The index i
                // still advances, so later items stay matched to their own line.
                if (jsonObjectProduct.getString("attribute_id").isEmpty()) {
                    continue;
                }

                List<String> attributeIdList = Arrays.asList(jsonObjectProduct.getString("attribute_id").split(","));
                List<String> attributeNameList = Arrays.asList(jsonObjectProduct.getString("attribute_name").split(","));
                List<String> attributeDetailIdList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_id").split(","));
                List<String> attributeDetailNameList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_name").split(","));
                List<String> attributeDetailPriceList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_price").split(","));

                for (int index = 0; index < attributeIdList.size(); index++) {

                    // orderDetailList.get(i) relies on mapOrderDetail having added one line per
                    // array element, in the same order.
                    orderDetailAttribute.setOrderDetailId(orderDetailList.get(i).getOrderDetailId());
                    orderDetailAttribute.setAttributeId(Long.parseLong(attributeIdList.get(index)));
                    orderDetailAttribute.setAttributeOptionId(Long.parseLong(attributeDetailIdList.get(index)));
                    orderDetailAttributeList.add(orderDetailAttribute);
                    orderDetailAttribute.save();
                    // A fresh object after each save keeps every list entry a separate record,
                    // rather than one object saved and added over and over.
                    orderDetailAttribute = new OrderDetailAttribute();


                    attribute = new Attribute();
                    // Attribute and option ids come straight from the JSON, so the same attribute
                    // on two items is added to the list twice with the same id.
                    attribute.setId(Long.parseLong(attributeIdList.get(index)));
                    attribute.setName(attributeNameList.get(index));
                    attributeList.add(attribute);
                    attribute.save();


                    attributeOption = new AttributeOption();
                    attributeOption.setId(Long.parseLong(attributeDetailIdList.get(index)));
                    attributeOption.setName(attributeDetailNameList.get(index));
                    attributeOption.setPrice(Double.parseDouble(attributeDetailPriceList.get(index)));
                    attributeOptionList.add(attributeOption);
                    attributeOption.save();


                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the order, line and line-attribute tables and removes their entries from
     * SQLITE_SEQUENCE. SQLite then restarts their AUTOINCREMENT counters, so new rows get ids from
     * 1 again.
     */
    private void deleteDatabase() {
        Orders.deleteAll(Orders.class);
        OrderDetail.deleteAll(OrderDetail.class);
        OrderDetailAttribute.deleteAll(OrderDetailAttribute.class);
        Orders.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ORDERS'");
        Orders.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ORDER_DETAIL'");
        Orders.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ORDER_DETAIL_ATTRIBUTE'");

    }

    /**
     * Starts the in-memory state from an empty order and empty lists before the mapping methods
     * append to them.
     */
    private void reset() {
        // Initialize
        orders = new Orders();
        orderDetailList.clear();
        orderDetailAttributeList.clear();
        orderDetailList.clear();
        orderDetailAttributeList.clear();
        attributeList.clear();
        attributeOptionList.clear();
    }

    /**
     * Formats the current time as yyyy-MM-dd HH:mm:ss in the device's default locale and time
     * zone.
     */
    public String getCurrentDatetime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String strDate = sdf.format(date);

        return strDate;
    }
}
