/*
 * Builds a local order from the extras and the JSON cart passed in by the caller, uploads it to
 * the payment server, then lists the server's payment methods as image buttons and handles a tap
 * on one. The order data moves from the Intent into the `orders` field and the detail, attribute
 * and option lists, some of which are also saved to the local database. On a tap, `onClick` either
 * requests a QR code (WeChat or Alipay) and opens `ResultPayActivity`, or prints a cash receipt at
 * once. The order upload and the payment-method request run in parallel. A QR code can only be
 * requested once the upload callback has set `orderId`. `domain` must be set from the Intent
 * before any request is built.
 */
package com.zentanor.i3sos.orm.i3sos.activity;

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
import com.zentanor.i3sos.orm.i3sos.orm.Attribute;
import com.zentanor.i3sos.orm.i3sos.orm.AttributeOption;
import com.zentanor.i3sos.orm.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.i3sos.orm.OrderDetailAttribute;
import com.zentanor.i3sos.orm.i3sos.orm.Orders;
import com.zentanor.i3sos.orm.i3sos.orm.Product;
import com.zentanor.i3sos.orm.i3sos.payment.PO.PayMethod;
import com.zentanor.i3sos.orm.i3sos.payment.service.ApiService;
import com.zentanor.i3sos.orm.i3sos.util.PrinterObj;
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

