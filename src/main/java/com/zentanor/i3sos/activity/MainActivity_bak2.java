/*
 * Shows a receipt of orders and uploads new ones. When started with a client code and a temporary
 * order JSON, it maps the intent extras and the JSON into Orders, OrderDetail and attribute
 * objects and shows them in a confirmation dialog. On confirm it uploads them with
 * HttpUploadOrder, stores the returned order id with the JSON and totals as an OrderList row, and
 * rebuilds the receipt. Without the JSON it rebuilds the receipt from every saved OrderList row.
 * The in-memory lists are shared by all mapping steps and cleared by reset() before each rebuild.
 */
package com.zentanor.i3sos.activity;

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
import com.zentanor.i3sos.adapter.ListViewReceiptAdapter;
import com.zentanor.i3sos.mycustom.CommomDialog;
import com.zentanor.i3sos.net.HttpUploadOrder;
import com.zentanor.i3sos.orm.Attribute;
import com.zentanor.i3sos.orm.AttributeOption;
import com.zentanor.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.OrderDetailAttribute;
import com.zentanor.i3sos.orm.OrderList;
import com.zentanor.i3sos.orm.Orders;
import com.zentanor.i3sos.orm.Product;
import com.zentanor.i3sos.payment.PaymentActivity;
import com.zentanor.i3sos.payment.utils.SharedPreferencesUtil;
import com.zentanor.i3sos.payment.utils.StringUtils;
import com.zentanor.i3sos.util.NonScrollListView;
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

    /**
     * Bound in flushOrderList() on each refresh, so it stays null on the newOrder() path until the
     * dialog is closed.
     */
    private NonScrollListView lvOrderList;
    private ListViewReceiptAdapter listViewReceiptAdapter;

    /**
     * Set only by mapOrder(); the confirm button sends it to PaymentActivity.
     */
    private Orders orders;
    private OrderDetail orderDetail;
    private OrderDetailAttribute orderDetailAttribute;
    private Product product;
    private Attribute attribute;
    private AttributeOption attributeOption;

    private String  i3dKeycode;
    private String  i3dClientCode;
    private String  i3dIntegrationCode;
    private Gson gson;
    private JsonElement jsonElement;
    private int i3dContentId;
    private String i3dTags;
    private String description;

    private int status = 0;
    /**
     * These lists are filled by mapOrderDetail() and mapOrderDetailAttribute() and emptied by
     * reset(). They are the same instances handed to each ListViewReceiptAdapter and to
     * PaymentActivity.
     */
    private ArrayList<Orders> orderList = new ArrayList<>();
    private ArrayList<OrderDetail> orderDetailList = new ArrayList<>();
    private ArrayList<OrderDetailAttribute> orderDetailAttributeList = new ArrayList<>();
    private ArrayList<Product> productList = new ArrayList<>();
    private ArrayList<Attribute> attributeList = new ArrayList<>();
    private ArrayList<AttributeOption> attributeOptionList = new ArrayList<>();
    /**
     * Read from the "domain" extra in mapOrder() and used as the prefix of the upload URL in
     * getOrderInfo().
     */
    private String domain;

    TextView tvOrderSubTotal = null;
    TextView tvOrderServiceTaxLabel = null;
    TextView tvOrderServiceTax = null;
    TextView tvOrderRounding = null;
    TextView tvOrderTotal  = null;
    /**
     * Sent unchanged as the memberID query parameter of every upload.
     */
    String memberID = "0000";
    /**
     * Filled by showDailog() from getFlagNum() just before the upload.
     */
    String flagNum = null;
    SharedPreferencesUtil sharedPreferencesUtil = null;
    private String tempOrderJson;
    private TextView tvJSON;

    private Context context;

    private RequestQueue mQueue;
    /**
     * Created by showLoading(); hideLoading() dismisses it, so hideLoading() and showMsgDialog()
     * need showLoading() to have run first.
     */
    ZLoadingDialog dialog;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // finish() does not return, so the rest of onCreate still runs even when EXIT is set.
        if(getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
        context = this;

        // Sugar must be initialised before newOrder() or flushOrderList() touch any table below.
        SugarContext.init(context);

        // force Sugar ORM to create the database file
        new SugarDb(context).getDB().close();

        // Preferences store that holds the persistent flag value read by getFlagNum().
        sharedPreferencesUtil = new SharedPreferencesUtil(context, "flagNum");

        mQueue = Volley.newRequestQueue(context);

        // Any exception thrown below is only logged. For example, a missing "subtotal" extra makes
        // mapOrder() throw, and the confirm and cancel buttons are then never wired.
        try {
            Intent intent = getIntent();

            i3dClientCode = intent.getStringExtra("clientCode");

            Button btnPayment = (Button) findViewById(R.id.btnPayment);
            btnPayment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes every saved OrderList row but does not redraw the receipt; the old
                    // totals stay on screen until the next flushOrderList().
                    OrderList.deleteAll(OrderList.class);
                }
            });

            // Without a client code only the payment button is wired and no receipt is built.
            if (i3dClientCode != null) {

                tempOrderJson = intent.getStringExtra("tempOrderJson");

                tvOrderSubTotal = (TextView) findViewById(R.id.tvOrderSubTotal);
                tvOrderServiceTaxLabel = (TextView) findViewById(R.id.tvOrderServiceTaxLabel);//TextView for service tax
                tvOrderServiceTax = (TextView) findViewById(R.id.tvOrderServiceTax);
                tvOrderRounding = (TextView) findViewById(R.id.tvOrderRounding);
                tvOrderTotal = (TextView) findViewById(R.id.tvOrderTotal);

                // newOrder() only shows a dialog, while flushOrderList() writes to the totals
                // TextViews, which are bound before this branch.
                if (!TextUtils.isEmpty(tempOrderJson)) {
                    //创建新订单
                    newOrder(intent);
                } else {
                    //刷新订单列表
                    flushOrderList();
                }

                Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
                Button btnCancel = (Button) findViewById(R.id.btnCancel);

                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The order date is stamped at click time, not when the order was mapped.
                        orders.setOrderDate(getCurrentDatetime());
                        Intent myIntent = new Intent(context, PaymentActivity.class);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        myIntent.putParcelableArrayListExtra("orderDetailAttributeList", orderDetailAttributeList);
                        myIntent.putParcelableArrayListExtra("orderDetailList", orderDetailList);
                        myIntent.putExtra("orders",orders);
                        myIntent.putExtra("domain", domain);
                        startActivity(myIntent);
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        // After finish(), System.exit(0) also ends the whole process.
                        System.exit(0);
                    }
                });
            }

        } catch (Exception e) {
            Log.e("Error fetching intent", e.toString());
        }

    }

    public void showLoading() {
        dialog = new ZLoadingDialog(this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)
                .setLoadingColor(Color.BLACK)
                .setHintText("Loading...")
                .setCanceledOnTouchOutside(false)
                .show();
    }

    public void hideLoading() {
        dialog.dismiss();
    }


    /**
     * Builds the URL as domain + "order.php?memberID=..&flagNum=..", uploads the current order and
     * its detail lists, and waits on execute().get() for the response. The result is the
     * response's "order_id" when present and not "0", otherwise "". For example, {"order_id":"0"}
     * yields "".
     */
    public String getOrderInfo(String memberID, String flagNum) {
        String orderId = "";
        showLoading();
        String uploadOrderResponse = "";
        String reqUrl = domain + "order.php?memberID="+memberID + "&flagNum=" + flagNum ;
        HttpUploadOrder uploadOrder = new HttpUploadOrder(orders ,orderDetailList, orderDetailAttributeList, reqUrl);
        //获取返回信息
        try{
            uploadOrderResponse = uploadOrder.execute().get();
        } catch (Exception e) {
            hideLoading();
            return orderId;

        }
        // On a failed upload "" is returned above, and the caller shows the error dialog.
        JSONObject jsonObjectUploadOrder = new JSONObject();
        /* 获取订单号 */
        try {
            // An unparsable response or one without "order_id" lands in the catch, which shows the
            // error dialog here and still returns "".
            jsonObjectUploadOrder = new JSONObject(uploadOrderResponse);

            if (jsonObjectUploadOrder.getString("order_id") != null &&
                    !jsonObjectUploadOrder.getString("order_id").equals("0") ) {
                orderId = jsonObjectUploadOrder.getString("order_id");
            }


        } catch (JSONException e) {
            e.printStackTrace();
            hideLoading();
            showMsgDialog("错误", getString(R.string.order_error));
        }

        hideLoading();
        return orderId;

    }

    /**
     * 新订单
     */
    private void newOrder(Intent intent) {
        // delete the orders and orderDetail
        deleteDatabase();
        reset();
        mapOrder(intent);
        // mapOrderDetail() must run before mapOrderDetailAttribute() on the same JSON, because the
        // latter looks up orderDetailList by the same array index.
        mapOrderDetail(tempOrderJson);
        mapOrderDetailAttribute(tempOrderJson);

        listViewReceiptAdapter = new ListViewReceiptAdapter(this, orderDetailList, orderDetailAttributeList, attributeList, attributeOptionList);
        showDailog(listViewReceiptAdapter);
    }


    /**
     * 刷新订单
     */
    private void flushOrderList() {
        // Subtotal, tax, rounding and grand total are summed over all saved orders. With no saved
        // orders, the totals show 0.0 and the rounding shows "".
        double subTotal = 0;
        double totalTax = 0;
        double totalRounding = 0;
        String rounding = "";
        double grandTotal = 0;
        // The working tables are emptied but OrderList is not, so saved orders survive every
        // refresh.
        deleteDatabase();
        reset();
        List<OrderList> orderLists = OrderList.listAll(OrderList.class);
        JSONArray jsonArrayOrder = new JSONArray();

        // Each row's jsonData is an array of item objects. The items are concatenated into one
        // array so the receipt shows every saved order's items together.
        for (OrderList orderList : orderLists) {

            String jsonData = orderList.getJsonData();
            subTotal += orderList.getSubTotal();
            totalTax += orderList.getTotalTax();
            if (!TextUtils.isEmpty(orderList.getRounding())) {
                // Rounding strings may carry a sign, for example "-0.02" and "+0.01". Both parse,
                // so together they sum to -0.01 and display as "-0.01".
                totalRounding += Double.parseDouble(orderList.getRounding());
                rounding = String.format(Locale.US, "%.2f", totalRounding);
            }
            grandTotal += orderList.getGrandTotal();


            // A row with malformed jsonData loses its items here, but its totals were already
            // added above.
            try {
                JSONArray jsonArray = new JSONArray(jsonData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    jsonArrayOrder.put(jsonObject);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        String strJsonDataOrder = jsonArrayOrder.toString();
        Log.i("json", strJsonDataOrder);

        mapOrderDetail(strJsonDataOrder);
        mapOrderDetailAttribute(strJsonDataOrder);
        listViewReceiptAdapter = new ListViewReceiptAdapter(this, orderDetailList, orderDetailAttributeList,
                attributeList, attributeOptionList);

        lvOrderList = (NonScrollListView) findViewById(R.id.lvOrderItem) ;
        lvOrderList.setAdapter(listViewReceiptAdapter);

        tvOrderServiceTaxLabel.setText(getString(R.string.receipt_service_tax));

        tvOrderSubTotal.setText(String.valueOf(subTotal));
        tvOrderServiceTax.setText(String.valueOf(totalTax));
        tvOrderRounding.setText(rounding);
        tvOrderTotal.setText(String.valueOf(grandTotal));




    }

    /**
     * Persists the just-uploaded order: the raw temporary JSON plus the totals from orders, keyed
     * by the server order id and flag value. It then redraws the receipt from all saved rows.
     */
    private void saveOrder(String orderid, String flagNmae) {
        OrderList orderList = new OrderList();
        orderList.setFlagNum(flagNmae);
        orderList.setJsonData(tempOrderJson);
        orderList.setOrderId(orderid);
        orderList.setGrandTotal(orders.getGrandTotal());
        orderList.setRounding(orders.getRounding());
        orderList.setTotalTax(orders.getTotalTax());
        orderList.setSubTotal(orders.getSubTotal());

        orderList.save();
        // 刷新订单列表
        flushOrderList();
    }

    public void showMsgDialog(String title, String msg) {
        hideLoading();
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title);
        b.setMessage(msg);
        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            // Closing the dialog always rebuilds the receipt from the saved rows, so an order that
            // failed to upload disappears from the screen.
            @Override public void onClick(DialogInterface dialog, int which) {
                // refresh the order list, then dismiss the dialog
                flushOrderList();
                dialog.dismiss();
            }
        });
        // now set the Cancelable interface as a false.
        // it means user can't dismiss this dialog by Back Button.
        b.setCancelable(false);

        // create the dailog box using AlertDialog.builder class object.
        AlertDialog dailog = b.create();
        // show the alert dailog box
        dailog.show();
    }



    /**
     * Returns the stored flag value. On the first call it generates a random 16-character string
     * and stores it, so later uploads reuse the same value.
     */
    private String getFlagNum() {
        String flagNum = (String) sharedPreferencesUtil.query("flagNum");
        System.out.println("flag" + flagNum + "    ===@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        if (TextUtils.isEmpty(flagNum)) {
            flagNum = StringUtils.getRandomChar(16);
            System.out.println("flag insert "+ flagNum);
            sharedPreferencesUtil.insert("flagNum", flagNum);
        }

        return flagNum;
    }

    private void showDailog(ListViewReceiptAdapter listViewReceiptAdapter) {
        new CommomDialog(this, R.style.dialog,
                listViewReceiptAdapter, new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                // On confirm the order is uploaded and saved only if a non-empty id comes back. On
                // cancel the temporary order is discarded and the receipt shows only saved orders.
                if (confirm) {

                    flagNum = getFlagNum();
                    String orderId = getOrderInfo(memberID, flagNum);
                    dialog.dismiss();
                    if (TextUtils.isEmpty(orderId)) {
                        showMsgDialog("错误", getString(R.string.order_error));
                    } else {
                        saveOrder(orderId, flagNum);
                    }



                } else {
                    flushOrderList();
                }
            }
        }).setTitle("新订单").show();
    }

    /**
     * True only when the active network is Wi-Fi or mobile; no network or any other type gives
     * false.
     */
    private boolean checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null && (activeNetwork.getType() ==
                ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Rounds a two-decimal price string to the nearest 0.05 from its last digit and returns
     * [newPrice, adjustment]. For example, "12.37" gives ["12.35", "-0.02"], and "12.38" bumps the
     * tenths digit to give ["12.40", "+0.02"]. A last character that is not a digit throws
     * NumberFormatException.
     */
    private ArrayList<String> rounding(String price) {
        ArrayList<String> round = new ArrayList<String>();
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
            // For 8 or 9 the tenths digit is incremented. If it reaches 10, the digit before the
            // dot is incremented instead, as in "12.98" giving "13.00".
            int numberAfterDot = Integer.parseInt(price.substring(price.length() - 2, price.length() - 1));
            numberAfterDot += 1;
            if (numberAfterDot <= 9) {
                newTotalPrice = price.substring(0, price.length() - 3);
                newTotalPrice = newTotalPrice + "." + numberAfterDot +"0";
            } else {
                int numberBeforeDot = Integer.parseInt(price.substring(price.length() - 4, price.length() - 3));
                numberBeforeDot += 1;
                newTotalPrice = price.substring(0, price.length() - 4);
                newTotalPrice = newTotalPrice + numberBeforeDot + ".00" ;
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
     * Numeric extras are parsed with Double.parseDouble, so a missing or non-numeric "subtotal",
     * "grandTotal" or "totalTax" throws. The rounding is kept as the raw string.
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
     * Each array element becomes one OrderDetail and one Product. Ids and detail ids are the
     * element's position, so they run 0..n-1 in array order.
     */
    private void mapOrderDetail(String jsonTempOrder) {

        JSONObject jsonObjectProduct;
        try {
            JSONArray jsonArrayOrder  = new JSONArray(jsonTempOrder);

            for (int i = 0; i < jsonArrayOrder.length(); i++) {
                jsonObjectProduct  = jsonArrayOrder.getJSONObject(i);

                orderDetail = new OrderDetail();
                // The positional id is what mapOrderDetailAttribute() relies on when it calls
                // orderDetailList.get(i).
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
     * Each element carries comma-separated parallel strings. For example, attribute_id "3,7" with
     * attribute_detail_id "12,15" yields two attribute links for detail i. These rows are also
     * saved to the database as they are built.
     */
    private void mapOrderDetailAttribute(String jsonTempOrder) {

        JSONObject jsonObjectProduct;

        try {
            JSONArray jsonArrayOrder  = new JSONArray(jsonTempOrder);

            for (int i = 0; i < jsonArrayOrder.length(); i++) {
                jsonObjectProduct  = jsonArrayOrder.getJSONObject(i);

                orderDetailAttribute = new OrderDetailAttribute();

                List<String> attributeIdList = Arrays.asList(jsonObjectProduct.getString("attribute_id").split(","));
                List<String> attributeNameList = Arrays.asList(jsonObjectProduct.getString("attribute_name").split(","));
                List<String> attributeDetailIdList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_id").split(","));
                List<String> attributeDetailNameList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_name").split(","));
                List<String> attributeDetailPriceList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_price").split(","));
                for (int index=0; index < attributeIdList.size(); index++) {

                    // An element without attributes has attribute_id "", which splits to one empty
                    // entry and is skipped here.
                    if (TextUtils.isEmpty(attributeIdList.get(index))) {
                        continue;
                    }

                    orderDetailAttribute.setOrderDetailId(orderDetailList.get(i).getOrderDetailId());
                    orderDetailAttribute.setAttributeId(Long.parseLong(attributeIdList.get(index)));
                    orderDetailAttribute.setAttributeOptionId(Long.parseLong(attributeDetailIdList.get(index)));
                    orderDetailAttributeList.add(orderDetailAttribute);
                    orderDetailAttribute.save();

                    // A fresh object is needed so that the next link is not the same instance
                    // already added to the list.
                    orderDetailAttribute = new OrderDetailAttribute();

                    attribute = new Attribute();
                    attribute.setId(Long.parseLong(attributeIdList.get(index)));
                    attribute.setName(attributeNameList.get(index));
                    attributeList.add(attribute);
                    attribute.save();

                    attributeOption = new AttributeOption();
                    attributeOption.setId(Long.parseLong(attributeDetailIdList.get(index)));
                    attributeOption.setName(attributeDetailNameList.get(index));
                    attributeOption.setPrice( Double.parseDouble(attributeDetailPriceList.get(index)));
                    attributeOptionList.add(attributeOption);
                    attributeOption.save();


                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes all rows of the three working tables and deletes their SQLITE_SEQUENCE entries, so
     * their autoincrement ids start over.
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
     * Empties the shared lists that the mappers append to. productList is not cleared here.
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
     * Current time in "yyyy-MM-dd HH:mm:ss" form, formatted with the device's default locale.
     */
    public String getCurrentDatetime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(date);
    }




    }
