/*
 * Takes an order handed over by the launching intent, stores it locally, uploads it to get a
 * server order id, and offers the available payment methods as buttons. onCreate runs initOrder,
 * which clears the order tables and rebuilds Orders, OrderDetail, Product, Attribute and
 * AttributeOption objects from intent extras and a JSON array; getOrderNum then posts them and
 * keeps the returned orderId. initPayMethod fetches the method list, always appends a cash entry,
 * and builds one image button per method. A click either requests a QR code for the order and
 * hands it, with a text receipt, to ResultPayActivity, reuses a QR url cached by an earlier click,
 * or prints the receipt for cash. The fields are the shared state: domain and orders come from the
 * intent and are read by every later network call, so initOrder has to run before them.
 */
package com.zentanor.i3sos.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zentanor.i3sos.R;
import com.zentanor.i3sos.orm.Attribute;
import com.zentanor.i3sos.orm.AttributeOption;
import com.zentanor.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.OrderDetailAttribute;
import com.zentanor.i3sos.orm.Orders;
import com.zentanor.i3sos.orm.Product;
import com.zentanor.i3sos.payment.PO.PayMethod;
import com.zentanor.i3sos.payment.service.ApiService;
import com.zentanor.i3sos.util.PrinterObj;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Every payment button built in initPayView uses this activity as its click listener, and onClick
 * tells the buttons apart by the PayMethod stored as each one's tag.
 */
