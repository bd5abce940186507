/*
 * Shows an incoming order as a receipt and passes confirmed orders on to payment. onCreate reads a
 * client code and then takes one of two paths. If an order JSON came in the intent, it clears the
 * Sugar tables and cached lists, maps the order header, line items and attribute choices, and
 * shows them in a confirmation dialog. Otherwise it rebuilds the receipt from saved OrderList
 * rows. Confirming the dialog uploads the order under a per-install flag number, and a non-empty
 * order id saves an OrderList row and refreshes the receipt; the confirm button sends the current
 * order, details and attributes to PaymentActivity. The list fields are shared state: reset
 * empties them before each rebuild, and the receipt adapter reads them.
 */
package com.zentanor.i3sos.orm.i3sos.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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
import com.zentanor.i3sos.orm.i3sos.mycustom.CommomDialog;
import com.zentanor.i3sos.orm.i3sos.net.HttpUploadOrder;
import com.zentanor.i3sos.orm.i3sos.orm.Attribute;
import com.zentanor.i3sos.orm.i3sos.orm.AttributeOption;
import com.zentanor.i3sos.orm.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.i3sos.orm.OrderDetailAttribute;
import com.zentanor.i3sos.orm.i3sos.orm.OrderList;
import com.zentanor.i3sos.orm.i3sos.orm.Orders;
import com.zentanor.i3sos.orm.i3sos.orm.Product;
import com.zentanor.i3sos.orm.i3sos.payment.PaymentActivity;
import com.zentanor.i3sos.orm.i3sos.payment.utils.SharedPreferencesUtil;
import com.zentanor.i3sos.orm.i3sos.payment.utils.StringUtils;
import com.zentanor.i3sos.orm.i3sos.util.NonScrollListView;
import com.orm.SugarContext;
import com.orm.SugarDb;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity_bak2 extends AppCompatActivity {

    private String description;
    private int i3dContentId;
    private String i3dKeycode;
    private String i3dClientCode;
    private String i3dIntegrationCode;
    private String i3dTags;
    private String domain;
    private NonScrollListView lvOrderList;
    private int status = 0;
    private ArrayList<Orders> orderList = new ArrayList<>();
    /**
     * Line items, attribute links, attributes and options built from order JSON by the two map
     * methods; reset empties them, and the receipt adapter and the PaymentActivity intent read
     * them.
     */
    private ArrayList<OrderDetail> orderDetailList = new ArrayList<>();
    private ArrayList<OrderDetailAttribute> orderDetailAttributeList = new ArrayList<>();
    private ArrayList<Product> productList = new ArrayList<>();
    private ArrayList<Attribute> attributeList = new ArrayList<>();
    private ArrayList<AttributeOption> attributeOptionList = new ArrayList<>();
    private RequestQueue mQueue;
    private ListViewReceiptAdapter listViewReceiptAdapter;
    private Gson gson;
    private JsonElement jsonElement;
    /**
     * Order header; only mapOrder creates it, and saveOrder and the confirm button read it.
     */
    private Orders orders;
    /**
     * Raw JSON array of ordered items from the intent; saveOrder stores it as the OrderList row's
     * data.
     */
    private String tempOrderJson;
    private Context context;
    private OrderDetail orderDetail;
    private OrderDetailAttribute orderDetailAttribute;
    private Product product;
    private Attribute attribute;
    private AttributeOption attributeOption;
    TextView tvOrderSubTotal = null;
    TextView tvOrderServiceTaxLabel = null;
    TextView tvOrderServiceTax = null;
    TextView tvOrderRounding = null;
    TextView tvOrderTotal = null;
    private TextView tvJSON;
    /**
     * Fixed value sent as the memberID query parameter on upload.
     */
    String memberID = "0000";
    String flagNum = null;
    SharedPreferencesUtil sharedPreferencesUtil = null;
    /**
     * Created by showLoading; hideLoading dereferences it, so showLoading must have run before any
     * hideLoading call.
     */
    ZLoadingDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // finish only schedules the activity to close, so the rest of onCreate still runs after
        // it.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
        context = this;
        // Sugar must be initialised before any record call below; opening and closing the database
        // once makes its helper create the tables up front.
        SugarContext.init(context);
        SugarDb database = new SugarDb(context);
        database.getDB().close();
        // The preferences file named "flagNum" holds the identifier that getFlagNum creates once
        // and then reuses.
        sharedPreferencesUtil = new SharedPreferencesUtil(context, "flagNum");
        mQueue = Volley.newRequestQueue(context);
        try {
            Intent intent = getIntent();
            i3dClientCode = intent.getStringExtra("clientCode");

            final Button btnPayment = (Button) findViewById(R.id.btnPayment);

            btnPayment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Only removes every saved OrderList row; the receipt on screen keeps its old
                    // contents until flushOrderList runs again.
                    OrderList.deleteAll(OrderList.class);
                }
            });
            // The receipt views and the confirm and cancel buttons are bound only when a client
            // code was passed; flushOrderList writes to these views, so it depends on this branch.
            if (i3dClientCode != null) {
                tvOrderSubTotal = (TextView) findViewById(R.id.tvOrderSubTotal);
                tvOrderServiceTaxLabel = (TextView) findViewById(R.id.tvOrderServiceTaxLabel);
                tvOrderServiceTax = (TextView) findViewById(R.id.tvOrderServiceTax);
                tvOrderRounding = (TextView) findViewById(R.id.tvOrderRounding);
                tvOrderTotal = (TextView) findViewById(R.id.tvOrderTotal);
                tempOrderJson = intent.getStringExtra("tempOrderJson");
                // A non-empty tempOrderJson means a new order to confirm through the dialog; an
                // absent or empty one just redisplays the saved rows.
                if (!TextUtils.isEmpty(tempOrderJson)) {
                    newOrder(intent);
                } else {
                    flushOrderList();
                }
                Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
                Button btnCancel = (Button) findViewById(R.id.btnCancel);
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The order date is set at the moment of confirmation, not when the order
                        // arrived. orders is only set by newOrder, so without a tempOrderJson there
                        // is nothing to confirm.
                        if (orders == null) {
                            return;
                        }
                        orders.setOrderDate(getCurrentDatetime());
                        Intent myIntent = new Intent(context, PaymentActivity.class);
                        // NEW_TASK and SINGLE_TOP are combined so that an existing PaymentActivity
                        // at the top of the stack is reused instead of stacked again.
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        myIntent.putParcelableArrayListExtra("orderDetailAttributeList", orderDetailAttributeList);
                        myIntent.putParcelableArrayListExtra("orderDetailList", orderDetailList);
                        myIntent.putExtra("orders", orders);
                        myIntent.putExtra("domain", domain);
                        startActivity(myIntent);
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                        // Besides finishing, this ends the whole process.
                        System.exit(0);
                    }
                });
            }
        } catch (Exception e) {
            Log.e("Error fetching intent", e.toString());
        }

    }
    /**
     * Shows a modal spinner that cannot be dismissed by touching outside it, and keeps it in
     * dialog so hideLoading can close it.
     */
    public void showLoading(){

       dialog = new ZLoadingDialog(this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                .setLoadingColor(Color.BLACK)//颜色
                .setHintText("Loading...")
                .setCanceledOnTouchOutside(false)
                .show();
    }
    public void hideLoading(){
        dialog.dismiss();
    }
   /**
    * Uploads orders, orderDetailList and orderDetailAttributeList through HttpUploadOrder and
    * waits for the reply on the calling thread. It returns the reply's order_id, or "" when the
    * upload fails, the JSON cannot be read or the id is "0". For example, {"order_id":"57"} gives
    * "57" and {"order_id":"0"} gives "".
    */
   public String getOrderInfo(final String memberID, final String flagNum){
        showLoading();

        String strOrderId = "";
        String strUploadOrder = "";

       // domain is set only by mapOrder, so newOrder must have run before this call.
       String reqUrl = domain+"order.php?memberID="+memberID+"&flagNum="+flagNum;
       HttpUploadOrder huo = new HttpUploadOrder(orders, orderDetailList, orderDetailAttributeList, reqUrl);

       try {
           // If execute().get() throws, the upload has failed and "" is returned at once.
           strUploadOrder = (String) huo.execute().get();
       }catch(Exception e){
           hideLoading();
           return strOrderId;
       }

       JSONObject jsonUploadOrder = new JSONObject();
       try {
           jsonUploadOrder = new JSONObject(strUploadOrder);
           // getString throws JSONException when order_id is missing, so that case goes to the
           // catch and returns "".
           if(jsonUploadOrder.getString("order_id")!=null && !jsonUploadOrder.getString("order_id").equals("0"))
           {
               strOrderId = jsonUploadOrder.getString("order_id");
           }
       } catch (JSONException e) {
           e.printStackTrace();
           hideLoading();
       }
       hideLoading();
       return strOrderId;

    }

    /**
     * The steps run in a fixed order: empty the tables and lists, read the header, then the items.
     * Attributes come last because they look up details by index.
     */
    private void newOrder(Intent intent) {
        deleteDatabase();
        reset();
        mapOrder(intent);
        // mapOrderDetailAttribute reads orderDetailList.get(i), so the details from this same JSON
        // must already be mapped.
        mapOrderDetail(tempOrderJson);
        mapOrderDetailAttribute(tempOrderJson);

        listViewReceiptAdapter = new ListViewReceiptAdapter(this, orderDetailList, orderDetailAttributeList, attributeList, attributeOptionList);
        showDailog(listViewReceiptAdapter);

    }

    /**
     * Rebuilds the receipt from every saved OrderList row. Subtotal, tax and grand total are summed
     * across rows, while rounding comes from the last row only. With no rows, the totals
     * show 0.0 and rounding shows "".
     */
    private void flushOrderList() {
        double subTotal=0,grandTotal = 0, totalTax = 0;
        String rounding="";
        deleteDatabase();
        reset();
        // This local list shadows the orders field; the field keeps the order currently being
        // confirmed.
        List<OrderList> orders = OrderList.listAll(OrderList.class);
        String strJsonDataOrder = "";
        JSONArray jsonArrayOrder = new JSONArray();

        for (OrderList order : orders) {
            String jsonDataOrder = "";
            jsonDataOrder = order.getJsonData();
            subTotal = subTotal + order.getSubTotal();
            totalTax = totalTax + order.getTotalTax();
            rounding = order.getRounding();
            grandTotal = grandTotal + order.getGrandTotal();

            try {
                // Each row holds a JSON array of items, and all of them are merged into one array.
                // Rows with 2 and 3 items become 5 line items with ids 0 to 4. A row whose JSON
                // fails to parse adds no items, but its totals were already counted above.
                JSONArray jsonTempOrder = new JSONArray(jsonDataOrder);
                for (int i = 0; i < jsonTempOrder.length(); i++) {
                    JSONObject jsonTempObj = jsonTempOrder.getJSONObject(i);
                    jsonArrayOrder.put(jsonTempObj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        strJsonDataOrder = jsonArrayOrder.toString();
        Log.i("json",strJsonDataOrder);

        mapOrderDetail(strJsonDataOrder);
        mapOrderDetailAttribute(strJsonDataOrder);
        listViewReceiptAdapter = new ListViewReceiptAdapter(this, orderDetailList, orderDetailAttributeList, attributeList, attributeOptionList);
        lvOrderList = (NonScrollListView) findViewById(R.id.lvOrderItem);
        lvOrderList.setAdapter(listViewReceiptAdapter);
        tvOrderServiceTaxLabel.setText(getString(R.string.receipt_service_tax));
        tvOrderSubTotal.setText(String.valueOf(subTotal));
        tvOrderServiceTax.setText(String.valueOf(totalTax));
        tvOrderRounding.setText(rounding);
        tvOrderTotal.setText(String.valueOf(grandTotal));
    }
    /**
     * Stores the uploaded order as an OrderList row with its raw item JSON, server id, flag and
     * header totals, then redraws the receipt so it includes the row. It relies on orders and
     * tempOrderJson having been set by newOrder.
     */
    private void saveOrder(String orderid,String flagNmae){
        OrderList orderList = new OrderList();
        orderList.setFlagNum(flagNmae);
        orderList.setJsonData(tempOrderJson);
        orderList.setOrderId(orderid);
        orderList.setGrandTotal(orders.getGrandTotal());
        orderList.setRounding(orders.getRounding());
        orderList.setTotalTax(orders.getTotalTax());
        orderList.setSubTotal(orders.getSubTotal());
        orderList.save();
        flushOrderList();
    }

    /**
     * 提示对话框
     */
    public void showMsgDialog(String title, String msg) {
        // The dialog cannot be cancelled, so the user must press OK, and that rebuilds the receipt
        // from the saved rows.
        hideLoading();
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title);
        b.setMessage(msg);
        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               flushOrderList();
                dialog.dismiss();
            }
        });
        b.setCancelable(false);
        b.create().show();

    }
    /**
     * On first use it generates a 16-character random value through StringUtils.getRandomChar and
     * stores it. Later calls return the stored value, so every upload from this install carries
     * the same flagNum.
     */
    private String getFlagNum(){
        String flag  = (String) sharedPreferencesUtil.query("flagNum");
        System.out.println("flag"+flag+"    ===@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        if(TextUtils.isEmpty(flag)){
            flag = StringUtils.getRandomChar(16);
            System.out.println("flag insert "+flag);
            sharedPreferencesUtil.insert("flagNum",flag);
        }
        return flag;

    }

    /**
     * Confirm uploads the order. An empty id shows the error dialog, and any other id is saved as
     * a new row. Cancel saves nothing and redraws the receipt from the rows already saved.
     */
    private void showDailog(final ListViewReceiptAdapter listViewReceiptAdapter) {

        new CommomDialog(this, R.style.dialog, listViewReceiptAdapter, new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    flagNum = getFlagNum();
                    // getOrderInfo blocks inside this click handler until the upload returns.
                    String orderid = getOrderInfo(memberID,flagNum);
                    dialog.dismiss();
                    if(TextUtils.isEmpty(orderid))
                    {
                        showMsgDialog("错误",getString(R.string.order_error));
                    }else
                    {
                        saveOrder(orderid,flagNum);
                    }
                } else {
                    flushOrderList();
                }
            }
        }).setTitle("新订单").show();
    }

    /**
     * Returns true only when there is an active network and it is Wi-Fi or mobile; with no active
     * network it returns false.
     */
    private boolean checkNetwork() {
        boolean flag = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWrokInfo = cm.getActiveNetworkInfo();
        if (netWrokInfo != null) {
            if (netWrokInfo.getType() == ConnectivityManager.TYPE_WIFI || netWrokInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                flag = true;
            } else {
                flag = false;
            }
        }

        return flag;
    }


    /**
     * Expects a price string with two decimals, such as "12.34", and rounds it to the nearest
     * 0.05. It returns the new price and the signed adjustment as two strings, in that order. A
     * last character that is not a digit makes parseInt throw NumberFormatException.
     */
    private ArrayList<String> rounding(String price) {

        ArrayList<String> round = new ArrayList<>();
        String rounding = "";
        String newTotalPrice = "";
        //New Nilai Price Tambah 0.02/0.01
        int BNMRounding = Integer.parseInt(price.substring(price.length() - 1));
        StringBuilder sbRoundedTotal = new StringBuilder(price);
        // Last digits 0 to 2 round down to 0: "12.32" becomes "12.30".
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
            // Last digits 8 and 9 carry into the tenths digit: "12.38" gives 3+1=4 and becomes
            // "12.40".
            int numberAfterDot = Integer.parseInt(price.substring(price.length() - 2, price.length() - 1));
            numberAfterDot++;
            if (numberAfterDot <= 9) {
                newTotalPrice = price.substring(0, price.length() - 3) + "." + numberAfterDot + "0";
            } else {
                // When the tenths digit is 9 the carry moves into the units digit: "12.98" gives
                // 2+1=3 and becomes "13.00".
                int numberBeforeDot = Integer.parseInt(price.substring(price.length() - 4, price.length() - 3));
                numberBeforeDot++;
                newTotalPrice = price.substring(0, price.length() - 4) + numberBeforeDot + ".00";
            }
        }


        // The adjustment is the distance to the new price: 3 moves up to 5 (+0.02), while 7 moves
        // down to 5 (-0.02).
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
     * Builds the header from string extras. A missing or non-numeric subtotal, grandTotal or
     * totalTax throws, which aborts the rest of onCreate's setup.
     */
    private void mapOrder(Intent intent) {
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
     * Each item object becomes an OrderDetail whose id and orderDetailId are its array index, so
     * three items give ids 0, 1 and 2, with a Product built from the item's product fields. A
     * missing key or bad number ends the loop at that item, and earlier items stay in the list.
     */
    private void mapOrderDetail(String jsonTempOrder) {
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
     * Each item carries parallel comma-separated lists of attribute id, name, option id, option
     * name and price. They are matched by index, so every list must have at least as many entries
     * as attribute_id. An empty attribute_id yields [""], and that entry is skipped.
     */
    private void mapOrderDetailAttribute(String jsonTempOrder) {
        try {
            JSONArray jsonArrayOrder = new JSONArray(jsonTempOrder);
            for (int i = 0; i < jsonArrayOrder.length(); i++) {
                JSONObject jsonObjectProduct = jsonArrayOrder.getJSONObject(i);
                orderDetailAttribute = new OrderDetailAttribute();
                // For example, attribute_id "3,7" with attribute_detail_id "11,15" yields two
                // links, (3, 11) and (7, 15), both tied to the same detail.
                List<String> attributeIdList = Arrays.asList(jsonObjectProduct.getString("attribute_id").split(","));
                List<String> attributeNameList = Arrays.asList(jsonObjectProduct.getString("attribute_name").split(","));
                List<String> attributeDetailIdList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_id").split(","));

                List<String> attributeDetailNameList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_name").split(","));
                List<String> attributeDetailPriceList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_price").split(","));


                for (int index = 0; index < attributeIdList.size(); index++) {
                    if (TextUtils.isEmpty(attributeIdList.get(index))) {
                        continue;
                    }
                    // Links each attribute to the detail at the same index i, so details and
                    // attributes must come from the same JSON in the same order.
                    orderDetailAttribute.setOrderDetailId(orderDetailList.get(i).getOrderDetailId());
                    orderDetailAttribute.setAttributeId(Long.parseLong(attributeIdList.get(index)));
                    orderDetailAttribute.setAttributeOptionId(Long.parseLong(attributeDetailIdList.get(index)));
                    orderDetailAttributeList.add(orderDetailAttribute);
                    orderDetailAttribute.save();
                    // A fresh object is needed for the next entry because the list keeps a
                    // reference to the one just saved; reusing it would overwrite that entry.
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties Orders, OrderDetail and OrderDetailAttribute, then drops their sqlite_sequence
     * entries so that autoincrement ids restart. OrderList, Attribute and AttributeOption rows are
     * not deleted here.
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
     * Empties the cached lists so the next mapping does not append to an earlier order's entries.
     */
    private void reset() {

        orderDetailList.clear();
        orderDetailAttributeList.clear();

        orderDetailList.clear();
        orderDetailAttributeList.clear();
        attributeList.clear();
        attributeOptionList.clear();
    }



    /**
     * Formats the current time in the default locale as a four-digit year, month and day followed
     * by 24-hour time, the value the confirm button stores as the order date.
     */
    public String getCurrentDatetime() {

        java.util.Date date = new Date();
        SimpleDateFormat sdfDatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String strDatetime = sdfDatetime.format(date);

        return strDatetime;

    }

}