public class PayMethodActivity extends AppCompatActivity implements View.OnClickListener{
    private Attribute attribute;
    private AttributeOption attributeOption;
    private OrderDetailAttribute orderDetailAttribute;
    private OrderDetail orderDetail;
    /**
     * Built by `mapOrder`, serialised as the first element of the upload body, and read again for
     * the keycode, totals and receipt footer.
     */
    private Orders orders;
    ImageButton btnPayCash, btnPayAli;
    /**
     * Only the most recent loading dialog is kept here, because each `showLoading` call replaces
     * the reference; `hideLoading` can dismiss only that one.
     */
    ZLoadingDialog dialog ;
    Intent intent;
    private Activity mContext;
    /**
     * Created on the first cash tap and then reused for later cash receipts.
     */
    private PrinterObj printerObj; // 小票打印机实例
    /**
     * Default base URL for every Retrofit call in this class; `mapOrder` overwrites it with the
     * Intent's "domain" extra before any request is built.
     */
    private String domain = "http://pay.example/staging/cms/api/";
    ArrayList<PayMethod> payMethodArrayList = new ArrayList<PayMethod>();
    /**
     * Empty until the order-upload callback receives a non-"0" order_id; `doAliPay` and `doWxPay`
     * refuse to run while it is null or empty.
     */
    String orderId = "";
    private ArrayList<OrderDetail> orderDetailList = new ArrayList<>();
    private ArrayList<OrderDetailAttribute> orderDetailAttributeList = new ArrayList<>();
    private ArrayList<Attribute> attributeList = new ArrayList<>();
    private ArrayList<AttributeOption> attributeOptionList = new ArrayList<>();
    private Product product;
    private ArrayList<Product> productList = new ArrayList<>();
    /**
     * Cached QR payloads. Once a request succeeds, later taps on the same method reopen the result
     * screen with the cached value instead of asking the server again.
     */
    private String wx_code_url = null;
    private String ali_code_url = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_method);
        intent = this.getIntent();
        initActivity();
    }

    /**
     * Logs each extra through `Bundle.getString`, so an extra whose value is not a String is
     * logged as null.
     */
    public void printIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        for (String key : bundle.keySet()) {
            Log.i("PayMethod intent", "Key=" +key+", content="+bundle.getString(key));
        }
    }

    /**
     * The order of steps matters. The spinner is shown first so that both requests' error paths
     * can hide it. `mContext` is set before `initPayView` builds buttons with it. `initOrder`
     * fills `orders`, the lists and `domain` before `getOrderNum` serialises them. `initPayMethod`
     * runs even without an Intent and then uses the default `domain`.
     */
    public void initActivity(){
        showLoading();
        mContext =this;
        if(intent != null) {
            initOrder();
            getOrderNum("", "");
        }
        initPayMethod();
    }

    /**
     * A scalars converter makes Retrofit hand the body back as a raw String, which is then parsed
     * with org.json. The request is enqueued, so the value returned is `orderId` as it stood
     * before the call. The new id arrives only later, in `onResponse`.
     */
    public String getOrderNum(String memberID,String flagNum){
        Retrofit retrofit =new Retrofit.Builder()
                .baseUrl(domain)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        ApiService service = retrofit.create(ApiService.class);
        // The upload body is a three-element JSON array made by Gson: the order object, then the
        // detail array, then the attribute-link array.
        ArrayList orderInfo = new ArrayList();
        orderInfo.add(orders);
        orderInfo.add(orderDetailList);
        orderInfo.add(orderDetailAttributeList);
        Gson gson = new Gson();
        String json = gson.toJson(orderInfo);
        RequestBody bodyOrder = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Call<String> resultCall = service.getOrderInfo(memberID,flagNum,bodyOrder);
        resultCall.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                System.out.println(response);
                // A body that is not JSON, or that has no "order_id" key, raises JSONException and
                // shows the order-error dialog. Any other exception shows the "order failed"
                // dialog.
                String resultStr = response.body();
                JSONObject jsonObjectUploadOrder = new JSONObject();
                try {
                    jsonObjectUploadOrder = new JSONObject(resultStr);
                    // An order_id of "0" means no order was created, so `orderId` stays empty and
                    // no toast appears. A later tap on WeChat or Alipay then shows the order
                    // error.
                    if(jsonObjectUploadOrder.getString("order_id") != null
                            && !jsonObjectUploadOrder.getString("order_id").equals("0")){
                        orderId = jsonObjectUploadOrder.getString("order_id");
                        toastShow("下单成功，请支付!");
                    }
                } catch (JSONException e) {
                    showMsgDialog("错误",getString(R.string.order_error));
                } catch (Exception e) {
                    showMsgDialog("下单失败",getString(R.string.order_error));
                } finally {
                    // The spinner is hidden on every outcome of the upload, even while the
                    // payment-method request may still be pending.
                    hideLoading();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showMsgDialog(t.toString(),"下单失败，请重试！");
                hideLoading();
            }
        });
        return orderId;
    }

    private void toastShow(String msg) {
        Toast toast;
        toast= Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * The three order tables and the in-memory lists are cleared before rebuilding, so reopening
     * the screen does not add the new cart to the old rows. `mapOrderDetail` must run before
     * `mapOrderDetailAttribute`, which looks up details by the same array index.
     */
    public void initOrder(){
        String tempOrderJson = intent.getStringExtra("tempOrderJson");
        deleteDatabase();
        reset();
        mapOrder(intent);
        mapOrderDetail(tempOrderJson);
        mapOrderDetailAttribute(tempOrderJson);
    }

    /**
     * Each cart entry stores its attributes as parallel comma-separated strings, where position k
     * in every string describes the same choice. For example, attribute_id "3,7" with
     * attribute_detail_id "12,20" links detail i to the pairs (3,12) and (7,20). An entry whose
     * attribute_id is empty is skipped. One try block covers the whole loop, so a parse error
     * stops all remaining entries, and rows already saved stay in the database.
     */
    private void mapOrderDetailAttribute(String jsonTempOrder) {
        try {
            JSONArray jsonArrayOrder = new JSONArray(jsonTempOrder);
            for (int i = 0; i < jsonArrayOrder.length(); i++) {
                JSONObject jsonObjectProduct = jsonArrayOrder.getJSONObject(i);
                if (jsonObjectProduct.getString("attribute_id").isEmpty()) {
                    continue;
                }
                orderDetailAttribute = new OrderDetailAttribute();
                List<String> attributeIdList = Arrays.asList(jsonObjectProduct.getString("attribute_id").split(","));
                List<String> attributeNameList = Arrays.asList(jsonObjectProduct.getString("attribute_name").split(","));
                List<String> attributeDetailIdList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_id").split(","));
                List<String> attributeDetailNameList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_name").split(","));
                List<String> attributeDetailPriceList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_price").split(","));
                for (int index =0 ;index < attributeIdList.size();index++){
                    // Index i is the cart position. It matches the detail that `mapOrderDetail`
                    // built for the same entry, whose orderDetailId is also i.
                    orderDetailAttribute.setOrderDetailId(orderDetailList.get(i).getOrderDetailId());
                    orderDetailAttribute.setAttributeId(Long.parseLong(attributeIdList.get(index)));
                    orderDetailAttribute.setAttributeOptionId(Long.parseLong(attributeDetailIdList.get(index)));
                    orderDetailAttributeList.add(orderDetailAttribute);
                    orderDetailAttribute.save();

                    // A new object is made after each save so the next index does not change the
                    // record just stored. Attribute and AttributeOption are saved with the
                    // server's ids so that `receiptOutput` can load them back with `findById`.
                    orderDetailAttribute = new OrderDetailAttribute();
                    attribute = new Attribute();
                    attribute.setId(Long.parseLong(attributeIdList.get(index)));
                    attribute.setName(String.valueOf(attributeNameList.get(index)));
                    attributeList.add(attribute);
                    attribute.save();
                    attributeOption = new AttributeOption();
                    attributeOption.setId(Long.parseLong(attributeDetailIdList.get(index)));
                    attributeOption.setName(String.valueOf(attributeDetailNameList.get(index)));
                    attributeOption.setPrice(Double.parseDouble(attributeDetailPriceList.get(index)));
                    attributeOptionList.add(attributeOption);
                    attributeOption.save();
                }
            }
        }catch (Exception e){ e.printStackTrace();}
    }

    /**
     * Builds one OrderDetail and one Product per cart entry, kept only in memory. Both id and
     * orderDetailId are set to the entry's position (0, 1, 2, ...), which is the key the attribute
     * links and the receipt use. product_price and total_price must be numeric strings; otherwise
     * parsing stops at that entry.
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
        }catch (Exception e){ e.printStackTrace();}
    }

    /**
     * Empties the order tables and removes their SQLITE_SEQUENCE rows, so SQLite AUTOINCREMENT
     * numbering for these tables starts over. The attribute and option tables are left as they
     * are.
     */
    private void deleteDatabase() {
        Orders.deleteAll(Orders.class);
        OrderDetail.deleteAll(OrderDetail.class);
        OrderDetailAttribute.deleteAll(OrderDetailAttribute.class);
        Orders.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ORDERS'");
        Orders.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ORDER_DETAIL'");
        Orders.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ORDER_DETAIL_ATTRIBUTE'");
    }

    private void reset() {
        orderDetailList.clear();
        orderDetailAttributeList.clear();
        orderDetailList.clear();
        orderDetailAttributeList.clear();
        attributeList.clear();
        attributeOptionList.clear();
    }

    /**
     * The subtotal, grandTotal and totalTax extras must be numeric strings. `Double.parseDouble`
     * throws on a missing or non-numeric value, and nothing here catches it. The rounding value is
     * kept as text.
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
        // If the Intent has no "domain" extra this becomes null, and `initPayMethod` then shows
        // the "net error" dialog instead of making a request.
        domain = intent.getStringExtra("domain");
    }

    /**
     * Each method becomes an ImageButton with the PayMethod as its tag, which is how `onClick`
     * finds out what was tapped. A 1-pixel grey divider follows each button. The button height of
     * 112 and the margins are raw pixel values. New views are appended to the container; existing
     * ones are not removed.
     */
    public void initPayView(final ArrayList<PayMethod> payMethodArrayList) {
        LinearLayout contentView = findViewById(R.id.ll_paymentList);
        for (PayMethod payMethod : payMethodArrayList) {
            ImageButton imageButton = new ImageButton(this.mContext);
            imageButton.setOnClickListener(this);
            imageButton.setTag(payMethod);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, 112);
            layoutParams.setMargins(15, 10, 15, 10);
            imageButton.setLayoutParams(layoutParams);
            imageButton.setBackgroundResource(
                    getDrawableImg(
                            payMethod.getValue()));
            imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            contentView.addView(imageButton);

            View view = new View(this.mContext);
            LinearLayout.LayoutParams layoutParamsView = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            layoutParamsView.setMargins(15, 0, 15, 0);
            view.setLayoutParams(layoutParamsView);
            view.setBackgroundResource(
                    R.color.graddd);
            contentView.addView(view);
        }
    }
    /**
     * Maps a method value to its button background, for example "cash" to the cash image. Any
     * value not listed, including "alibarpay", falls back to the bar-pay drawable.
     */
    public int getDrawableImg(String value) {
        int r = R.drawable.bg_img_button_ali_bar;
        switch (value){
            case "wechat":
                r = R.drawable.bg_img_button_wx;
                break;
            case "alipay":
                r = R.drawable.bg_img_button_ali;
                break;
            case "cash":
                r = R.drawable.bg_img_button_cash;
                break;
        }
        return r;
    }
    /**
     * A status of 0 in the response is an error. Otherwise the list is rebuilt from
     * "payment_method", and a locally defined cash entry with id "5" is appended. Cash therefore
     * always shows last, after whatever the server returned. On success the loading dialog is left
     * for the order callback to hide.
     */
    public void initPayMethod(){
        if(domain != null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(domain)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();

            ApiService service = retrofit.create(ApiService.class);
            Call<String> resultCall = service.getPaymentMethod();
            resultCall.enqueue(new retrofit2.Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    String resultStr = response.body();
                    // `response.body()` is null for an unsuccessful HTTP response, so the dialog
                    // shows the HTTP status code instead.
                    if (resultStr == null) {
                        showMsgDialog("获取支付渠道错误", String.valueOf(response.code()));
                        return;
                    }
                    Log.i("test", response.body());
                    try {
                        JSONObject resultObj = new JSONObject(resultStr);

                        int ret = resultObj.getInt("status");
                        if (ret == 0) {
                            String msg = "init payment error!";
                            showMsgDialog(getString(R.string.pay_error), msg);
                        } else {
                            // The list is cleared first so that a repeated response does not
                            // duplicate entries in the list passed to `initPayView`.
                            payMethodArrayList.clear();
                            JSONArray arrObj = resultObj.getJSONArray("payment_method");
                            for (int i = 0; i < arrObj.length(); i++) {
                                JSONObject obj = arrObj.getJSONObject(i);
                                PayMethod payMethod = new PayMethod();
                                payMethod.setName(obj.getString("name"));
                                payMethod.setValue(obj.getString("value"));
                                payMethod.setStatus(obj.getString("status"));
                                payMethod.setDescription(obj.getString("description"));
                                String id = obj.getString("id");
                                payMethod.setId(id);
                                payMethodArrayList.add(payMethod);
                            }
                            // add cash pay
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
        }else{
            showMsgDialog("net","net error");
        }
    }

    /**
     * Hides the spinner first so the dialog is not covered by it. The dialog cannot be cancelled
     * and closes only through its OK button.
     */
    public void showMsgDialog(String title, String msg) {
        hideLoading();
        AlertDialog.Builder b = new AlertDialog.Builder(PayMethodActivity.this);
        b.setTitle(title);
        b.setMessage(msg);
        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        b.setCancelable(false);
        b.create().show();
    }

    /**
     * A new dialog is created each time and the field points to the newest one. A dialog shown
     * earlier and still open is no longer reachable through `dialog`.
     */
    public void showLoading() {
        dialog=new ZLoadingDialog(this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                .setLoadingColor(Color.BLACK)//颜色
                .setHintText("Loading...")
                .setCanceledOnTouchOutside(false)
                .show();
    }
    public void showLoading(String msg) {
        dialog=new ZLoadingDialog(this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                .setLoadingColor(Color.BLACK)//颜色
                .setHintText(msg)
                .setCanceledOnTouchOutside(false)
                .show();
    }
    /**
     * The null check covers a call made before any `showLoading`.
     */
    public void hideLoading() {
        if(dialog != null)
            dialog.dismiss();
    }
    /**
     * Views without a PayMethod tag are ignored. WeChat and Alipay use the cached QR value if
     * there is one, and otherwise request it. "alibarpay" only shows a toast. Cash prints the
     * receipt directly and does not open the result screen. Any other value does nothing.
     */
    @Override
    public void onClick(View v) {
        Object obj = v.getTag();
        if (obj != null && obj instanceof PayMethod) {
            PayMethod payMethod = (PayMethod) obj;
            switch (payMethod.getValue()){
                case "wechat":
                    toastShow("微信扫码");
                    if(wx_code_url == null) {
                        doWxPay(payMethod);
                        break;
                    } else {
                        showQrcode(wx_code_url, payMethod.getName(), payMethod.getValue());
                        break;
                    }
                case "alipay":
                    toastShow("支付宝扫码");
                    if(ali_code_url == null) {
                        doAliPay(payMethod);
                    } else {
                        showQrcode(ali_code_url, payMethod.getName(), payMethod.getValue());
                    }
                    break;
                case "alibarpay":
                    toastShow("银联刷卡");
                    break;
                case "cash":
                    // The printer object and its driver service are set up only once, on the first
                    // cash tap.
                    if(this.printerObj == null) {
                        this.printerObj = new PrinterObj(this);
                        this.printerObj.getFTDriverService();
                    }
                    String printOrder = receiptOutput(this.orders, this.orderDetailList, orderDetailAttributeList, payMethod.getName());
                    this.printerObj.printTick(printOrder);
                    break;
            }
        }
    }

    /**
     * Needs an uploaded order (`orderId` set) and the `orders` keycode. For this endpoint, a
     * "status" of 0 carries an error "message". Otherwise the "qrcode" string is cached in
     * `ali_code_url` and passed to the result screen.
     */
    public void doAliPay(PayMethod method) {
        if (orderId == null || orderId.isEmpty()) {
            showMsgDialog(getString(R.string.pay_error), getString(R.string.order_error));
            return;
        }
        showLoading();
        Retrofit retrofit =new Retrofit.Builder()
                .baseUrl(domain)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        String order_id = orderId;
        String keycode = orders.getKeycode();
        String strMethod = method.getValue();
        // Uses the same endpoint as WeChat; the method value ("alipay" here) tells the server
        // which channel to use. The "pay" action and `domain` are sent as well.
        Call<String> resultCall = service.getWxQrcode(keycode,strMethod,order_id,"pay", domain);
        resultCall.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                System.out.println(response);
                String resultStr = response.body();
                if (resultStr == null) {
                    showMsgDialog(getString(R.string.pay_error), String.valueOf(response.code()));
                    return;
                }
                Log.i("test", response.body());
                try {
                    JSONObject resultObj = new JSONObject(resultStr);
                    int ret = resultObj.getInt("status");

                    if (ret == 0) {
                        String msg = resultObj.getString("message");
                        showMsgDialog(getString(R.string.pay_error), msg);
                    } else {
                        ali_code_url = resultObj.getString("qrcode");
                        showQrcode(ali_code_url, method.getName(), strMethod);
                    }
                } catch (JSONException e) {
                    Log.i("info", "支付解析数据异常");
                    showMsgDialog(getString(R.string.json_error), e.getMessage());
                } finally {
                    // Hides the spinner after every parsed response. A failed request has no
                    // finally block, but `showMsgDialog` hides the spinner as well.
                    hideLoading();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showMsgDialog(getString(R.string.json_error),"支付宝获取数据失败，请重试！"+t.toString());
            }
        });
    }

    /**
     * Day-month-year with two-digit day and month and a four-digit year, using the device's
     * default locale.
     */
    public String getCurrentDate() {
        Date date = new Date();
        return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(date);
    }

    /**
     * Twenty-four-hour time with seconds, used in the receipt header.
     */
    public String getCurrentTime() {
        Date date = new Date();
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date);
    }

    /**
     * Builds a plain-text receipt laid out with tabs and 32-dash separators. Each item line shows
     * the product name cut or padded to exactly 10 characters, then quantity and unit price. Under
     * it come the item's attribute options, an optional discount line and the line total. Totals
     * and the payment name come from the arguments; attribute and option names are loaded from the
     * database by id.
     */
    private String receiptOutput(Orders orders, ArrayList<OrderDetail> orderDetailList, ArrayList<OrderDetailAttribute> orderDetailAttributeList, String payName) {
        StringBuilder output = new StringBuilder();
        output.append(getString(R.string.welcome_to) + " Demo Shop\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_date) + "\t\t     " +  getCurrentDate() + "\n");
        output.append(getString(R.string.receipt_time) + "\t\t     " +  getCurrentTime() + "\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_num) + "\t   1234567890\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_item) + "\t\t" + getString(R.string.quantity) + "\t" + getString(R.string.price) + "\n");
        if (orderDetailList != null) {
            for (int i = 0; i < orderDetailList.size(); i ++) {
                String slashedName = orderDetailList.get(i).getProduct().getName();
                if(orderDetailList.get(i).getProduct().getName().length() > 10) {
                    slashedName = orderDetailList.get(i).getProduct().getName().substring(0, 10);
                }
                // Pads short names with spaces on the right to 10 characters. A longer name such
                // as "Chicken Rice Large" was already cut to "Chicken Ri".
                String name = String.format("%-10s", slashedName);
                output.append(name+ "\t");
                output.append(orderDetailList.get(i).getQuantity() + "\t");
                output.append(orderDetailList.get(i).getUnitPrice() + "\n");
                // -1 marks that no attribute has been printed yet for this item. An attribute's
                // name is printed once for each run of links with the same attributeId. For
                // example, links (3,12), (3,13), (7,20) print: name of 3, option 12, option 13,
                // name of 7, option 20.
                long tmpAttrId = -1;
                for (int y = 0; y < orderDetailAttributeList.size(); y++) {
                    // Links are matched to the item through orderDetailId, which `mapOrderDetail`
                    // and `mapOrderDetailAttribute` both set to the cart index.
                    if (orderDetailList.get(i).getOrderDetailId() == orderDetailAttributeList.get(y).getOrderDetailId()) {
                        if (tmpAttrId != orderDetailAttributeList.get(y).getAttributeId()) {
                            tmpAttrId = orderDetailAttributeList.get(y).getAttributeId();
                            Attribute attribute = Attribute.findById(Attribute.class, tmpAttrId);
                            output.append(attribute.getName() + "\n");
                        }
                        AttributeOption attributeDetail = AttributeOption.findById(AttributeOption.class, orderDetailAttributeList.get(y).getAttributeOptionId());
                        output.append(attributeDetail.getName() + "\t\t");
                        output.append(attributeDetail.getPrice() + "\n");
                    }
                }
                // The discount line appears only when the rate is positive.
                if (orderDetailList.get(i).getDiscountRate() > 0.0) {
                    output.append("Discount " + orderDetailList.get(i).getDiscountRate() + "\n");
                }
                output.append("\t\t\t" + orderDetailList.get(i).getTotalPrice() + "\n\n");
            }
        }
        output.append("--------------------------------\n");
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
     * Decodes the QR payload from URL form. If decoding fails, the raw string is kept. The receipt
     * is built here and passed along as text, so `ResultPayActivity` gets everything it needs to
     * show the code and print through its extras.
     */
    public void showQrcode(String qrcode, String payName, String payMethod) {
        try {
            qrcode = URLDecoder.decode(qrcode, "UTF-8");
        } catch (Exception ignored) {
        }
        String printOrder = receiptOutput(this.orders, this.orderDetailList, this.orderDetailAttributeList, payName);
        Intent intent = new Intent();
        intent.putExtra("qrcode", qrcode );
        intent.putExtra("payName", payName );
        intent.putExtra("payMethod", payMethod );
        intent.putExtra("keycode", orders.getKeycode());
        intent.putExtra("total", String.valueOf(orders.getGrandTotal()));
        intent.putExtra("orderId", orderId);
        intent.putExtra("domain", domain);
        intent.putExtra("printOrder", printOrder);
        intent.setClass(this, ResultPayActivity.class);
        startActivity(intent);
    }

    /**
     * Reads a different response shape from `doAliPay`. "ret" equal to 1 is an error whose "msg"
     * is a string. Otherwise "msg" is an object, and both "result_code" and "return_code" must
     * equal "SUCCESS" before "code_url" is cached and shown.
     */
    public void doWxPay(PayMethod method) {
        if (orderId == null || orderId.isEmpty()) {
            showMsgDialog(getString(R.string.pay_error), getString(R.string.order_error));
            return;
        }
        showLoading();
        Retrofit retrofit =new Retrofit.Builder()
                .baseUrl(domain)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        String order_id = orderId;
        String keycode = orders.getKeycode();
        String strMethod = method.getValue();
        Call<String> resultCall = service.getWxQrcode(keycode,strMethod,order_id,"pay", domain);
        resultCall.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                System.out.println(response);
                String resultStr = response.body();
                if (resultStr == null) {
                    showMsgDialog(getString(R.string.pay_error), String.valueOf(response.code()));
                    return;
                }
                Log.e("test", response.body());
                try {
                    JSONObject resultObj = new JSONObject(resultStr);


                    // `getInt` throws JSONException when "ret" is missing or not a number, which
                    // shows the JSON-error dialog.
                    if (resultObj.getInt("ret") == 1) {
                        String msg  = resultObj.getString("msg");
                        showMsgDialog(getString(R.string.pay_error), msg);
                    } else {
                        JSONObject msgObj = resultObj.getJSONObject("msg");
                        if (msgObj.getString("result_code").equals("SUCCESS") && msgObj.getString("return_code").equals("SUCCESS")) {
                            wx_code_url = msgObj.getString("code_url");
                            showQrcode(wx_code_url, method.getName(), strMethod);
                        } else {
                            showMsgDialog(getString(R.string.pay_error), "pay fail!");
                        }
                    }
                } catch (JSONException e) {
                    Log.i("info", "支付解析数据异常");
                    showMsgDialog(getString(R.string.json_error), e.getMessage());
                } finally {
                    // Dismisses the field directly, which is the dialog shown at the start of this
                    // method unless another `showLoading` call has replaced it since.
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // On a network failure the dialog shows only the Throwable's message, which may be
                // null.
                showMsgDialog(getString(R.string.json_error),t.getMessage());
            }
        });
    }


}
