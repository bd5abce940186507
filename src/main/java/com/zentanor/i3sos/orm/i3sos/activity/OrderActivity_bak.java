/*
 * Takes an order passed in the launching Intent, turns its JSON into order detail and attribute
 * lists (saving attribute rows through Sugar ORM) and shows them with the totals. Confirming
 * uploads the order with Retrofit, and a returned order id opens a PayDialog. The chosen method
 * either fetches a QR code to display or starts a thread that reads a scanned payment code. For QR
 * payments a Handler task polls the payment status once a second, and on success a receipt goes to
 * the USB printer before another app is launched and this one finishes. State passes between the
 * steps through shared fields: mapOrder sets domain and orders, the upload sets orderId, and the
 * startup requests in initData fill payMethodArrayList and printerArrayList.
 */
package com.zentanor.i3sos.orm.i3sos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.zentanor.i3sos.R;
import com.zentanor.i3sos.orm.i3sos.adapter.ListViewReceiptAdapter;
import com.zentanor.i3sos.orm.i3sos.mycustom.CommomDialog;
import com.zentanor.i3sos.orm.i3sos.mycustom.PayDialog;
import com.zentanor.i3sos.orm.i3sos.net.HttpPaymentResponse;
import com.zentanor.i3sos.orm.i3sos.net.HttpUploadOrder;
import com.zentanor.i3sos.orm.i3sos.orm.Attribute;
import com.zentanor.i3sos.orm.i3sos.orm.AttributeOption;
import com.zentanor.i3sos.orm.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.i3sos.orm.OrderDetailAttribute;
import com.zentanor.i3sos.orm.i3sos.orm.OrderList;
import com.zentanor.i3sos.orm.i3sos.orm.Orders;
import com.zentanor.i3sos.orm.i3sos.orm.Product;
import com.zentanor.i3sos.orm.i3sos.payment.PO.PayMethod;
import com.zentanor.i3sos.orm.i3sos.payment.PO.Printer;
import com.zentanor.i3sos.orm.i3sos.payment.service.ApiService;
import com.zentanor.i3sos.orm.i3sos.payment.utils.SharedPreferencesUtil;
import com.zentanor.i3sos.orm.i3sos.payment.utils.StringUtils;
import com.zentanor.i3sos.orm.i3sos.payment.utils.ZXingUtils;
import com.zentanor.i3sos.orm.i3sos.scan.Vbar;
import com.zentanor.i3sos.orm.i3sos.util.Constant;
import com.zentanor.i3sos.orm.i3sos.util.NonScrollListView;
import com.zentanor.i3sos.orm.i3sos.util.Utils;
import com.orm.SugarContext;
import com.orm.SugarDb;
import com.printsdk.cmd.PrintCmd;
import com.printsdk.usbsdk.UsbDriver;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import me.leefeng.promptlibrary.PromptDialog;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class OrderActivity_bak extends Activity {
    private Context     context;
    private int         status = 0;
    private String      i3dClientCode;
    private String      i3dTags;

    private Orders                  orders;
    private OrderDetail             orderDetail;
    private OrderDetailAttribute    orderDetailAttribute;
    private Product                 product;
    private Attribute               attribute;
    private AttributeOption         attributeOption;
    private String                  description;

    /**
     * Working lists rebuilt for each order by reset followed by mapOrderDetail and
     * mapOrderDetailAttribute. The receipt adapter and receiptOutput read them in place, so they
     * must be refilled before a new adapter is built.
     */
    private ArrayList<Orders>                 orderList = new ArrayList<>();
    private ArrayList<OrderDetail>            orderDetailList = new ArrayList<>();
    private ArrayList<OrderDetailAttribute>   orderDetailAttributeList = new ArrayList<>();
    private ArrayList<Product>                productList = new ArrayList<>();
    private ArrayList<Attribute>              attributeList = new ArrayList<>();
    private ArrayList<AttributeOption>        attributeOptionList = new ArrayList<>();
    private NonScrollListView lvOrderList;
    private ListViewReceiptAdapter listViewReceiptAdapter;
    private Gson                gson;
    private JsonElement         jsonElement;
    private int                 i3dContentId;
    private String              i3dKeycode;
    private String              i3dIntegrationCode;
    private String              tempOrderJson;
    private RequestQueue        mQueue;
    /**
     * Base URL for every Retrofit and HTTP call in this activity. mapOrder overwrites it with the
     * Intent's "domain" extra, so this default applies only when no client code was passed.
     */
    private String              domain      = "http://cms.example/api/";

    /**
     * These fields are read by flushOrderList; onCreate fills same-named local variables instead.
     */
    TextView tvOrderSubTotal          = null;
    TextView tvOrderServiceTaxLabel   = null;
    TextView tvOrderServiceTax        = null;
    TextView tvOrderRounding          = null;
    TextView tvOrderTotal             = null;


    private TextView    tvJSON;         //json

    /**
     * Member id and flag sent with an order upload; showDailog replaces flagNum with the value
     * from getFlagNum before uploading.
     */
    String  memberID            = "0000";
    String  flagNum             = null;
    String  orderId             = "";
    byte[]  bytes               = null;

    // region  ============================Custom attribute=============================
    private int Rotate      = 0;
    private int Align       = 0;
    private int Hriseat     = 2;
    private int Underline   = 0;
    private String Linespace = "10";

    /**
     * Language selection set by getPrintTypeByLanguage: 0 when Utils.isZh reports Chinese, 1
     * otherwise. m_strPrintData is later replaced by the generated receipt text in printTick.
     */
    public int      m_intLanguage   = 0;
    public String   m_strPrintData  = "";
    public String   m_strLanguage1  = Constant.m_strUS1;
    public String   m_strLanguage2  = Constant.m_strUS2;
    public String   m_strLanguage3  = Constant.m_strUS3;
    public String   m_strLanguage4  = Constant.m_strUS4;
    // endregion

    // region ===========================USB print parameter defined============================
    UsbDriver   mSerial;
    /**
     * Baud rate passed to every openUsbDevice call, including the reopen when a USB device is
     * attached.
     */
    final int SERIAL_BAUDRATE = 115200;
    // endregion

    AlertDialog        scandialog;      //扫描框
    // region ===========================Usb scan code parameter defined============================
    Vbar    b          = new Vbar();

    /**
     * True while the scanner opened by initScanDevice is usable. onStart and doScanCodeForAlipay
     * open it only when this is false, and onStop clears it after closing the device, so each
     * return to the foreground reopens the scanner.
     */
    boolean scanState  = false;
    PayDialog payDialog                 = null;
    ArrayList<PayMethod> payMethodArrayList = new ArrayList<>( );
    /**
     * QR code URLs cached per method after the first successful request. A later pick of the same
     * method in the pay dialog reuses the cached URL through isLoadQrcode instead of asking the
     * server again.
     */
    private String wx_code_url          = null;
    private String ali_code_url         = null;
    Thread scanThread                   = null;             //扫码线程

    // endregion

    // region ===========================Schedule Task parameter defined============================
    JSONObject orderStatusParams        = new JSONObject();
    JSONObject jsonObjectPaymentResponse= new JSONObject();
    String paymentResponseMessage            = "";
    /**
     * Last status parsed from a poll reply. "-1" means no reply has been parsed yet, "1" means the
     * server answered and "0" carries an error message in paymentMessage.
     */
    private String paymentStatus        = "-1";
    private String paymentMessage       = "Payment failed, please try again.";
    Handler mHandler                    = new Handler();

    /**
     * Delay in milliseconds between status polls, so the loop asks about once a second.
     */
    private static final int INTERVAL = 1000;
    /**
     * Incremented by changePayment. Each poll records the value it started with and drops its
     * reply if the value has changed since, so a reply that arrives after a method switch or
     * onDestroy cannot restart or end the new loop.
     */
    private int pollGeneration = 0;

    /**
     * Loading dialog most recently created by showLoading. Several callbacks dismiss it directly,
     * and hideLoading checks it for null first.
     */
    ZLoadingDialog dialog;


    public OrderActivity_bak() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
        context = this;
        // Sugar ORM must be initialised before the order and attribute entities are deleted or
        // saved below.
        SugarContext.init(context);
        SugarDb sugarDb = new SugarDb(context);
        SQLiteDatabase db = sugarDb.getDB();
        db.close();

        sharedPreferencesUtil = new SharedPreferencesUtil(context, "flagNum");

        mQueue = Volley.newRequestQueue(context);

        try {
            Intent  intent = getIntent();
            String tempOrderJson = intent.getStringExtra("tempOrderJson");
            i3dClientCode = intent.getStringExtra("clientCode");

            Button btnPayment = (Button) findViewById(R.id.btnPayment);
            btnPayment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PayMethod payMethod = new PayMethod();
                    doScanCodeForAlipay(payMethod);
                }
            });

            // Old rows and lists are cleared before mapping because mapOrderDetail and
            // mapOrderDetailAttribute append to the lists and save rows.
            if(i3dClientCode != null) {
                deleteDatabase();
                reset();

                mapOrder(intent);
                mapOrderDetail(tempOrderJson);
                mapOrderDetailAttribute(tempOrderJson);

                listViewReceiptAdapter = new ListViewReceiptAdapter(this,
                        orderDetailList, orderDetailAttributeList, attributeList, attributeOptionList);

                lvOrderList = (NonScrollListView) findViewById(R.id.lvOrderItem);
                // Caps the list height at 800 so the totals and buttons below stay on screen.
                lvOrderList.mMaxHeight = 800;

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
                tvOrderRounding.setText(orders.getRounding());
                tvOrderTotal.setText(String.valueOf(orders.getGrandTotal()));

                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Uploads the order with fixed member and flag values; the pay dialog
                        // opens from the upload's callback, not here.
                        getOrderInfo2("111",  "222");
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Leaves the order by launching another installed app's launch intent and
                        // finishing this activity; exitSystem does the same.
                        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.lorrirex.fmt");
                        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        OrderActivity_bak.this.startActivity(LaunchIntent);
                        OrderActivity_bak.this.finish();
                    }
                });
            }
        } catch ( Exception e ) {
            Log.e("Error fetching intent", e.toString() );
        }

        initData();
    }

    /**
     * Starts the payment method and printer config requests, which are asynchronous and fill their
     * lists later, then sets up the USB printer at once.
     */
    public void initData( )  {
        Log.i( "init", "init create ......................................");
        getPaymentMethod( );                   //获取当前支付方式
        getPrinterConfig( );                   //获取打印配置
        initPrintDevice( );
    }

    /**
     * Opens the scanner through Vbar and stores the outcome in scanState. On failure it shows a
     * blocking dialog and a toast, and scanState stays false so the next onStart or scan attempt
     * tries again.
     */
    public void initScanDevice( ) {
        // 打开扫描读线程
        scanState = b.vbarOpen( );

        if( scanState ) {
            Log.i( "scan", "开起扫描读起线程！" );
            toastShow( getString(R.string.scan_success) );
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("设备连接状态");
            builder.setMessage("连接失败");
            builder.setPositiveButton("确认", null);
            builder.show();
            toastShow( getString(R.string.scan_error) );

            Log.v("#####################", "open fail");
        }
    }

    /**
     * Builds the plain text receipt for the thermal printer. Product names are cut to 10
     * characters and left-padded with %-10s, so "Chicken Rice Set" prints as "Chicken Ri". For
     * each detail, every attribute row with the same orderDetailId is printed. The attribute name
     * is written only when the attribute id changes from the previous matching row, so options 10
     * and 11 of attribute 3 appear under one header. Names and prices come from the database by
     * id, which relies on mapOrderDetailAttribute having saved those rows.
     */
    private String receiptOutput(Orders orders, ArrayList<OrderDetail> orderDetailList, ArrayList<OrderDetailAttribute> orderDetailAttributeList) {
        StringBuilder   output          = new StringBuilder();

        output.append(getString(R.string.welcome_to) + " Demo Shop" + "\n");
        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.receipt_date) + "\t\t" + "     " + getCurrentDate() + "\n");
        output.append(getString(R.string.receipt_time) + "\t\t" + "     " +  getCurrentTime() + "\n");
        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.receipt_num) + "\t" + "   1234567890" + "\n");
        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.receipt_item) + "\t\t" + getString(R.string.quantity) + "\t" + getString(R.string.price) + "\n");

        if(orderDetailList != null) {
            for(int i = 0; i < orderDetailList.size(); i++) {
                String  slashedName = orderDetailList.get(i).getProduct().getName();
                if(orderDetailList.get(i).getProduct().getName().length() > 10 ) {
                    slashedName = orderDetailList.get(i).getProduct().getName().substring(0,10);
                }
                String name = String.format("%-10s", slashedName);
                output.append(name + "\t");
                output.append(orderDetailList.get(i).getQuantity() + "\t");
                output.append(orderDetailList.get(i).getUnitPrice() + "\n");

                long tmpAttrId = -1;
                for(int y = 0; y < orderDetailAttributeList.size(); y++) {
                    if(orderDetailList.get(i).getOrderDetailId() == orderDetailAttributeList.get(y).getOrderDetailId()) {
                        if(tmpAttrId != orderDetailAttributeList.get(y).getAttributeId()) {
                            tmpAttrId = orderDetailAttributeList.get(y).getAttributeId();
                            Attribute attribute = Attribute.findById(Attribute.class, tmpAttrId);
                            output.append(attribute.getName() + "\n");
                        }
                        AttributeOption attributeDetail = AttributeOption.findById(AttributeOption.class, orderDetailAttributeList.get(y).getAttributeOptionId());
                        output.append(attributeDetail.getName() + "\t\t");
                        output.append(attributeDetail.getPrice() + "\n");
                    }
                }

                // A discount line appears only for a positive rate; the item total follows on its
                // own line either way.
                if( orderDetailList.get(i).getDiscountRate() > 0 ) {
                    output.append("Discount " + orderDetailList.get(i).getDiscountRate() + "\n");
                }
                output.append("\t\t\t" + orderDetailList.get(i).getTotalPrice() + "\n\n");
            }
        }

        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.receipt_subtotal)  + "\t\t" + orders.getSubTotal() + "\n");
        output.append(getString(R.string.receipt_service_tax)  + "\t" + orders.getTotalTax() + "\n");
        output.append(getString(R.string.receipt_rounding)  + "\t\t" + orders.getRounding() + "\n");
        output.append(getString(R.string.receipt_total) + "\t\t\t" + orders.getGrandTotal() + "\n");
        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.thank_you) + "\n");

        return output.toString();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i( "init", "onStart again!~~~~~~~~~~~~~~~~~~~" );

        // Runs on every start, so a scanner closed in onStop is reopened when the activity
        // returns.
        if( ! scanState ) {
            showLoading( );
            initScanDevice( );

            hideLoading( );
        }
    }

    /**
     *
     * 初始化支付通道
     */
    public void initPayDialog( ArrayList<PayMethod> payMethodArrayList  ) {
        // With no payment methods there is nothing to show, so it reports the error and requests
        // the list again. The caller has to trigger the dialog again once the list has arrived.
        if(payMethodArrayList == null || payMethodArrayList.size() == 0) {
            String msg = "无支付通道,请重试！";
            showMsgDialog(getString(R.string.pay_error), msg);
            getPaymentMethod();                     //再次请求支付通道

            return;
        }

        payDialog = new PayDialog(this, payMethodArrayList, R.style.dialog, new PayDialog.OnItemClickListener() {
            @Override
            public void onClick(PayDialog dialog, PayMethod payMethod) {
                // Hides the previous QR code whenever an item is picked, so a code for another
                // method is not left on screen.
                dialog.imgQrCode.setVisibility(View.INVISIBLE);

                // A null method stops the current status poll through changePayment.
                if( payMethod == null ) {
                    changePayment();
                } else {
                    switch (payMethod.getValue()) {
                        case "wechat":
                            toastShow("微信扫码");

                            // The first pick of "wechat" requests a QR code from the server; later
                            // picks redraw the cached URL and restart polling.
                            if( wx_code_url == null )
                                doWxPay( payMethod, dialog );
                            else
                                isLoadQrcode( wx_code_url, orders.getKeycode(),payMethod.getValue() );

                            //wechat支付
                            break;
                        case "alipay":
                            toastShow("支付宝扫码");
                            if( ali_code_url == null ) {
                                doAliPay(payMethod);
                            } else {
                                isLoadQrcode( ali_code_url, orders.getKeycode(),payMethod.getValue() );
                            }
                            break;
                        case "alibarpay":
                            toastShow("支付宝刷卡");
                            // Bar-code payment does not poll; callScanCodeForAlipay handles the
                            // result once a code is read.
                            doScanCodeForAlipay(payMethod);
                            //刷卡支付
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        payDialog.show();
    }

    /**
     *  处理支付宝刷卡
     */
    public void doScanCodeForAlipay(PayMethod payMethod) {
        // Opens the scanner if needed, then starts the reading thread before showing the prompt.
        // The prompt only appears if the scanner is open, and its cancel button interrupts the
        // thread so the read loop ends.
        if( ! scanState ) {
            showLoading( );
            initScanDevice( );

            hideLoading( );
        }

        scanThread( payMethod.getValue( ) );

        if( scanState ) {
            AlertDialog.Builder b = new AlertDialog.Builder( this );
            b.setTitle( "操作提示" );
            b.setMessage( "请出示您的支付二维码！" );
            b.setPositiveButton( "取消交易", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    scanThread.interrupt();
                    dialog.dismiss();
                }
            });

            b.setCancelable(false);
            scandialog = b.create( );
            scandialog.show();
        }
    }

    /**
     * 两秒后退出应用
     */
    public void scheduleTask() {
        // The TimerTask runs exitSystem on the Timer's own thread 2000 ms after scheduling.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                exitSystem();
            }
        };

        new Timer().schedule(task, 2000);
    }

    /**
     * call payment process
     */
    public void callScanCodeForAlipay(String code, final String method) {
        // Sends a scanned payment code to the server with the stored order id and the order
        // keycode. A reply whose "ret" is 0 is shown as a payment error. Any other value prints
        // the receipt, shows a success prompt and schedules the exit. The finally block dismisses
        // the loading dialog whatever the outcome, including a JSON parse error.
        showLoading(getString(R.string.paying));

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl( domain )
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        ApiService service = retrofit.create( ApiService.class);

        final String order_id   = orderId;
        final String keycode    = orders.getKeycode( );
        String strMethod        = method;

        Call<String> resultCall = service.getScanPay( keycode, strMethod, order_id, "pay", domain, code);
        resultCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String resultStr = response.body();
                // A null body here means the HTTP response had no usable body; the response
                // message is shown instead.
                if (resultStr == null) {
                    showMsgDialog(getString(R.string.pay_error), response.message());
                    return;
                }
                System.out.println("test::::" + resultStr);
                Log.e("test", response.body());

                try{
                    JSONObject resultObj = new JSONObject(resultStr);

                    int ret = resultObj.getInt("ret");
                    if (ret == 0) {                         //支付失败
                        String msg = resultObj.getString("msg");

                        showMsgDialog(getString(R.string.pay_error), msg);

                        dialog.dismiss();
                    } else {                                // 成功
                        printTick();

                        PromptDialog promptDialog = new PromptDialog(OrderActivity_bak.this);
                        promptDialog.showSuccess(getString(R.string.pay_success));

                        scheduleTask();
                    }
                } catch (JSONException e) {
                    //json 异常
                    Log.i("info", "支付解析数据异常");

                    showMsgDialog(getString(R.string.json_error), e.getMessage( ));
                } finally {
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                dialog.dismiss();
                t.printStackTrace();
                Log.i("test", t.getMessage());
            }
        });
    }

    /**
     * Only one reader runs at a time: any earlier thread is interrupted before a new one starts.
     * The loop polls Vbar every millisecond and hands each non-null result to the UI thread.
     * Non-numeric codes only raise a toast and keep the loop going. A numeric code starts the
     * payment, closes the scan prompt and clears exit, which ends the loop on its next check. An
     * interrupt during the sleep also ends the loop.
     */
    public void scanThread(final String strMethod ) {
        if( scanThread != null ) {
            scanThread.interrupt();
        }
        scanThread = new Thread() {
            public volatile boolean		exit = true;

            @Override
            public void run() {
                super.run();

                while( exit ) {
                    final String str = b.getResultsingle();

                    if (str != null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Log.i( "scan", str );

                                if ( ! Utils.isNumeric( str ) ) {
                                    toastShow( getString(R.string.barcode_error) );
                                } else {
                                    callScanCodeForAlipay( str, strMethod );
                                    scandialog.dismiss( );

                                    exit = false;
                                }
                            }
                        });
                    }

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        exit = false;
                    }
                }
            }
        };

        scanThread.start( );
    }



    /**
     * 提交订单，成功后显示支付方式
     */
    public String getOrderInfo2( String memberID, String flagNum ) {
        showLoading( );

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl( domain )
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        ApiService service = retrofit.create ( ApiService.class );

        ArrayList<Object> orderInfo = new ArrayList<>();
        orderInfo.add(orders);
        orderInfo.add(orderDetailList);
        orderInfo.add(orderDetailAttributeList);

        Gson gson = new Gson();
        String json = gson.toJson( orderInfo );

        final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
        final RequestBody bodyOrder = RequestBody.create(MEDIA_TYPE_JSON, json);

        Call<String> resultCall = service.getOrderInfo(memberID, flagNum, bodyOrder);
        resultCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                System.out.println(response);

                String resultStr = response.body();
                JSONObject jsonObjectUploadOrder = new JSONObject();
                try {
                    jsonObjectUploadOrder = new JSONObject(resultStr);

                    if(jsonObjectUploadOrder.getString("order_id") != null && !jsonObjectUploadOrder.getString("order_id").equals("0")){
                        orderId = jsonObjectUploadOrder.getString("order_id");

                        initPayDialog( payMethodArrayList ); //show pay type
                    }

                } catch (JSONException e){
                    showMsgDialog("错误", getString(R.string.order_error));
                } catch (Exception e) {
                    showMsgDialog("下单失败", getString(R.string.order_error));
                } finally {
                    hideLoading( );
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showMsgDialog(t.toString( ), "下单失败，请重试！");
                hideLoading( );
            }
        });

        return orderId;
    }

    /**
     * Requests a QR code for the chosen method. On a "ret" other than 0 it caches the URL in
     * ali_code_url, draws it into the pay dialog and starts the status poll with this keycode and
     * method.
     */
    public void doAliPay(PayMethod method) {
        showLoading( );

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl( domain )
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        ApiService service = retrofit.create( ApiService.class);

        final String order_id   = orderId;
        final String keycode    = orders.getKeycode( );
        final String strMethod        = method.getValue( );

        Call<String> resultCall = service.getWxQrcode( keycode, strMethod, order_id, "pay", domain);
        resultCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                System.out.println(response);

                String resultStr = response.body();
                if (resultStr == null) {
                    showMsgDialog(getString(R.string.pay_error), response.message());
                    return;
                }

                Log.i("test", response.body());

                try{
                    JSONObject resultObj = new JSONObject(resultStr);

                    int ret = resultObj.getInt("ret");
                    if (ret == 0) {
                        String msg = resultObj.getString("msg");

                        showMsgDialog(getString(R.string.pay_error), msg);
                    } else {
                        ali_code_url = resultObj.getString("qrcode");

                        showQrcode( ali_code_url, payDialog.imgQrCode );
                        startRepeatingTask( keycode, strMethod );          //start repet
                    }
                } catch (JSONException e) {
                    //json 异常
                    Log.i("info", "支付解析数据异常");
                    showMsgDialog(getString(R.string.json_error), e.getMessage( ));
                } finally {
                    hideLoading( );
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showMsgDialog(getString(R.string.json_error), "支付宝获取数据失败，请重试！" + t.toString( ) );
            }
        });

    }

    /**
     * Used when a QR URL is already cached: it stops any running poll, redraws the code and starts
     * a fresh poll.
     */
    public void isLoadQrcode( String code_url, String keycode, String strMethod) {
        changePayment( );
        showQrcode( code_url, payDialog.imgQrCode );
        startRepeatingTask(keycode, strMethod);          //start repet
    }

    /**
     * Same request as doAliPay, but here "ret" equal to 1 is the error case. Otherwise "msg" must
     * be an object whose result_code and return_code are both "SUCCESS" before its code_url is
     * cached, shown and polled. Other values show "pay fail!".
     */
    public void doWxPay(PayMethod method, final PayDialog payDialog ) {
        showLoading( );

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl( domain )
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        ApiService service = retrofit.create( ApiService.class);

        final String order_id   = orderId;
        final String keycode    = orders.getKeycode( );
        final String strMethod        = method.getValue( );

        Call<String> resultCall = service.getWxQrcode( keycode, strMethod, order_id, "pay", domain );
        resultCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                System.out.println(response);

                String resultStr = response.body();
                if (resultStr == null) {
                    showMsgDialog(getString(R.string.pay_error), response.message());
                    return;
                }

                Log.e("test", response.body());

                try{
                    JSONObject resultObj = new JSONObject(resultStr);

                    int ret = resultObj.getInt("ret");
                    if (ret == 1) {
                        String msg = resultObj.getString("msg");

                        showMsgDialog(getString(R.string.pay_error), msg);
                    } else {
                        JSONObject msgObj = resultObj.getJSONObject("msg");

                        if( msgObj.getString("result_code").equals("SUCCESS") &&
                                msgObj.getString("return_code").equals("SUCCESS")) {
                            wx_code_url = msgObj.getString("code_url");

                            showQrcode( wx_code_url, payDialog.imgQrCode );
                            startRepeatingTask( keycode,  strMethod );          //start repet

                        } else {
                            showMsgDialog( getString(R.string.pay_error), "pay fail!" );
                        }
                    }
                } catch (JSONException e) {
                    //json 异常
                    Log.i("info", "支付解析数据异常");
                    showMsgDialog(getString(R.string.json_error), e.getMessage( ));
                } finally {
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showMsgDialog(getString(R.string.json_error), t.getMessage( ));
            }
        });
    }

    /**
     * Stop repeat timer
     */
    void changePayment() {
        pollGeneration++;
        mHandler.removeCallbacks(mHandlerTask);
    }

    /**
     * Called after a confirmed payment. It shows a non-cancellable success dialog whose OK prints
     * the receipt, but only if some configured printer has type "USB" (case ignored), and then
     * leaves the app. The break keeps printing to one copy even if several USB printers are
     * listed. Removing callbacks cancels the poll that mHandlerTask had already scheduled before
     * it checked the status.
     */
    void stopRepeatingTask() {
        AlertDialog.Builder b = new AlertDialog.Builder( this );
        b.setTitle( getString(R.string.payment_success) );
        b.setMessage( R.string.payment_success_detail );
        b.setPositiveButton( getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for( Printer printer : printerArrayList) {
                    if( printer.getType().equalsIgnoreCase("USB") ) {
                        printTick();
                        break;
                    }
                }

                dialog.dismiss();
                exitSystem( );
            }
        });
        b.setCancelable(false);
        b.create( ).show( );

        mHandler.removeCallbacks(mHandlerTask);
    }

    /**
     * One poll round. It builds the query from orderStatusParams and starts HttpPaymentResponse,
     * then waits for its result on a separate thread so the main thread is not blocked. The answer
     * is posted back through mHandler, so the checks and dialogs below run on the main thread.
     */
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            // Captured before the request so the posted callback can tell whether changePayment
            // was called while it waited.
            final int generation = pollGeneration;
            try {
                String strParams = "keycode=" + orderStatusParams.getString("keycode") +
                        "&method=" + orderStatusParams.getString("method") +
                        "&action=" + orderStatusParams.getString("action") +
                        "&order_id=" + orderStatusParams.getString("order_id");

                final HttpPaymentResponse paymentResponse = new HttpPaymentResponse(strParams, domain);

                paymentResponse.execute();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            paymentResponseMessage = paymentResponse.get();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (generation != pollGeneration) {
                                    return;
                                }
                                try{
                                    // A null reply returns before the next poll is scheduled, so
                                    // the loop stops here until startRepeatingTask is called
                                    // again.
                                    if(paymentResponseMessage == null){
                                        return;
                                    }
                                    System.out.println("Inside try " + paymentResponseMessage);

                                    // If parsing fails, paymentStatus keeps its previous value and
                                    // the loop carries on with it.
                                    jsonObjectPaymentResponse = new JSONObject(paymentResponseMessage);

                                    paymentStatus = jsonObjectPaymentResponse.getString("status");
                                    if(paymentStatus.equals("0")){
                                        paymentMessage = jsonObjectPaymentResponse.getString("message");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The next round is scheduled before the status is checked. A
                                // success or error below therefore has to remove this pending
                                // callback, which stopRepeatingTask and the error branch do.
                                mHandler.postDelayed(mHandlerTask, INTERVAL);

                                //Stop the repeat loop and display message when payment is successful or shows error
                                System.out.println("Looping and waiting for payment : status = " + paymentStatus);
                                // Status "1" only means the server answered; polling stops only
                                // when the nested payment.payment_status is also "1". Any other
                                // payment_status, such as a pending payment, keeps the loop going.
                                if(paymentStatus.equals("1")) {
                                    try {
                                        if(jsonObjectPaymentResponse.getJSONObject("payment").getString("payment_status").equals("1")){
                                            stopRepeatingTask();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if(paymentStatus.equals("0")) {
                                    mHandler.removeCallbacks(mHandlerTask);
                                    AlertDialog.Builder b = new AlertDialog.Builder( OrderActivity_bak.this );
                                    b.setTitle(getString(R.string.payment_error));
                                    b.setMessage(paymentMessage);
                                    b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                        }
                                    });
                                    b.setCancelable( false );
                                    b.create( ).show( );
                                }
                            }
                        });
                    }
                }).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    // endregion

    // region ==============================敏通科技打印机处理 start=======================================
    public void initPrintDevice( ) {
        // The language is chosen before the USB driver is created, so the fallback print bytes
        // exist even before any receipt is built.
        getPrintTypeByLanguage( );                  //获取当前语言
        getFTDriverService( );
    }

    /**
     *  取得 USB 设备
     */
    private void getFTDriverService()
    {
        // Creates the USB driver and tries to open the device at once. A failed open is ignored
        // here because printTick and the attach broadcast both try to open it again.
        mSerial = new UsbDriver((UsbManager)getSystemService(Context.USB_SERVICE), this);
        Utils.getDriver( mSerial, mUsbReceiver, this );

        if( mSerial.openUsbDevice(SERIAL_BAUDRATE) ) {
        }

    }

    /**
     * 取得当前系统语言
     */
    private void getPrintTypeByLanguage( )
    {
        // Any non-Chinese locale selects the US text and language strings; the Chinese branch
        // leaves the language strings at their US defaults.
        if(Utils.isZh(this))	m_intLanguage = 0;
        else					m_intLanguage = 1;

        if (m_intLanguage == 0) {
            m_strPrintData = Constant.m_PrintDataCN;
        } else {
            m_strPrintData = Constant.m_PrintDataUS;
            m_strLanguage1 = Constant.m_strUS1;
            m_strLanguage2 = Constant.m_strUS2;
            m_strLanguage3 = Constant.m_strUS3;
            m_strLanguage4 = Constant.m_strUS4;
        }

        // Bytes are built only once; printTick rebuilds them from the current receipt before every
        // print.
        if(bytes == null) {
            bytes = PrintCmd.PrintString(m_strPrintData, 1);
        }
    }

    /**
     * 打印小票
     */
    public  void  printTick( ) {
        // Prints only if the device opens. The order of writes is rotation, alignment and
        // underline, then 8x8 text size, line spacing from Linespace, the receipt body, and
        // finally five feed lines, cut mode 0 and a clean command. If the open fails, nothing is
        // printed and no error is shown.
        m_strPrintData = receiptOutput(orders, orderDetailList, orderDetailAttributeList);
        if(mSerial.openUsbDevice(SERIAL_BAUDRATE)) {
            bytes = PrintCmd.PrintString(m_strPrintData,1);

            SetCommonSettings();
            mSerial.write(PrintCmd.SetSizetext(8, 8));      //字体大小
            mSerial.write(PrintCmd.SetLinespace(Integer.valueOf(Linespace))); //行间距
            mSerial.write(bytes, bytes.length);
            SetFeedCutClean( 0 );
        }
    }

    /**
     * 退出系统
     */
    private void exitSystem( ) {
        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.lorrirex.fmt");
        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        OrderActivity_bak.this.startActivity(LaunchIntent);
        OrderActivity_bak.this.finish();
    }

    /**
     * Stores the keycode, method, "status" action and current orderId for the poll. changePayment
     * runs first so any older loop is invalidated, and then the first round runs right away on the
     * calling thread.
     */
    void startRepeatingTask(String keycode, String strMethod) {
        try {
            orderStatusParams.put("keycode", keycode);
            orderStatusParams.put("method",  strMethod);
            orderStatusParams.put("action","status");
            orderStatusParams.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        changePayment( );
        mHandlerTask.run();
    }

    private ArrayList<Printer> printerArrayList = new ArrayList<>( );
    /**
     * 获取打印机配置
     */
    public void getPrinterConfig( ) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl( domain )
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        ApiService service = retrofit.create( ApiService.class );

        Call<String>    resultCall = service.getPrinterConfig( );
        resultCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String resultStr = response.body();
                if (resultStr == null) {
                    showMsgDialog(getString(R.string.No_print), response.message());
                    return;
                }

                try {
                    JSONObject resultObj  = new JSONObject(resultStr  );

                    int ret = resultObj.getInt("status");
                    if (ret == 0) {
                        String msg = "init print error!";

                        showMsgDialog(getString(R.string.No_print), msg);
                    }
                    else {   //打印机列表
                        JSONArray arrObj = resultObj.getJSONArray( "printer" );

                        for( int i = 0; i < arrObj.length( ); i++ ) {
                            JSONObject obj = arrObj.getJSONObject( i );

                            Printer  printer = new Printer( );
                            printer.setDescription( obj.getString( "description" ) );
                            printer.setId( obj.getString( "id" ));
                            printer.setIp( obj.getString( "ip" ));
                            printer.setType( obj.getString("type"));
                            printer.setPrinter_status( obj.getString( "printer_status" ));

                            printerArrayList.add( printer );
                        }
                    }
                } catch (JSONException e) {
                    Log.i("info", "解决数据异常");
                    showMsgDialog(getString(R.string.print), e.getMessage( ));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showMsgDialog(getString(R.string.print), "打印初始化失败，可能无法正常打印");
            }
        });
    }

    /**
     * Show QR code
     */
    public void showQrcode( String msg, ImageView imgQrcode ) {

        Log.i("msg", msg);
        try {
            msg = URLDecoder.decode(msg, "UTF-8");
        } catch (Exception e) {
        }

        Bitmap bitmap = ZXingUtils.createQRImage(msg, 200, 200);
        imgQrcode.setImageBitmap(bitmap);
        imgQrcode.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces payMethodArrayList with the server's "payment_method" entries, clearing it only
     * after a non-zero status. A failed request therefore keeps the previous methods. Each entry
     * needs name, value, status, description and id; a missing key stops the loop and keeps only
     * the entries added so far.
     */
    public void getPaymentMethod( ) {
        if( domain != null ) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(domain)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();

            ApiService service = retrofit.create(ApiService.class);
            Call<String> resultCall = service.getPaymentMethod();
            resultCall.enqueue( new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    String resultStr = response.body();
                    if (resultStr == null) {
                        showMsgDialog("获取支付渠道错误", response.message());
                        return;
                    }
                    Log.i("test", response.body());

                    try {
                        JSONObject resultObj = new JSONObject(resultStr);

                        int ret = resultObj.getInt("status");
                        if ( ret == 0 ) {
                            String msg = "init payment error!";

                            showMsgDialog(getString(R.string.pay_error), msg);
                        }
                        else {   // 支付方式
                            payMethodArrayList.clear( );

                            JSONArray arrObj = resultObj.getJSONArray( "payment_method" );
                            for( int i = 0; i < arrObj.length( ); i++ ) {
                                JSONObject obj = arrObj.getJSONObject( i );

                                PayMethod payMethod = new PayMethod( );

                                payMethod.setName( obj.getString("name") );
                                payMethod.setValue( obj.getString("value") );
                                payMethod.setStatus( obj.getString("status") );
                                payMethod.setDescription( obj.getString("description") );
                                String id = obj.getString("id");
                                payMethod.setId( id );
                                payMethodArrayList.add( payMethod );
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i("info", "解决数据异常");
                        showMsgDialog("支付渠道json", e.getMessage( ));
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    t.printStackTrace( );

                    showMsgDialog("获取支付渠道错误", t.toString( ));
                }
            } );
        } else {
            showMsgDialog("net", "net error");
        }

    }

    /**
     * Without an order id the order is uploaded first, and the upload callback opens the pay
     * dialog. With an id the dialog opens straight away.
     */
    public void  showPaymentType( ) {
        if(TextUtils.isEmpty( orderId )) {
            getOrderInfo2("000", "0000");
        } else  {
            initPayDialog(payMethodArrayList);
        }
    }

    private void toastShow( String msg ) {
        Toast.makeText( this, msg, Toast.LENGTH_SHORT ).show( );
    }

    /**
     * 显示进度条
     */
    public void showLoading( ) {
        // Each call creates a new dialog and replaces the field, so hideLoading reaches only the
        // most recent one.
        dialog = new ZLoadingDialog( this );

        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                .setLoadingColor(Color.BLACK)//颜色
                .setHintText("Loading...")
                .setCanceledOnTouchOutside(false)
                .show();
    }

    public void  showLoading( String msg ) {
        dialog = new ZLoadingDialog( this );
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                .setLoadingColor(Color.BLACK)//颜色
                .setHintText( msg )
                .setCanceledOnTouchOutside(false)
                .show();
    }

    public void  hideLoading( ) {
        if( dialog != null ) {
            dialog.dismiss();
        }
    }

    /**
     * Blocking variant of the upload. It posts through HttpUploadOrder and waits with
     * execute().get() on the calling thread, so the caller is held until the server answers. It
     * returns the server's order_id, or an empty string when the id is "0", missing, or the
     * request or parse fails.
     */
    public String getOrderInfo(String memberID, String flagNum) {
        String      orderId = "";

        showLoading( );

        String      uploadOrderResponse = "";
        String reqUrl = domain + "order.php?memberID=" + memberID + "&flagNum=" + flagNum;

        HttpUploadOrder uploadOrder = new HttpUploadOrder(orders, orderDetailList, orderDetailAttributeList, reqUrl);
        try {
            uploadOrderResponse = uploadOrder.execute().get();
        } catch ( Exception e) {
            showMsgDialog("错误", getString(R.string.order_error));
        }
        JSONObject jsonObjectUploadOrder = new JSONObject();
        try {
            jsonObjectUploadOrder = new JSONObject(uploadOrderResponse);
            if(jsonObjectUploadOrder.getString("order_id") != null && !jsonObjectUploadOrder.getString("order_id").equals("0")){
                orderId = jsonObjectUploadOrder.getString("order_id");
            }
        } catch (JSONException e){
            showMsgDialog("错误", getString(R.string.order_error));
        } catch (Exception e) {
            showMsgDialog("下单失败", getString(R.string.order_error));
        } finally {
            hideLoading( );
        }

        return orderId;


    }

    /**
     * Rebuilds the lists from the tempOrderJson field rather than from the Intent's JSON, then
     * shows them in the confirmation dialog.
     */
    private void newOrder(Intent intent) {
        deleteDatabase();
        reset();
        mapOrder(intent);
        mapOrderDetail(tempOrderJson);
        mapOrderDetailAttribute(tempOrderJson);

        listViewReceiptAdapter = new ListViewReceiptAdapter(this,
                orderDetailList, orderDetailAttributeList, attributeList, attributeOptionList);
        showDailog(listViewReceiptAdapter);
    }

    /**
     * Rebuilds the view from every saved OrderList row. Their JSON item arrays are merged into one
     * array and mapped again. Subtotal and grand total are summed across rows, while tax and
     * rounding come from the last row; for rows of 10.00 and 5.50 the subtotal shown is 15.50. A
     * row whose JSON fails to parse is skipped, but its totals are still counted.
     */
    private void flushOrderList( ) {
        double subTotal     = 0;
        double totalTax     = 0;
        String rounding     = "";
        double grandTotal   = 0;


        deleteDatabase();
        reset();

        List<OrderList> orderLists = OrderList.listAll( OrderList.class );
        JSONArray jsonArrayOrder = new JSONArray();
        for (OrderList orderList : orderLists) {
            String jsonData = orderList.getJsonData();

            subTotal += orderList.getSubTotal();
            totalTax = orderList.getTotalTax();
            rounding = orderList.getRounding();
            grandTotal += orderList.getGrandTotal();

            try{
                JSONArray jsonArray = new JSONArray( jsonData );

                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    jsonArrayOrder.put( jsonObject );
                }
            } catch ( JSONException ex ) {
                ex.printStackTrace();
            }
        }

        String strJsonDataOrder =   jsonArrayOrder.toString();
        Log.i("json", strJsonDataOrder );
        mapOrderDetail(strJsonDataOrder);
        mapOrderDetailAttribute(strJsonDataOrder);

        listViewReceiptAdapter = new ListViewReceiptAdapter(this,
                orderDetailList, orderDetailAttributeList, attributeList, attributeOptionList);

        lvOrderList = (NonScrollListView) findViewById(R.id.lvOrderItem);
        lvOrderList.setAdapter(listViewReceiptAdapter);

        tvOrderServiceTaxLabel.setText(getString(R.string.receipt_service_tax));
        tvOrderSubTotal.setText(String.valueOf(subTotal));
        tvOrderServiceTax.setText(String.valueOf(totalTax));
        tvOrderRounding.setText(rounding);
        tvOrderTotal.setText(String.valueOf(grandTotal));
    }

    /**
     * Stores the current order's totals and item JSON under the server order id and flag, then
     * refreshes the combined list.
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

        flushOrderList();
    }

    /**
     * Hides any loading dialog first so the message is not covered, then shows a non-cancellable
     * dialog that closes only through its OK button.
     */
    public void showMsgDialog(String title, String msg) {
        hideLoading( );

        android.support.v7.app.AlertDialog.Builder b = new  android.support.v7.app.AlertDialog.Builder( this);
        b.setTitle(title);
        b.setMessage(msg);
        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        b.setCancelable( false );
        b.create( ).show( );
    }

    private SharedPreferencesUtil   sharedPreferencesUtil = null;


    /**
     * Reads the stored value under "flagNum". When it is empty, a 16-character random string is
     * generated and stored under the key "flagName", and the generated value is returned.
     */
    private String getFlagNum() {
        String flagNum = (String) sharedPreferencesUtil.query("flagNum");   //这个query(String key)在SharedPreferenceUtils工具类设置
        System.out.println("flag" + flagNum + "    ===@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        if (TextUtils.isEmpty(flagNum)) {                                    //先从sp文件中取出key为flagNum的值
            flagNum = StringUtils.getRandomChar(16);                        //如果为空则从新生成一个长度为16的字符串
            System.out.println("flag insert "+flagNum);
            sharedPreferencesUtil.insert("flagName", flagNum);            //先插入sp文件中在取出
        }
        return flagNum;
    }

    /**
     * Confirm uploads synchronously through getOrderInfo and saves the order only when an id comes
     * back; cancel just reloads the saved list.
     */
    private void showDailog(ListViewReceiptAdapter listViewReceiptAdapter) {
        new CommomDialog(this, R.style.dialog, listViewReceiptAdapter, new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    flagNum = getFlagNum();
                    String orderId = getOrderInfo(memberID, flagNum);
                    dialog.dismiss();
                    if (TextUtils.isEmpty(orderId)) {
                        showMsgDialog("错误", getString(R.string.order_error));
                    } else {
                        saveOrder( orderId, flagNum );
                    }
                } else {
                    flushOrderList();
                }
            }
        }).setTitle("新订单").show();
    }

    /**
     * Returns true only when there is an active network of the Wi-Fi or mobile type; any other
     * type, or no network, gives false.
     */
    private boolean checkNetwork()
    {
        boolean OK = false ;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) { // connected to the internet
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ||
                    activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                OK = true ;
            }
        } else {
            OK = false ;
        }
        return OK ;
    }

    /**
     * Rounds a price string with exactly two decimals to the nearest 0.05 and returns the new
     * total and the adjustment, in that order. The last digit picks the case: 0-2 becomes 0, 3-7
     * becomes 5, and 8-9 carries into the tenths. For example "12.34" gives "12.35" and "+0.01",
     * "12.37" gives "12.35" and "-0.02", "12.38" gives "12.40" and "+0.02". When the tenths digit
     * is already 9, the carry goes into the units digit, so "12.98" gives "13.00". A non-digit
     * last character makes parseInt throw.
     */
    private ArrayList<String> rounding(String price) {
        ArrayList<String> round = new ArrayList<>();
        String rounding = "";
        String newTotalPrice = "";

        int BNMRounding = Integer.parseInt(price.substring(price.length() - 1));
        StringBuilder sbRoundedTotal = new StringBuilder(price);

        if ( BNMRounding >= 0 && BNMRounding <= 2) {
            sbRoundedTotal.setCharAt(sbRoundedTotal.length() - 1, '0');
            newTotalPrice = String.valueOf(sbRoundedTotal);
        } else if ( BNMRounding >= 3 && BNMRounding <= 5) {
            sbRoundedTotal.setCharAt(sbRoundedTotal.length() - 1, '5');
            newTotalPrice = String.valueOf(sbRoundedTotal);
        } else if ( BNMRounding >= 6 && BNMRounding <= 7) {
            sbRoundedTotal.setCharAt(sbRoundedTotal.length() - 1, '5');
            newTotalPrice = String.valueOf(sbRoundedTotal);
        } else if ( BNMRounding >= 8 && BNMRounding <= 9) {

            int numberAfterDot = Integer.parseInt(price.substring(price.length() - 2, price.length() - 1)) + 1;

            if ( numberAfterDot <= 9) {
                newTotalPrice = price.substring(0, price.length() - 3 )+ "." +   numberAfterDot + "0";
            } else {
                int numberBeforeDot = Integer.parseInt(price.substring(price.length() - 4, price.length() - 3));
                numberBeforeDot++;
                newTotalPrice = price.substring(0, price.length() - 4) + numberBeforeDot + ".00";
            }
        }

        if ( BNMRounding == 0) {
            rounding = "0.00";
        } else if ( BNMRounding == 1) {
            rounding = "-0.01";
        } else if ( BNMRounding == 2) {
            rounding = "-0.02";
        } else if ( BNMRounding == 3) {
            rounding = "+0.02";
        } else if ( BNMRounding == 4) {
            rounding = "+0.01";
        } else if ( BNMRounding == 5) {
            rounding = "0.00";
        } else if ( BNMRounding == 6) {
            rounding = "-0.01";
        } else if ( BNMRounding == 7) {
            rounding = "-0.02";
        } else if ( BNMRounding == 8) {
            rounding = "+0.02";
        } else if ( BNMRounding == 9) {
            rounding = "+0.01";
        }

        round.add(newTotalPrice);
        round.add(rounding);
        return  round;
    }

    /**
     * Every amount extra must be numeric text, because Double.parseDouble throws on a missing or
     * malformed value. The domain is taken from the same Intent, so later requests go to the
     * server that sent the order.
     */
    private void mapOrder(Intent intent) {
        orders = new Orders();
        orders.setKeycode(intent.getStringExtra("keycode"));
        orders.setCurrency(intent.getStringExtra("currency"));
        orders.setIntegrationCode(intent.getStringExtra("integrationCode"));
        orders.setClientCode(intent.getStringExtra("clientCode"));
        orders.setSubTotal( Double.parseDouble(intent.getStringExtra("subtotal")));
        orders.setGrandTotal( Double.parseDouble(intent.getStringExtra("grandTotal")));
        orders.setTotalTax( Double.parseDouble(intent.getStringExtra("totalTax")));
        orders.setRounding( intent.getStringExtra("round"));

        domain = intent.getStringExtra("domain");
    }

    /**
     * Each JSON entry becomes one OrderDetail whose id and orderDetailId equal its position, so
     * the first item has id 0. mapOrderDetailAttribute depends on that numbering and on this list
     * being filled from the same JSON first. A bad entry ends the loop and keeps the items parsed
     * before it.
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
                orderDetail.setUnitPrice( Double.parseDouble(jsonObjectProduct.getString("product_price")));
                orderDetail.setTotalPrice( Double.parseDouble(jsonObjectProduct.getString("total_price")));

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
     * Each item carries five comma-separated lists that are read in parallel by index. For
     * example, attribute_id "3,3,5" with attribute_detail_id "10,11,20" yields three rows tied to
     * that item. An empty attribute_id splits to one empty string and is skipped, so items without
     * options add nothing. The item is linked by position i in orderDetailList, so the two lists
     * must match in order and length.
     */
    private void mapOrderDetailAttribute(String jsonTempOrder) {
        try {
            JSONArray jsonArrayOrder = new JSONArray(jsonTempOrder);
            for (int i = 0; i < jsonArrayOrder.length(); i++) {
                JSONObject jsonObjectProduct = jsonArrayOrder.getJSONObject(i);
                orderDetailAttribute = new OrderDetailAttribute();

                List<String> attributeIdList = Arrays.asList(jsonObjectProduct.getString("attribute_id").split(","));
                List<String> attributeNameList = Arrays.asList(jsonObjectProduct.getString("attribute_name").split(","));
                List<String> attributeDetailIdList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_id").split(","));
                List<String> attributeDetailNameList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_name").split(","));
                List<String> attributeDetailPriceList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_price").split(","));

                for (int index = 0; index < attributeIdList.size(); index++) {
                    if (TextUtils.isEmpty(attributeIdList.get(index))) {
                        continue;
                    }
                    orderDetailAttribute.setOrderDetailId(orderDetailList.get(i).getOrderDetailId());
                    orderDetailAttribute.setAttributeId(Long.parseLong(attributeIdList.get(index)));
                    orderDetailAttribute.setAttributeOptionId(Long.parseLong(attributeDetailIdList.get(index)));
                    orderDetailAttributeList.add(orderDetailAttribute);
                    orderDetailAttribute.save();

                    // A fresh object is created after each save so the next row does not overwrite
                    // the one just added to the list.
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
     * Removes all orders, details and detail attributes, and resets the SQLite autoincrement
     * counters of those tables so new rows start numbering from the beginning again.
     */
    private void deleteDatabase() {
        Orders.deleteAll(Orders.class);
        OrderDetail.deleteAll(OrderDetail.class);
        OrderDetailAttribute.deleteAll(OrderDetailAttribute.class);
        Orders.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ORDERS'");
        Orders.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ORDER_DETAIL'");
        Orders.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ORDER_DETAIL_ATTRIBUTE'");
    }

    // region ==== Reset parameter ====

    private void reset() {
        orderDetailList.clear();
        orderDetailAttributeList.clear();

        orderDetailList.clear();
        orderDetailAttributeList.clear();
        attributeList.clear();
        attributeOptionList.clear();
    }
    // endregion

    public String getCurrentDatetime() {
        Date currentDateTime = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        return sdf.format(currentDateTime);
    }

    // region ==============================USB printer need method===================================
    private void SetFeedCutClean(int iMode) {
        // Feeds five lines, cuts the paper with the given mode, and then sends the printer's clean
        // command.
        mSerial.write(PrintCmd.PrintFeedline(5));
        mSerial.write(PrintCmd.PrintCutpaper(iMode));
        mSerial.write(PrintCmd.SetClean());
    }
    // to set the align,text rotate,space mode.
    private void SetCommonSettings() {
        mSerial.write(PrintCmd.SetRotate(Rotate));
        mSerial.write(PrintCmd.SetAlignment(Align));
        mSerial.write(PrintCmd.SetUnderline(Underline));
    }

    // to get current date.
    public String getCurrentDate() {
        Date currentDateTime = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        return sdf.format(currentDateTime); // Find todays date
    }

    // to get current time.
    public String getCurrentTime() {
        Date currentDateTime = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return sdf.format(currentDateTime);
    }

    // ==================================USB print need method end=====================================

    // region ======================Override method =========================
    @Override
    protected void onStop() {
        // Releases the printer and scanner while the activity is in the background; clearing
        // scanState makes onStart reopen the scanner.
        super.onStop();
        mSerial.closeUsbDevice();

        b.closeDev( );
        scanState = false;
    }

    @Override
    protected void onDestroy() {
        // Stops the status poll and makes any in-flight reply discard itself, so no dialog is
        // shown for a destroyed activity. Then the scan thread is interrupted and the USB receiver
        // and devices are released.
        changePayment( );
        if( payDialog != null ) {
            payDialog.dismiss();
        }

        if( scanThread != null ) {
            scanThread.interrupt();
            scanThread = null;
        }

        unregisterReceiver(mUsbReceiver);
        mSerial.closeUsbDevice();
        super.onDestroy();

        b.closeDev( );
    }

    /**
     * Keeps the printer usable across cable changes: an attach broadcast is passed to the driver
     * and the device is reopened at the same baud rate, and a detach broadcast is only passed on.
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mSerial.usbAttached(intent);
                mSerial.openUsbDevice(SERIAL_BAUDRATE);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                mSerial.usbDetached(intent);
            }
        }
    };
    // endregion

    class ScanThread extends Thread{

    }
}