public class PayMethodActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Base URL for every Retrofit call; mapOrder replaces it with the intent's "domain" extra,
     * which is null when that extra is absent, and initPayMethod then shows an error dialog
     * instead of calling out. Retrofit's builder rejects a base URL that does not end in a slash.
     */
    private String domain = "https://cms.shop.example/staging/api/";


    ImageButton btnPayAli;
    ImageButton btnPayCash;
    /**
     * Holds only the loading dialog from the latest showLoading call, so hideLoading can dismiss
     * that one alone.
     */
    ZLoadingDialog dialog;
    Intent intent;
    private Activity mContext;
    /**
     * Filled by the payment method response and cleared before each refill, so a second response
     * does not duplicate entries.
     */
    ArrayList<PayMethod> payMethodArrayList = new ArrayList<>();
    /**
     * Stays empty until getOrderNum's callback stores a non-"0" order_id; doAliPay, doWxPay and
     * showQrcode send whatever value it holds when they run.
     */
    String orderId = "";
    private Orders orders;
    private OrderDetail orderDetail;
    private OrderDetailAttribute orderDetailAttribute;
    private Attribute attribute;
    private AttributeOption attributeOption;
    private Product product;
    /**
     * Parallel to the intent's JSON product array: entry i describes product i, and
     * mapOrderDetailAttribute relies on that index match.
     */
    private ArrayList<OrderDetail> orderDetailList = new ArrayList<>();
    private ArrayList<OrderDetailAttribute> orderDetailAttributeList = new ArrayList<>();
    private ArrayList<Attribute> attributeList = new ArrayList<>();
    private ArrayList<AttributeOption> attributeOptionList = new ArrayList<>();
    private ArrayList<Product> productList = new ArrayList<>();

    /**
     * Created on the first cash click and reused for later ones.
     */
    private PrinterObj printerObj;
    /**
     * Once a QR url has been fetched for a method, later clicks on that method reopen it without a
     * network call.
     */
    private String wx_code_url = null;
    private String ali_code_url = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent field is set before initActivity because initOrder and mapOrder read from it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_method);
        intent = getIntent();
        initActivity();
    }

    /**
     * Logs every extra as a string; Bundle.getString gives null for extras of another type.
     * getExtras returns null for an intent without extras, and keySet then throws.
     */
    public void printIntent(Intent intent){
        Bundle bundle = intent.getExtras();
        for (String key : bundle.keySet()) {
            Log.i("PayMethod intent", "Key=" + key + ", content=" + bundle.getString(key));
        }
    }

    public void initActivity() {
        // The loading dialog is dismissed by getOrderNum's callback or by any showMsgDialog call.
        showLoading();
        mContext = this;
        // Both the order mapping and the order upload read from the launching intent, so they are
        // skipped when it is null; the payment method list still loads, after initOrder so that
        // it uses the intent's domain.
        if (intent != null) {
            initOrder();
            getOrderNum("","");
        }
        initPayMethod();
    }

    /**
     * Posts the order and its details as one JSON body and, asynchronously, stores the server's
     * order id in orderId. The scalars converter makes the response body a plain String, which the
     * callback parses with org.json.
     */
    public String getOrderNum(String memberID,String flagNum) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(domain).addConverterFactory(ScalarsConverterFactory.create()).build();
        final ApiService service = retrofit.create(ApiService.class);

        // The server receives a three-element JSON array in this order: the order object, the
        // array of details, and the array of detail attributes.
        ArrayList<Object> orderInfo = new ArrayList<Object>();
        orderInfo.add(orders);
        orderInfo.add(orderDetailList);
        orderInfo.add(orderDetailAttributeList);

        Gson gson = new Gson();
        String json = gson.toJson(orderInfo);
        RequestBody bodyOrder = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        // Both empty strings from initActivity are sent as the member id and flag arguments.
        Call<String> resultCall = service.getOrderInfo(memberID, flagNum, bodyOrder);
        resultCall.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    System.out.println(response);
                    String resultStr = response.body();
                    // The empty object is replaced by the parsed body; a body that is not valid
                    // JSON throws and lands in the JSONException branch.
                    JSONObject jsonObjectUploadOrder = new JSONObject();
                    try {
                        jsonObjectUploadOrder = new JSONObject(resultStr);
                        // An order_id of "0" is treated as a failed order: orderId stays empty and
                        // an error dialog is shown instead of the toast.
                        if (jsonObjectUploadOrder.getString("order_id") != null && !jsonObjectUploadOrder.getString("order_id").equals("0")) {
                            orderId = jsonObjectUploadOrder.getString("order_id");
                            toastShow("下单成功，请支付!");
                        } else {
                            showMsgDialog("下单失败", getString(R.string.order_error));
                        }
                    } catch (JSONException e) {
                        showMsgDialog("错误", getString(R.string.order_error));
                    } catch (Exception e) {
                        // Any other exception, such as a runtime error while reading the response,
                        // gets the same dialog as a refused order.
                        showMsgDialog("下单失败", getString(R.string.order_error));
                    } finally {
                        // Runs on every parsed path, including the success toast path that shows
                        // no dialog, so the loading spinner never outlives the response.
                        hideLoading();
                    }

                } catch (Throwable error) {
                    // Rethrows whatever escaped the inner handlers as the original throwable
                    // instead of wrapping it.
                    throw sneakyThrow(error);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Reached on a network or conversion failure; showMsgDialog already hides the
                // loading dialog before hideLoading runs.
                showMsgDialog(t.toString(), "下单失败，请重试！");
                hideLoading();
            }

            // Because generics are erased, the cast to T is not checked at run time and T is
            // inferred as an unchecked type at the call site, so checked throwables pass through
            // without a throws clause.
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
                throw (T) throwable;
            }
        });
        return orderId;
    }

    private void toastShow(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Order matters: the tables and in-memory lists are cleared first so a new order does not pick
     * up rows from an earlier one, and mapOrderDetail must run before mapOrderDetailAttribute
     * because attribute rows take their order detail id from orderDetailList by index.
     */
    public void initOrder() {
        // A null or malformed extra makes both JSON mappers fail in their own catch blocks,
        // leaving the detail and attribute lists empty.
        String tempOrderJson = intent.getStringExtra("tempOrderJson");
        deleteDatabase();
        reset();
        mapOrder(intent);
        mapOrderDetail(tempOrderJson);
        mapOrderDetailAttribute(tempOrderJson);
    }

    /**
     * Turns each product's comma-joined attribute strings into saved OrderDetailAttribute,
     * Attribute and AttributeOption rows, linking each to the detail at the same array index.
     */
    private void mapOrderDetailAttribute(String jsonTempOrder) {
        try {
            JSONArray jsonArrayOrder = new JSONArray(jsonTempOrder);

            for (int i = 0; i < jsonArrayOrder.length(); i++) {
                JSONObject jsonObjectProduct = jsonArrayOrder.getJSONObject(i);
                orderDetailAttribute = new OrderDetailAttribute();

                // The five comma-separated strings are parallel lists: entry k of each describes
                // the same attribute. For example, ids "3,4", names "Size,Ice", option ids "7,9",
                // option names "L,Less", prices "1.0,0" give two attribute rows. A shorter list
                // throws IndexOutOfBounds, and the catch ends the whole mapping. An empty id
                // string, as for a product without attributes, is skipped.
                List<String> attributeIdList = Arrays.asList(jsonObjectProduct.getString("attribute_id").split(","));
                List<String> attributeNameList = Arrays.asList(jsonObjectProduct.getString("attribute_name").split(","));
                List<String> attributeDetailIdList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_id").split(","));
                List<String> attributeDetailNameList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_name").split(","));
                List<String> attributeDetailPriceList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_price").split(","));

                for (int index = 0; index < attributeIdList.size(); index++) {
                    if (attributeIdList.get(index).isEmpty()) {
                        continue;
                    }
                    // The detail at index i has id i, as assigned by mapOrderDetail, so the third
                    // product's attributes get order detail id 2; if mapOrderDetail stopped early,
                    // get(i) throws and the catch ends the mapping.
                    orderDetailAttribute.setOrderDetailId(orderDetailList.get(i).getOrderDetailId());
                    orderDetailAttribute.setAttributeId(Long.parseLong(attributeIdList.get(index)));
                    orderDetailAttribute.setAttributeOptionId(Long.parseLong(attributeDetailIdList.get(index)));
                    // The object is added to the list and saved before a fresh instance is made,
                    // so each list entry is a distinct row.
                    orderDetailAttributeList.add(orderDetailAttribute);
                    orderDetailAttribute.save();

                    //初始化商品属性
                    orderDetailAttribute = new OrderDetailAttribute();
                    attribute = new Attribute();
                    // Attribute and option rows keep the server ids instead of generated ones,
                    // which is what receiptOutput looks them up by.
                    attribute.setId(Long.parseLong(attributeIdList.get(index)));
                    attribute.setName(attributeNameList.get(index));
                    attributeList.add(attribute);
                    attribute.save();

                    //初始化属性详情
                    attributeOption = new AttributeOption();
                    attributeOption.setId(Long.parseLong(attributeDetailIdList.get(index)));
                    attributeOption.setName(attributeDetailNameList.get(index));
                    // An empty or non-numeric price throws NumberFormatException, which the catch
                    // below turns into a silent stop after the rows already saved.
                    attributeOption.setPrice(Double.parseDouble(attributeDetailPriceList.get(index)));
                    attributeOptionList.add(attributeOption);
                    attributeOption.save();
                }
            }
        } catch (Exception e) {
            // Rows mapped before the failure stay in the lists and in the database.
            e.printStackTrace();
        }
    }

    /**
     * Builds one OrderDetail and one Product per entry of the JSON array, numbering the details 0,
     * 1, 2 by position.
     */
    private void mapOrderDetail(String jsonTempOrder) {
        try {
            JSONArray jsonArrayOrder = new JSONArray(jsonTempOrder);
            for (int i = 0; i < jsonArrayOrder.length(); i++) {
                JSONObject jsonObjectProduct = jsonArrayOrder.getJSONObject(i);
                orderDetail = new OrderDetail();
                // Both the row id and orderDetailId are the array index, for example 2 for the
                // third product.
                orderDetail.setId(Long.parseLong(String.valueOf(i)));
                orderDetail.setOrderDetailId(Long.parseLong(String.valueOf(i)));
                orderDetail.setQuantity(jsonObjectProduct.getInt("product_qty"));
                orderDetail.setProductId(jsonObjectProduct.getInt("product_id"));
                // getString also accepts a numeric JSON value and returns its text, so both
                // "12.50" and 12.5 parse to 12.5.
                orderDetail.setUnitPrice(Double.parseDouble(jsonObjectProduct.getString("product_price")));
                orderDetail.setTotalPrice(Double.parseDouble(jsonObjectProduct.getString("total_price")));


                //初始化商品
                product = new Product();
                // The same product_id is read with getInt for the detail and getLong for the
                // product.
                product.setId(jsonObjectProduct.getLong("product_id"));
                product.setName(jsonObjectProduct.getString("product_name"));
                product.setFullname(jsonObjectProduct.getString("product_fullname"));
                productList.add(product);
                // The product is attached in memory only; receiptOutput reads its name through
                // getProduct.
                orderDetail.setProduct(product);

                orderDetailList.add(orderDetail);
            }
        } catch (Exception e) {
            // On a missing key or bad number, details mapped so far are kept and the rest are
            // dropped.
            e.printStackTrace();
        }
    }

    /**
     * Empties the three order tables and removes their SQLITE_SEQUENCE entries, which resets the
     * AUTOINCREMENT counters so new rows start again from 1. The Attribute and AttributeOption
     * tables are left as they are.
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
     * Clears the in-memory order lists before remapping; productList and payMethodArrayList are
     * not cleared here.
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
     * Copies the order header from the intent extras. A missing subtotal, grandTotal or totalTax
     * extra passes null to parseDouble, and a non-numeric one throws NumberFormatException;
     * neither is caught here, so either ends initActivity.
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
        // Rounding is kept as the raw extra string and printed unchanged on the receipt.
        orders.setRounding(intent.getStringExtra("round"));
        domain= intent.getStringExtra("domain");
    }

    /**
     * Appends one button per method to the payment list, storing the PayMethod as the button's tag
     * for onClick. Views are only added, never removed, so each call adds a full new set.
     */
    public void initPayView(ArrayList<PayMethod> payMethodArrayList) {
        LinearLayout contentView = (LinearLayout) findViewById(R.id.ll_paymentList);

        for (PayMethod payMethod : payMethodArrayList) {

            ImageButton imageButton = new ImageButton(mContext);
            imageButton.setOnClickListener(this);
            imageButton.setTag(payMethod);
            // Height 112 and the margins are raw pixels, since LayoutParams takes pixel values.
            LinearLayout.LayoutParams packParamsLinearLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 112);
            packParamsLinearLayout.setMargins(15, 10, 15, 10);
            imageButton.setLayoutParams(packParamsLinearLayout);
            imageButton.setBackgroundResource(getDrawableImg(payMethod.getValue()));
            imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

            contentView.addView(imageButton);

            // separator line below each payment button
            View view = new View(mContext);
            packParamsLinearLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            packParamsLinearLayout.setMargins(15, 0, 15, 0);
            view.setLayoutParams(packParamsLinearLayout);
            view.setBackgroundResource(R.color.graddd);
            contentView.addView(view);
        }
    }

    /**
     * Maps a method value to its button background; any unknown value, such as "alibarpay", gets
     * the bar image. A null value makes the String switch throw NullPointerException.
     */
    public int getDrawableImg(String value) {
        int r;
        switch (value) {
            case "alipay":
                r = R.drawable.bg_img_button_ali;
                break;
            case "wechat":
                r = R.drawable.bg_img_button_wx;
                break;
            case "cash":
                r = R.drawable.bg_img_button_cash;
                break;
            default:
                r = R.drawable.bg_img_button_ali_bar;
                break;
        }
        return r;
    }

    /**
     * Fetches the method list from the server, adds a local cash method, and builds the buttons;
     * with a null domain it shows an error instead.
     */
    public void initPayMethod() {
        if (domain != null) {
            Retrofit retrofit = new Retrofit.Builder().baseUrl(domain).addConverterFactory(ScalarsConverterFactory.create()).build();
            final ApiService service = retrofit.create(ApiService.class);
            Call<String> resultCall = service.getPaymentMethod();

            resultCall.enqueue(new retrofit2.Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    String resultStr = response.body();
                    // Log.i throws on a null message, so a response with no body is reported and
                    // handled before logging or any JSON parsing.
                    if (resultStr == null) {
                        showMsgDialog("获取支付渠道错误", "HTTP " + response.code());
                        return;
                    }
                    Log.i("test", response.body());
                    JSONObject obj = null;
                    try {
                        String jsonStr = null;
                        jsonStr = resultStr;
                        JSONObject resultObj = new JSONObject(jsonStr);
                        // Only 0 counts as failure; any other status is read as success.
                        int ret = resultObj.getInt("status");
                        if (ret == 0) {
                            String msg = "init payment error!";
                            showMsgDialog(getString(R.string.pay_error), msg);
                        } else {
                            payMethodArrayList.clear();
                            JSONArray arrObj = resultObj.getJSONArray("payment_method");
                            for (int i = 0; i < arrObj.length(); i++) {
                                // Each entry must carry name, value, status, description and id;
                                // one missing key throws JSONException, and no buttons are built
                                // for any of the entries.
                                obj = arrObj.getJSONObject(i);
                                PayMethod payMethod = new PayMethod();
                                payMethod.setName(obj.getString("name"));
                                payMethod.setValue(obj.getString("value"));
                                payMethod.setStatus(obj.getString("status"));
                                payMethod.setDescription(obj.getString("description"));
                                String id = obj.getString("id");
                                payMethod.setId(id);
                                payMethodArrayList.add(payMethod);
                            }
                            // Cash is always appended after the server's methods, so its button
                            // comes last, with the value "cash" that onClick prints a receipt for.
                            PayMethod payMethod = new PayMethod();
                            payMethod.setName("Cash");
                            payMethod.setValue("cash");
                            payMethod.setStatus("1");
                            payMethod.setDescription("现金支付");
                            payMethod.setId("5");
                            payMethodArrayList.add(payMethod);

                            initPayView(payMethodArrayList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i("info", "解决数据异常");
                        showMsgDialog("支付渠道json", e.getMessage());
                    }

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    t.printStackTrace();
                    showMsgDialog("获取支付渠道错误", t.toString());
                }
            });
        } else {
            showMsgDialog("net", "net error");
        }
    }

    /**
     * Hides the loading dialog first so the message is not left behind it; the dialog is not
     * cancelable, so only the OK button closes it.
     */
    public void showMsgDialog(String title, String msg) {
        hideLoading();
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title);
        b.setMessage(msg);
        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        b.setCancelable(false);
        b.create().show();
    }

    /**
     * Each call builds a new dialog and replaces the field, so an earlier dialog is no longer
     * reachable through hideLoading.
     */
    public void showLoading() {
        dialog = new ZLoadingDialog(this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)
                .setLoadingColor(Color.BLACK)
                .setHintText("Loading...")
                .setCanceledOnTouchOutside(false)
                .show();
    }

    public void showLoading(String msg) {
        dialog = new ZLoadingDialog(this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                .setLoadingColor(Color.BLACK)//颜色
                .setHintText(msg)
                .setCanceledOnTouchOutside(false)
                .show();
    }

    /**
     * The null check covers a call before any showLoading.
     */
    public void hideLoading() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Views without a tag, or with a tag that is not a PayMethod, are ignored; method values
     * outside the four cases do nothing. A null value throws from the switch.
     */
    @Override
    public void onClick(View v) {
        Object obj = v.getTag();
        if (obj == null) {
            return;
        }
        if (obj instanceof PayMethod) {
            PayMethod payMethod = (PayMethod) obj;
            switch (payMethod.getValue()) {
                case "wechat":
                    toastShow("微信扫码");
                    // A null url means no QR code has been fetched yet for this method.
                    if(wx_code_url == null) {
                        doWxPay(payMethod);
                    }else{
                        showQrcode(wx_code_url,payMethod.getName(),payMethod.getValue());
                    }
                    break;

                case "alipay":
                    toastShow("支付宝扫码");
                    if(ali_code_url == null) {
                        doAliPay(payMethod);
                    }else{
                        showQrcode(ali_code_url,payMethod.getName(),payMethod.getValue());
                    }
                    break;

                // Only a toast is shown for this value; no payment request is made.
                case "alibarpay":
                    toastShow("银联刷卡");
                    break;

                case "cash":
                    // The printer and its driver service are set up once, on the first cash click,
                    // and reused afterwards.
                    if (printerObj == null) {
                        printerObj = new PrinterObj(this);
                        printerObj.getFTDriverService();

                    }
                    // For cash the receipt is printed here directly, without calling the server.
                    String printOrder = receiptOutput(orders, orderDetailList, orderDetailAttributeList, payMethod.getName());
                    printerObj.printTick(printOrder);
                    break;
            }
        }
    }

    /**
     * Requests a QR code for the current order and method value, caches it in ali_code_url on
     * success, and opens ResultPayActivity through showQrcode. orders must already be mapped,
     * since its keycode is read here.
     */
    public void doAliPay(PayMethod method) {
        showLoading();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(domain).addConverterFactory(ScalarsConverterFactory.create()).build();
        final ApiService service = retrofit.create(ApiService.class);
        String order_id = orderId;
        String keycode = orders.getKeycode();

        String strMethod = method.getValue();
        // The same endpoint as the WeChat flow is used; the server is told apart by the method
        // value and also receives the domain.
        Call<String> resultCall = service.getWxQrcode(keycode, strMethod, order_id, "pay", domain);

        resultCall.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                System.out.println(response);
                String resultStr = response.body();
                if (resultStr == null) {
                    showMsgDialog(getString(R.string.json_error), "支付宝获取数据失败，请重试！HTTP " + response.code());
                    return;
                }
                Log.i("test", response.body());
                try {
                    String jsonStr = null;
                    jsonStr = resultStr;
                    JSONObject resultObj = new JSONObject(jsonStr);
                    int ret = resultObj.getInt("status");
                    // A status of 0 carries a readable reason in "message"; any other status must
                    // include a "qrcode" field.
                    if (ret == 0) {
                        String msg = resultObj.getString("message");
                        showMsgDialog(getString(R.string.pay_error), msg);
                    } else {
                        ali_code_url = resultObj.getString("qrcode");

                        showQrcode(ali_code_url,method.getName(),strMethod);
                    }
                } catch (JSONException e) {
                    Log.i("info", "支付解析数据异常");
                    showMsgDialog(getString(R.string.json_error), e.getMessage());
                } finally {
                    // Hides the spinner on every parsed path; the null-body and failure paths rely
                    // on showMsgDialog to hide it.
                    hideLoading();
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showMsgDialog(getString(R.string.json_error), "支付宝获取数据失败，请重试！" + t.toString());
            }
        });
    }

    /**
     * The dd-MM-yyyy pattern gives a two-digit day and month, then a four-digit year, using the
     * device locale's digits.
     */
    public String getCurrentDate() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * HH is the 24-hour clock, so 2:05:09 in the afternoon prints as "14:05:09".
     */
    public String getCurrentTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Builds the plain-text receipt sent to the printer or passed to ResultPayActivity: a header,
     * one block per order detail with its attribute options, then the order totals and payment
     * name. The tab layout is sized for the 32-dash separator lines.
     */
    private String receiptOutput(Orders orders, ArrayList<OrderDetail> orderDetailList, ArrayList<OrderDetailAttribute> orderDetailAttributeList, String payName) {
        StringBuilder output = new StringBuilder();

        output.append(getString(R.string.welcome_to) + " Sample Shop\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_date) + "\t\t     " + getCurrentDate() + "\n");
        output.append(getString(R.string.receipt_time) + "\t\t     " + getCurrentTime() + "\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_num) + "\t   1234567890\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_item) + "\t\t" + getString(R.string.quantity) + "\t" + getString(R.string.price) + "\n");

        if (orderDetailList != null) {
            for (int i = 0; i < orderDetailList.size(); i++) {
                String slashedName = ((OrderDetail) orderDetailList.get(i)).getProduct().getName();
                // Names are cut to 10 characters and left-aligned to width 10, so "Iced Lemon Tea"
                // prints as "Iced Lemon" and "Tea" as "Tea" followed by seven spaces.
                if (((OrderDetail) orderDetailList.get(i)).getProduct().getName().length() > 10) {
                    slashedName = ((OrderDetail) orderDetailList.get(i)).getProduct().getName().substring(0, 10);
                }
                String name = String.format("%-10s", slashedName);
                output.append(name).append("\t");
                output.append(((OrderDetail) orderDetailList.get(i)).getQuantity() + "\t");
                output.append(((OrderDetail) orderDetailList.get(i)).getUnitPrice() + "\n");

                // Starts at -1 so the first matching attribute always prints its name.
                long tmpAttrId = -1;


                for (int y = 0; y < orderDetailAttributeList.size(); y++) {
                    if (((OrderDetail) orderDetailList.get(i)).getOrderDetailId() ==
                            ((OrderDetailAttribute) orderDetailAttributeList.get(y)).getOrderDetailId()) {
                        // The attribute name prints only when the attribute id changes from the
                        // previous matching row; rows (3,7), (3,8), (4,9) print attribute 3's name
                        // once, its two options, then attribute 4's name and its option.
                        if (tmpAttrId != ((OrderDetailAttribute) orderDetailAttributeList.get(y)).getAttributeId()) {
                            tmpAttrId = ((OrderDetailAttribute) orderDetailAttributeList.get(y)).getAttributeId();
                            // Names and prices are read from the Attribute and AttributeOption
                            // rows saved in mapOrderDetailAttribute, looked up by their server
                            // ids.
                            Attribute attribute = Attribute.findById(Attribute.class, tmpAttrId);
                            output.append(attribute.getName() +"\n");
                        }
                        AttributeOption attributeDetail = AttributeOption.findById(AttributeOption.class,((OrderDetailAttribute) orderDetailAttributeList.get(y)).getAttributeOptionId());
                        output.append(attributeDetail.getName() +"\t\t");
                        output.append(attributeDetail.getPrice() +"\n");
                    }
                }

                // The discount line appears only for a positive rate.
                if (((OrderDetail) orderDetailList.get(i)).getDiscountRate() > 0) {
                    output.append("Discount " + ((OrderDetail) orderDetailList.get(i)).getDiscountRate() + "\n");
                }

                output.append("\t\t\t" + ((OrderDetail) orderDetailList.get(i)).getTotalPrice() + "\n\n");
            }
        }

        output.append("--------------------------------\n");
        // The totals are the intent values parsed in mapOrder, not sums of the detail lines.
        output.append(getString(R.string.receipt_subtotal) + "\t\t" + orders.getSubTotal() + "\n");
        output.append(getString(R.string.receipt_service_tax) + "\t" + orders.getTotalTax() + "\n");
        output.append(getString(R.string.receipt_rounding) + "\t\t" + orders.getRounding() + "\n");
        output.append(getString(R.string.receipt_total) + "\t\t\t" + orders.getGrandTotal() + "\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.pay_method) + "\t\t" + payName + "\n");
        output.append(getString(R.string.thank_you) + "\n");
        Log.i("test", output.toString());
        return output.toString();
    }

    /**
     * Decodes the QR string, builds the receipt text, and starts ResultPayActivity with everything
     * that screen needs, including domain and orderId.
     */
    public void showQrcode(String qrcode,String payName,String payMethod) {
        try {
            // Percent-escapes are decoded, so "%3A" becomes ":" and "+" becomes a space; if
            // decoding throws, the raw string is passed on unchanged.
            qrcode = URLDecoder.decode(qrcode,"UTF-8");
        } catch (Exception e) {

        }

        String printOrder = receiptOutput(orders, orderDetailList, orderDetailAttributeList, payName);
        // This local intent hides the field holding the launching intent.
        Intent intent = new Intent();

        intent.putExtra("qrcode", qrcode);
        intent.putExtra("payName", payName);
        intent.putExtra("payMethod", payMethod);
        intent.putExtra("keycode", orders.getKeycode());
        // The total is sent as text, so a grand total of 12.5 arrives as "12.5".
        intent.putExtra("total", String.valueOf(orders.getGrandTotal()));
        intent.putExtra("orderId", orderId);
        intent.putExtra("domain", domain);
        intent.putExtra("printOrder", printOrder);

        intent.setClass(PayMethodActivity.this, ResultPayActivity.class);
        startActivity(intent);
    }

    /**
     * Same request as doAliPay, but it reads a different response shape: "ret" equal to 1 means
     * failure with a text "msg"; otherwise "msg" is an object whose result_code and return_code
     * must both be "SUCCESS" before its code_url is cached and shown.
     */
    public void doWxPay(PayMethod method) {
        showLoading();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(domain).addConverterFactory(ScalarsConverterFactory.create()).build();
        final ApiService service = retrofit.create(ApiService.class);
        String order_id = orderId;
        String keycode = orders.getKeycode();

        String strMethod = method.getValue();
        Call<String> resultCall = service.getWxQrcode(keycode, strMethod, order_id, "pay", domain);


        resultCall.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                System.out.println(response);
                String resultStr = response.body();

                if (resultStr == null) {
                    showMsgDialog(getString(R.string.pay_error), "HTTP " + response.code());
                    return;
                }
                Log.e("test", response.body());
                try {
                    String jsonStr = null;
                    jsonStr = resultStr;
                    JSONObject resultObj = new JSONObject(jsonStr);
                    // Any ret other than 1, including a missing-key case that throws, moves on to
                    // read "msg" as an object; a text "msg" there throws JSONException.
                    if (resultObj.getInt("ret") == 1) {
                        String msg = resultObj.getString("msg");
                        showMsgDialog(getString(R.string.pay_error), msg);
                    } else {
                        JSONObject msgObj = resultObj.getJSONObject("msg");
                        if (msgObj.getString("result_code").equals("SUCCESS") && msgObj.getString("return_code").equals("SUCCESS")) {
                            wx_code_url = msgObj.getString("code_url");

                            showQrcode(wx_code_url,method.getName(),strMethod);
                        } else {
                            showMsgDialog(getString(R.string.pay_error), "pay fail!");
                        }
                    }
                } catch (JSONException e) {
                    Log.i("info", "支付解析数据异常");
                    showMsgDialog(getString(R.string.json_error), e.getMessage());
                } finally {
                    // The dialog is never null here because showLoading set it at the start of
                    // this method.
                    dialog.dismiss();
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // The failure dialog also hides the spinner, since showMsgDialog calls
                // hideLoading.
                showMsgDialog(getString(R.string.json_error), t.getMessage());
            }
        });
    }
}
