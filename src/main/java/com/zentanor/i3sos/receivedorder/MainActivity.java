/*
 * Receives an order handed over by another app through intent extras, shows its lines and totals,
 * and on confirm forwards everything to ReceiptText. onCreate drives the whole flow when a
 * "clientCode" extra is present: deleteDatabase and reset clear the previous order, mapOrder fills
 * orders and tempOrderJson from the extras, then mapOrderDetail and mapOrderDetailAttribute parse
 * that JSON array into the lists the adapter reads. The two JSON passes share array indexes, so
 * details must be mapped before attributes. Without a client code the activity only shows a dialog
 * and closes.
 */
package com.zentanor.i3sos.receivedorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.zentanor.i3sos.activity.ReceiptText;
import com.zentanor.i3sos.adapter.ListViewReceiptAdapter;
import com.zentanor.i3sos.orm.Attribute;
import com.zentanor.i3sos.orm.AttributeOption;
import com.zentanor.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.OrderDetailAttribute;
import com.zentanor.i3sos.orm.Orders;
import com.zentanor.i3sos.orm.Product;
import com.zentanor.i3sos.util.NonScrollListView;
import com.orm.SugarContext;
import com.orm.SugarDb;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private ListViewReceiptAdapter listViewReceiptAdapter;
    private NonScrollListView lvOrderList;
    private RequestQueue mQueue;
    private TextView tvJSON;
    /**
     * tempOrderJson holds the raw JSON array of order lines read in mapOrder; domain is read there
     * too and forwarded on confirm; i3dClientCode decides which branch onCreate takes.
     */
    private String i3dKeycode, i3dClientCode, i3dIntegrationCode, i3dTags, tempOrderJson, domain, description;
    private int status, i3dContentId = 0;

    private Gson gson;
    private JsonElement jsonElement;
    private ArrayList<Orders> orderList = new ArrayList<>();
    private ArrayList<OrderDetail> orderDetailList = new ArrayList<>();
    private ArrayList<OrderDetailAttribute> orderDetailAttributeList = new ArrayList<>();
    private ArrayList<Product> productList = new ArrayList<>();
    private ArrayList<Attribute> attributeList = new ArrayList<>();
    private ArrayList<AttributeOption> attributeOptionList = new ArrayList<>();
    /**
     * Scratch objects reused while parsing, each replaced per element; orders also holds the order
     * whose totals are shown and sent on confirm.
     */
    private Orders orders;
    private OrderDetail orderDetail;
    private OrderDetailAttribute orderDetailAttribute;
    private Product product;
    private Attribute attribute;
    private AttributeOption attributeOption;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_order);

        status = 0;

        // finish() only asks for the activity to close, so the rest of onCreate still runs; the
        // EXIT check in the else branch keeps the login dialog from appearing in that case.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }

        context = this;

        //create SugarDB
        SugarContext.init(context);
        // getDB() is called only for its side effect of opening the Sugar database; the handle is
        // closed straight away.
        SugarDb sugarDb = new SugarDb(context);
        sugarDb.getDB().close();

        mQueue = Volley.newRequestQueue(context);

        try {
            Intent intent = getIntent();
            i3dClientCode = intent.getStringExtra("clientCode");

            if (i3dClientCode != null) {
                //if client code got value = open from i3D

                //reset db & objects
                deleteDatabase();
                // Clearing tables and lists first keeps a new launch from appending its lines to
                // the previous order's, since the map methods only ever add.
                reset();

                //parse json
                mapOrder(intent);
                // mapOrder must run first because it sets tempOrderJson and orders, which these
                // calls and the totals below read; details go before attributes because
                // mapOrderDetailAttribute looks up orderDetailList by the same array index.
                mapOrderDetail(tempOrderJson);
                mapOrderDetailAttribute(tempOrderJson);

                //set object list to listview
                listViewReceiptAdapter = new ListViewReceiptAdapter(this, orderDetailList, orderDetailAttributeList, attributeList, attributeOptionList);
                lvOrderList = (NonScrollListView) findViewById(R.id.lvOrderItem);
                // The adapter holds the same list objects that the confirm button later puts into
                // the intent, so what is displayed is what is sent.
                lvOrderList.setAdapter(listViewReceiptAdapter);

                TextView tvOrderSubTotal = (TextView) findViewById(R.id.tvOrderSubTotal);
                TextView tvOrderServiceTaxLabel = (TextView) findViewById(R.id.tvOrderServiceTaxLabel);
                TextView tvOrderServiceTax = (TextView) findViewById(R.id.tvOrderServiceTax);
                TextView tvOrderRounding = (TextView) findViewById(R.id.tvOrderRounding);
                TextView tvOrderTotal = (TextView) findViewById(R.id.tvOrderTotal);

                Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
                Button btnCancel = (Button) findViewById(R.id.btnCancel);

                tvOrderServiceTaxLabel.setText(getString(R.string.receipt_service_tax));
                // Totals come straight from the intent extras, not from summing the parsed lines;
                // rounding is shown as the string given in the "round" extra.
                tvOrderSubTotal.setText(String.valueOf(orders.getSubTotal()));
                tvOrderServiceTax.setText(String.valueOf(orders.getTotalTax()));
                tvOrderRounding.setText(orders.getRounding());
                tvOrderTotal.setText(String.valueOf(orders.getGrandTotal()));


                //listener
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The order date is stamped when confirm is pressed, not when the order
                        // arrived.
                        orders.setOrderDate(getCurrentDatetime());
                        Intent myIntent = new Intent(context, ReceiptText.class);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // ReceiptText has to read these values back under the same keys.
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
                        // Cancel closes without clearing anything; rows saved during parsing stay
                        // until the next launch with a client code calls deleteDatabase.
                        finish();
                    }
                });
            } else {
                //if client code is null = not open from i3D

                if (!getIntent().getBooleanExtra("EXIT", false)) {
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setTitle(getString(R.string.login_error));
                    b.setMessage(getString(R.string.open_from_i3d));
                    b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.lorrirex.fmt");
                            if (LaunchIntent != null) {
                                LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(LaunchIntent);
                            }
                            finish();
                        }
                    });
                    // Not cancelable, so OK is the only way out; it starts that package's launch
                    // activity, if installed, and then closes this one.
                    b.setCancelable(false);
                    b.create().show();
                }
            }
        } catch (Exception e) {
            // Any exception during setup, such as a missing or non-numeric total extra in
            // mapOrder, lands here; the activity logs it and closes rather than showing a
            // half-built order.
            Log.e("Error fetching intent", e.toString());
            finish();
        }
    }

    /**
     * Reports true only when there is an active network and it is Wi-Fi or mobile; no network, or
     * any other type such as Ethernet, gives false.
     */
    private boolean checkNetwork() {
        boolean isConnected = true;

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI && activeNetwork.getType() != ConnectivityManager.TYPE_MOBILE) {
                isConnected = false;
            }
        } else {
            isConnected = false;
        }

        return isConnected;

    }

    /**
     * Rounds a price string of the form digits.dd to the nearest 0.05 by its last digit and
     * returns two strings: the rounded price, then the signed adjustment. Example: "12.34" ends in
     * 4 and becomes "12.35" with "+0.01"; "12.38" ends in 8, so the tenth digit 3 becomes 4,
     * giving "12.40" with "+0.02".
     */
    private ArrayList<String> rounding(String price) {
        ArrayList<String> round = new ArrayList<String>();

        String rounding = "";
        String newTotalPrice = "";
        int BNMRounding = 0;

        // The last character must be a digit or parseInt throws NumberFormatException; an empty
        // string throws on substring.
        BNMRounding = Integer.parseInt(price.substring(price.length() - 1));
        StringBuilder sbRoundedTotal = new StringBuilder(price);

        if (BNMRounding >= 0 && BNMRounding <= 2) {
            sbRoundedTotal.setCharAt(sbRoundedTotal.length() - 1, '0');
            newTotalPrice = String.valueOf(sbRoundedTotal);

        } else if (BNMRounding >= 3 && BNMRounding <= 5) {
            sbRoundedTotal.setCharAt(sbRoundedTotal.length() - 1, '5');
            newTotalPrice = String.valueOf(sbRoundedTotal);

        } else if (BNMRounding >= 6 && BNMRounding <= 7) {
            // 6 and 7 round down to 5, which is why their adjustments below are -0.01 and -0.02.
            sbRoundedTotal.setCharAt(sbRoundedTotal.length() - 1, '5');
            newTotalPrice = String.valueOf(sbRoundedTotal);

        } else if (BNMRounding >= 8 && BNMRounding <= 9) {
            // 8 and 9 round up to the next tenth: the tenth digit sits second from the end and
            // gets one added. The whole part is cut at length minus 3, so exactly two decimals
            // after the dot are assumed.
            int numberAfterDot = Integer.parseInt(price.substring(price.length() - 2, price.length() - 1));
            numberAfterDot = numberAfterDot + 1;

            if (numberAfterDot <= 9) {
                newTotalPrice = price.substring(0, price.length() - 3) + "." + numberAfterDot + "0";

            } else {
                // The tenth digit was 9, so the carry goes into the whole number before the dot:
                // "9.98" gives "10.00".
                int numberBeforeDot = Integer.parseInt(price.substring(0, price.length() - 3));
                numberBeforeDot++;

                newTotalPrice = numberBeforeDot + ".00";
            }
        }

        // The adjustment is picked from the same digit separately from the price branches above,
        // so the two tables must stay in step.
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
     * Reads the order header from string extras. Each total must be a parseable number; a null or
     * text value makes Double.parseDouble throw, which onCreate catches and turns into finish().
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
     * Each element of the JSON array becomes one OrderDetail whose id and orderDetailId are its
     * array index, so the third element gets 2; mapOrderDetailAttribute relies on that index to
     * find the matching detail. Prices arrive as strings and are parsed, and a Product built from
     * the element's id and names is attached and also collected in productList.
     */
    private void mapOrderDetail(String jsonTempOrder) {
        //1. tempOrderJson = orderDetail + productFullName + attribute (separated by comma)

        try {
            JSONArray jsonArrayOrder = new JSONArray(jsonTempOrder);
            for (int i = 0; i < jsonArrayOrder.length(); i++) {
                JSONObject jsonObjectProduct = jsonArrayOrder.getJSONObject(i);
                orderDetail = new OrderDetail();
                orderDetail.setId(Long.parseLong(String.valueOf(i)));
                orderDetail.setOrderDetailId(Long.parseLong(String.valueOf(i)));
                orderDetail.setQuantity(jsonObjectProduct.getInt("product_qty"));
                orderDetail.setProductId(jsonObjectProduct.getInt("product_id"));
                orderDetail.setUnitPrice(Double.parseDouble(jsonObjectProduct.getString("product_price")));
                orderDetail.setTotalPrice(Double.parseDouble(jsonObjectProduct.getString("total_price")));

                //product
                product = new Product();
                product.setId(jsonObjectProduct.getLong("product_id"));
                product.setName(jsonObjectProduct.getString("product_name"));
                product.setFullname(jsonObjectProduct.getString("product_fullname"));
                productList.add(product);

                orderDetail.setProduct(product);
                orderDetailList.add(orderDetail);
            }
        } catch (Exception e) {
            // A bad element stops the loop; details already added stay in the list, and the screen
            // shows that partial order.
            e.printStackTrace();
        }
    }

    /**
     * Walks the same JSON array again. The five attribute fields are comma-separated lists read in
     * parallel by position, so attribute_id "1,4" with attribute_detail_id "10,42" gives the pairs
     * 1-10 and 4-42. Each pair is saved as an OrderDetailAttribute linked to detail i, and the
     * matching Attribute and AttributeOption are saved and listed too, once per occurrence.
     */
    private void mapOrderDetailAttribute(String jsonTempOrder) {
        try {
            JSONArray jsonArrayOrder = new JSONArray(jsonTempOrder);
            for (int i = 0; i < jsonArrayOrder.length(); i++) {
                JSONObject jsonObjectProduct = jsonArrayOrder.getJSONObject(i);
                orderDetailAttribute = new OrderDetailAttribute();

                // Lines without attributes carry an empty attribute_id and are skipped; a missing
                // key throws JSONException instead and ends the whole pass.
                if (jsonObjectProduct.getString("attribute_id").isEmpty()) {
                    continue;
                }

                //convert comma-separated to array
                List<String> attributeIdList = Arrays.asList(jsonObjectProduct.getString("attribute_id").split(","));
                List<String> attributeNameList = Arrays.asList(jsonObjectProduct.getString("attribute_name").split(","));
                List<String> attributeDetailIdList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_id").split(","));
                List<String> attributeDetailNameList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_name").split(","));
                List<String> attributeDetailPriceList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_price").split(","));

                // The count comes from attribute_id; if any of the other four lists has fewer
                // entries, get throws and parsing stops.
                for (int loop = 0; loop < attributeIdList.size(); loop++) {
                    orderDetailAttribute.setOrderDetailId(orderDetailList.get(i).getOrderDetailId());
                    orderDetailAttribute.setAttributeId(Long.parseLong(attributeIdList.get(loop)));
                    orderDetailAttribute.setAttributeOptionId(Long.parseLong(attributeDetailIdList.get(loop)));
                    orderDetailAttributeList.add(orderDetailAttribute);
                    orderDetailAttribute.save();

                    // A new object after each save makes the next pair a separate record instead
                    // of changing the one just listed.
                    orderDetailAttribute = new OrderDetailAttribute();

                    //set attribute
                    attribute = new Attribute();
                    attribute.setId(Long.parseLong(attributeIdList.get(loop)));
                    attribute.setName(attributeNameList.get(loop));
                    attributeList.add(attribute);
                    attribute.save();

                    //set attribute detail
                    attributeOption = new AttributeOption();
                    attributeOption.setId(Long.parseLong(attributeDetailIdList.get(loop)));
                    attributeOption.setName(attributeDetailNameList.get(loop));
                    attributeOption.setPrice(Double.parseDouble(attributeDetailPriceList.get(loop)));
                    attributeOptionList.add(attributeOption);
                    attributeOption.save();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every Orders, OrderDetail and OrderDetailAttribute row, then drops the
     * SQLITE_SEQUENCE entries named ORDERS, ORDER_DETAIL and ORDER_DETAIL_ATTRIBUTE so their
     * AUTOINCREMENT counters restart. Attribute and AttributeOption rows are left in place.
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
     * Empties the lists that the adapter and the confirm button read, and replaces orders with a
     * blank one until mapOrder fills it.
     */
    private void reset() {
        orders = new Orders();
        orderDetailList.clear();
        orderDetailAttributeList.clear();

        orderDetailList.clear();
        orderDetailAttributeList.clear();
        attributeList.clear();
        attributeOptionList.clear();
    }

    @Override
    protected void onDestroy() {
        // Stopping the Volley queue ends its dispatcher threads together with the activity.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Local time in 24-hour "yyyy-MM-dd HH:mm:ss" form, stored on the order when confirm is
     * pressed.
     */
    public String getCurrentDatetime() {
        Date date = new Date();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
    }

}
