/*
 * Shows a receipt for an order passed in through the launching intent and forwards it to
 * PaymentActivity on confirm. When a clientCode extra is present, onCreate wipes the Sugar ORM
 * order tables and the in-memory lists. It then builds the Orders header from intent extras
 * (mapOrder), one OrderDetail and Product per element of the tempOrderJson array (mapOrderDetail),
 * and attribute rows from comma-separated fields of that same array (mapOrderDetailAttribute).
 * This order matters because the attribute step looks details up by array position. The filled
 * lists feed ListViewReceiptAdapter and the total TextViews, and the confirm button packs them as
 * Parcelable extras. Any exception escaping that setup is logged and stops it at that point.
 */
package com.zentanor.i3sos.activity;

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
import com.zentanor.i3sos.adapter.ListViewReceiptAdapter;
import com.zentanor.i3sos.orm.Attribute;
import com.zentanor.i3sos.orm.AttributeOption;
import com.zentanor.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.OrderDetailAttribute;
import com.zentanor.i3sos.orm.Orders;
import com.zentanor.i3sos.orm.Product;
import com.zentanor.i3sos.payment.PaymentActivity;
import com.zentanor.i3sos.util.NonScrollListView;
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
    private int status = 0;
    private ListViewReceiptAdapter listViewReceiptAdapter;
    private NonScrollListView lvOrderList;
    private Gson gson;
    private JsonElement jsonElement;
    private TextView tvJSON;
    private ArrayList<Orders> orderList = new ArrayList<>();
    private ArrayList<OrderDetail> orderDetailList = new ArrayList<>();
    private ArrayList<OrderDetailAttribute> orderDetailAttributeList = new ArrayList<>();
    private ArrayList<Product> productList = new ArrayList<>();
    private ArrayList<Attribute> attributeList = new ArrayList<>();
    private ArrayList<AttributeOption> attributeOptionList = new ArrayList<>();
    private Orders orders;
    private OrderDetail orderDetail;
    private OrderDetailAttribute orderDetailAttribute;
    private Product product;
    private Attribute attribute;
    private AttributeOption attributeOption;
    /**
     * Raw JSON array of order lines, copied here by mapOrder; onCreate passes its own local copy
     * of the same extra to the map methods.
     */
    private String tempOrderJson;
    private RequestQueue mQueue;
    /**
     * Set by mapOrder from the "domain" extra and forwarded unchanged to PaymentActivity.
     */
    private String domain;

    private Context context;
    private String i3dClientCode;
    private String i3dIntegrationCode;
    private String i3dKeycode;
    private String description;
    private int i3dContentId;
    private String i3dTags;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // An intent carrying EXIT=true asks this screen to close.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }

        this.context = this;

        // Sugar ORM must be initialised before the deleteAll, executeQuery and save calls made
        // further down.
        SugarContext.init(this.context);
        // The database is only opened and closed here; no queries run on this handle.
        SugarDb dbHelper = new SugarDb(this.context);
        SQLiteDatabase db = dbHelper.getDB();
        db.close();
        // The request queue is stopped in onDestroy.
        mQueue = Volley.newRequestQueue(this.context);

        try{
            Intent intent = getIntent();
            i3dClientCode = intent.getStringExtra("clientCode");
            String tempOrderJson = intent.getStringExtra("tempOrderJson");
            Log.i("json",tempOrderJson);

            Button btnPayment = (Button) findViewById(R.id.btnPayment);
            btnPayment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PromptDialog promptDialog = new PromptDialog(MainActivity_back.this);
                    promptDialog.showSuccess("支付成功！");
                }
            });

            // Without a clientCode extra, the tables, lists and totals are left untouched and only
            // the payment button is wired.
            if(i3dClientCode != null){
                // Clear first so that the rows and lists hold only this order. mapOrderDetail must
                // run before mapOrderDetailAttribute, which reads orderDetailList by index.
                deleteDatabase();
                reset();
                mapOrder(intent);
                mapOrderDetail(tempOrderJson);
                mapOrderDetailAttribute(tempOrderJson);

                // The adapter gets the same list objects that the map methods filled.
                listViewReceiptAdapter = new ListViewReceiptAdapter(this,orderDetailList,orderDetailAttributeList,attributeList,attributeOptionList);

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
                // Rounding is kept as the string received in the "round" extra, so it is shown
                // exactly as sent.
                tvOrderRounding.setText(orders.getRounding());
                tvOrderTotal.setText(String.valueOf(orders.getGrandTotal()));

                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The order date is stamped when the user confirms, not when the receipt
                        // is built.
                        orders.setOrderDate(getCurrentDatetime());
                        Intent intent = new Intent(context,PaymentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // These entity types are passed as Parcelable extras, so PaymentActivity
                        // receives them through the intent rather than from the database.
                        intent.putParcelableArrayListExtra("orderDetailAttributeList",orderDetailAttributeList);
                        intent.putParcelableArrayListExtra("orderDetailList",orderDetailList);
                        intent.putExtra("orders",orders);
                        intent.putExtra("domain",domain);



                        startActivity(intent);
                    }
                });


                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }catch (Exception e){
            Log.e("Error fetching intent",e.toString());
        }
    }

    /**
     * Returns true only when an active network exists and its type is Wi-Fi or mobile; any other
     * type, or no active network, gives false.
     */
    private boolean checkNetwork(){
        boolean status = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                status = true;
            } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                status = true;
            }
        }
        return status;
    }

    /**
     * Rounds a price string to a multiple of 0.05 based on its last digit and returns a
     * two-element list: the rounded price, then the signed adjustment. The input is expected to
     * end in two decimals, such as "12.37".
     */
    private ArrayList<String> rounding(String price){
        ArrayList<String> round = new ArrayList<>();
        // The last character is the hundredths digit and picks the rounding band.
        int BNMRounding = Integer.parseInt(price.substring(price.length() - 1));
        String newTotalPrice = "";
        String rounding = "";
        StringBuilder sbRoundedTotal = new StringBuilder(price);

        // Digits 0–2 round down to 0, and 3–7 map to 5; for example "12.37" becomes "12.35" and
        // "12.33" becomes "12.35".
        if ((BNMRounding >=0) && (BNMRounding <= 2)) {
            sbRoundedTotal.setCharAt(sbRoundedTotal.length()-1, '0');
            newTotalPrice = String.valueOf(sbRoundedTotal);
        } else if ((BNMRounding >=3) && (BNMRounding <=5)) {
            sbRoundedTotal.setCharAt(sbRoundedTotal.length()-1, '5');
            newTotalPrice = String.valueOf(sbRoundedTotal);
        } else if ((BNMRounding >=6) && (BNMRounding <= 7)) {
            sbRoundedTotal.setCharAt(sbRoundedTotal.length()-1, '5');
            newTotalPrice = String.valueOf(sbRoundedTotal);
        } else if ((BNMRounding >=8) && (BNMRounding <=9)) {
            // Digits 8–9 round up to the next tenth. For "12.38", the tenths digit 3 becomes 4,
            // giving "12.40".
            int numberAfterDot = Integer.parseInt(price.substring(price.length() - 2, price.length() - 1)) + 1;
            if (numberAfterDot <= 9) {
                newTotalPrice = price.substring(0, price.length() - 3) + "." + numberAfterDot + "0";
            } else {
                int numberBeforeDot = Integer.parseInt(price.substring(price.length() - 4, price.length() - 3));
                numberBeforeDot++;
                newTotalPrice = price.substring(0, price.length() - 4) + numberBeforeDot + ".00";
            }
        }

        // The adjustment is rounded minus original for each last digit. For example, 3 → 5 is
        // "+0.02" and 7 → 5 is "-0.02".
        if (BNMRounding == 0) {
            rounding = "0.00";
        } else if (BNMRounding == 1) {
            rounding = "-0.01";
        } else if (BNMRounding == 2) {
            rounding = "-0.02";
        } else if (BNMRounding == 3){
            rounding = "+0.02";
        } else if (BNMRounding == 4){
            rounding = "+0.01";
        } else if (BNMRounding == 5) {
            rounding = "0.00";
        } else if (BNMRounding == 6) {
            rounding = "-0.01";
        } else if (BNMRounding == 7) {
            rounding = "-0.02";
        } else if (BNMRounding == 8){
            rounding = "+0.02";
        } else if (BNMRounding == 9){
            rounding = "+0.01";
        }

        round.add(newTotalPrice);
        round.add(rounding);
        return round;
    }

    /**
     * Every numeric extra goes through Double.parseDouble, so a missing "subtotal", "grandTotal"
     * or "totalTax" extra throws, and onCreate's catch logs it.
     */
    private void mapOrder(Intent intent){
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

    private void mapOrderDetail(String jsonTempOrder){
        try{
            JSONArray jsonArrayOrder = new JSONArray(jsonTempOrder);
            for(int i = 0; i < jsonArrayOrder.length(); i++){
                JSONObject jsonObjectProduct = jsonArrayOrder.getJSONObject(i);
                orderDetail = new OrderDetail();
                // Both ids are the zero-based position in the JSON array. mapOrderDetailAttribute
                // depends on this alignment when it calls orderDetailList.get(i).
                orderDetail.setId(Long.parseLong(String.valueOf(i)));
                orderDetail.setOrderDetailId(Long.parseLong(String.valueOf(i)));
                orderDetail.setQuantity(jsonObjectProduct.getInt("product_qty"));
                orderDetail.setProductId(jsonObjectProduct.getInt("product_id"));
                orderDetail.setUnitPrice(Double.parseDouble(jsonObjectProduct.getString("product_price")));
                orderDetail.setTotalPrice(Double.parseDouble(jsonObjectProduct.getString("total_price")));

                // A fresh Product is built per line from the product fields of the same JSON
                // element and attached to its detail.
                product = new Product();
                product.setId(jsonObjectProduct.getLong("product_id"));
                product.setName(jsonObjectProduct.getString("product_name"));
                product.setFullname(jsonObjectProduct.getString("product_fullname"));
                productList.add(product);
                orderDetail.setProduct(product);
                orderDetailList.add(orderDetail);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void mapOrderDetailAttribute(String jsonTempOrder){
        try{
            JSONArray jsonArrayOrder = new JSONArray(jsonTempOrder);
            for(int i = 0; i < jsonArrayOrder.length(); i++){
                JSONObject jsonObjectProduct = jsonArrayOrder.getJSONObject(i);
                // Lines with an empty attribute_id have no attributes and add nothing.
                if (jsonObjectProduct.getString("attribute_id").isEmpty()) {
                    continue;
                }
                orderDetailAttribute = new OrderDetailAttribute();
                // The five fields are parallel comma-separated lists aligned by position. For
                // example, attribute_id "3,5" with attribute_name "Size,Sugar" yields two
                // attribute rows, and the other three fields need at least as many entries.
                List<String> attributeIdList = Arrays.asList(jsonObjectProduct.getString("attribute_id").split(","));
                List<String> attributeNameList = Arrays.asList(jsonObjectProduct.getString("attribute_name").split(","));
                List<String> attributeDetailIdList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_id").split(","));
                List<String> attributeDetailNameList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_name").split(","));
                List<String> attributeDetailPriceList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_price").split(","));
                for(int index = 0; index < attributeIdList.size(); index++){
                    // Links the attribute to the detail at the same array position i, which holds
                    // only while mapOrderDetail added one detail per element.
                    orderDetailAttribute.setOrderDetailId(orderDetailList.get(i).getOrderDetailId());
                    orderDetailAttribute.setAttributeId(Long.parseLong(attributeIdList.get(index)));
                    orderDetailAttribute.setAttributeOptionId(Long.parseLong(attributeDetailIdList.get(index)));
                    orderDetailAttributeList.add(orderDetailAttribute);
                    // Each row is both kept in the in-memory list and persisted through Sugar ORM.
                    orderDetailAttribute.save();

                    // A new object is created after each add so that the list never holds the same
                    // instance twice.
                    orderDetailAttribute = new OrderDetailAttribute();
                    attribute = new Attribute();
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
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Empties the three order tables, then removes their SQLITE_SEQUENCE entries so that SQLite
     * restarts AUTOINCREMENT ids for them.
     */
    private void deleteDatabase(){
        Orders.deleteAll(Orders.class);
        OrderDetail.deleteAll(OrderDetail.class);
        OrderDetailAttribute.deleteAll(OrderDetailAttribute.class);
        Orders.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ORDERS'");
        Orders.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ORDER_DETAIL'");
        Orders.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ORDER_DETAIL_ATTRIBUTE'");
    }

    /**
     * Starts a blank Orders header and empties the detail, attribute and option lists before the
     * map methods refill them.
     */
    private void reset(){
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
        // Stopping the Volley queue on destroy keeps it from running after the activity is gone.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    public String getCurrentDatetime(){
        Date date = new Date();
        // Produces a "yyyy-MM-dd HH:mm:ss" string in the device's default locale; a new formatter
        // is made on each call.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String dateTime = dateFormat.format(date);

        return dateTime;
    }
}
