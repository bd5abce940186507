/*
 * Displays an order passed in through Intent extras, prints its receipt on a USB printer and takes
 * payment either by scanning a customer's code or by showing a QR code and polling for the result.
 * onCreate maps the extras and the tempOrderJson array into Orders, OrderDetail, Product,
 * Attribute and AttributeOption objects and saves the attribute rows with Sugar ORM. It then calls
 * initData, which fetches payment methods and printer settings from `domain` and opens the print
 * driver. The payment flows share orderId, orders, the cached QR URLs and pollGeneration, which
 * together tie each server reply to the order and payment attempt it belongs to.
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

/**
 * Most state lives in fields that are read and written by UI callbacks, Retrofit callbacks, the
 * scanner thread and the polling worker thread. Callers must keep the order onCreate sets up:
 * mapping runs first, then initData.
 */
public class OrderActivity extends Activity{
    private ListViewReceiptAdapter listViewReceiptAdapter;
    private NonScrollListView lvOrderList;
    private Context context;
    private String description;

    ZLoadingDialog dialog;
    private OrderDetail orderDetail;
    private OrderDetailAttribute orderDetailAttribute;
    private Orders orders;
    private Attribute attribute ;
    private AttributeOption attributeOption;
    private Product product;
    /**
     * The six lists below are filled by mapOrderDetail and mapOrderDetailAttribute and emptied by
     * reset. The same list objects are handed to ListViewReceiptAdapter and receiptOutput.
     */
    private ArrayList<Orders> orderList = new ArrayList<Orders>();
    private ArrayList<OrderDetail> orderDetailList = new ArrayList<OrderDetail>();
    private ArrayList<OrderDetailAttribute> orderDetailAttributeList = new ArrayList<OrderDetailAttribute>();
    private ArrayList<Product> productList = new ArrayList<Product>();
    private ArrayList<Attribute> attributeList = new ArrayList<Attribute>();
    private ArrayList<AttributeOption> attributeOptionList = new ArrayList<AttributeOption>();
    private Gson gson;
    private JsonElement jsonElement;
    private String tempOrderJson;
    /**
     * Starting base URL for Retrofit and HttpPaymentResponse. mapOrder replaces it with the
     * "domain" extra, even when that extra is null. Retrofit rejects a base URL that does not end
     * in "/".
     */
    private String domain = "http://order-api.example/staging/cms_v12/api/";
    /**
     * Read by flushOrderList to show the combined totals of saved orders.
     */
    TextView tvOrderSubTotal=null;
    TextView tvOrderServiceTaxLabel=null;
    TextView tvOrderServiceTax=null;
    TextView tvOrderRounding=null;
    TextView tvOrderTotal=null;
    /**
     * Member id sent with the order upload in showDailog.
     */
    String memberID = "0000";
    /**
     * Holds the device flag string returned by getFlagNum once an order is confirmed in
     * showDailog.
     */
    String flagNum = null;
    private TextView tvJSON;
    private RequestQueue mQueue;
    /**
     * Server order id set from the upload response in getOrderInfo2. An empty value means no order
     * has been created yet, which is what showPaymentType checks. It is also sent with every pay
     * and status request.
     */
    String orderId = "";
    private String i3dKeycode;
    private String i3dIntegrationCode;
    private String i3dClientCode;
    private int i3dContentId;
    private String i3dTags;
    private int status = 0;

    /**
     * Printer-encoded receipt text. getPrintTypeByLanguage sets it only when it is still null, and
     * printTick rebuilds it before every print.
     */
    byte[] bytes= null;
    /**
     * Rotation, alignment and underline are sent by SetCommonSettings. Linespace is parsed to an
     * int in printTick, so it must stay a numeric string.
     */
    private int Rotate = 0;
    private int Align = 0;
    private int Hriseat = 2;
    private int Underline = 0;
    private String Linespace = "10";

    /**
     * 0 selects Chinese print data and 1 selects English, as decided in getPrintTypeByLanguage.
     */
    public int m_intLanguage = 0;
    public String m_strPrintData = "";
    public String m_strLanguage1 = Constant.m_strUS1;
    public String m_strLanguage2 = Constant.m_strUS2;
    public String m_strLanguage3 = Constant.m_strUS3;
    public String m_strLanguage4 = Constant.m_strUS4;

    AlertDialog scandialog;
    UsbDriver mSerial;
    /**
     * Passed to every openUsbDevice call, including the reopen after a USB attach broadcast.
     */
    final int SERIAL_BAUDRATE = 115200;

    Intent intent = null;
    Vbar b = new Vbar();
    /**
     * Delay in milliseconds between two payment status polls.
     */
    private static final int INTERVAL = 1000;
    /**
     * Holds the result of the last vbarOpen call. onStop resets it to false, so onStart and
     * doScanCodeForAlipay try to reopen the scanner.
     */
    boolean scanState = false;
    PayDialog payDialog = null;


    /**
     * Cleared and refilled by getPaymentMethod, then handed to initPayDialog.
     */
    ArrayList<PayMethod> payMethodArrayList = new ArrayList<PayMethod>();

    /**
     * Set after the first successful QR request for each method. Choosing the same method again
     * reuses the URL through isLoadQrcode instead of asking the server for a new one.
     */
    private String wx_code_url = null;
    private String ali_code_url = null;
    /**
     * Only one reader thread is kept. scanThread interrupts the previous one before starting a new
     * one.
     */
    Thread scanThread = null;





    /**
     * Filled by startRepeatingTask and read on every poll. If a key is missing, getString throws
     * JSONException, which ends that poll without rescheduling it.
     */
    JSONObject orderStatusParams = new JSONObject();
    JSONObject jsonObjectPaymentResponse = new JSONObject();
    String paymentResponseMessage = "";
    /**
     * Status "-1" is the starting value, before any reply. "0" is an error: it shows a dialog and
     * stops polling. Any other value keeps polling. "1" stops polling only once
     * payment.payment_status is also "1".
     */
    private String paymentStatus = "-1";
    /**
     * Replaced by the server message whenever the status is "0".
     */
    private String paymentMessage = "Payment failed, please try again.";

    Handler mHandler = new Handler();
    /**
     * Token for one polling session. changePayment increments it. Each poll captures the current
     * value, and a reply whose captured value differs is dropped. This keeps a slow reply from an
     * abandoned method from showing dialogs or rescheduling itself.
     */
    private int pollGeneration = 0;
    /**
     * One poll cycle. It builds the query, starts HttpPaymentResponse, waits for its result on a
     * worker thread, then posts the handling back to mHandler, whose thread is the main thread
     * because the field is created during activity construction.
     */
    Runnable mHandlerTask = new Runnable(){
        @Override
        public void run() {
            final int generation = pollGeneration;

            try {
                // Values are joined without URL encoding. For example, keycode K1, method wechat
                // and order 42 give "keycode=K1&method=wechat&action=status&order_id=42".
                String strParams = "keycode=" + orderStatusParams.getString("keycode")
                        + "&method=" +
                         orderStatusParams.getString("method") +
                        "&action=" + orderStatusParams.getString("action")+
                        "&order_id=" +  orderStatusParams.getString("order_id");
                final HttpPaymentResponse paymentResponse = new HttpPaymentResponse(strParams, domain);
                paymentResponse.execute();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If get() fails, the field keeps the text from the previous poll, or
                            // null before any reply has arrived.
                            paymentResponseMessage = paymentResponse.get();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }

                        // Dialogs and rescheduling must happen on the main thread, so the result
                        // is handed over through the handler.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Drops replies from an older polling session, and any reply that
                                // arrives after the activity is destroyed, before they can touch
                                // dialogs.
                                if (generation != pollGeneration || isDestroyed()) {
                                    return;
                                }
                                try {
                                    // Returning here skips the reschedule below, so a null reply
                                    // ends the polling loop.
                                    if (paymentResponseMessage == null) {
                                        return;
                                    }
                                    System.out.println("Inside try " + paymentResponseMessage);
                                    jsonObjectPaymentResponse = new JSONObject(paymentResponseMessage);
                                    paymentStatus = jsonObjectPaymentResponse.getString("status");
                                    if (paymentStatus.equals("0")) {
                                        paymentMessage = jsonObjectPaymentResponse.getString("message");
                                    }
                                }
                                catch (JSONException je) {
                                    je.printStackTrace();
                                }

                                // Reposts the poll first for every status except "0". If the
                                // payment turns out to be complete, stopRepeatingTask then removes
                                // this pending repost.
                                if (!paymentStatus.equals("0")) {
                                    mHandler.postDelayed(mHandlerTask, INTERVAL);
                                }
                                System.out.println("Looping and waiting for payment : status = " + paymentStatus);
                                if (paymentStatus.equals("1")) {
                                    try {

                                        // A status of "1" alone only means the query worked. The
                                        // nested payment_status must also be "1" for the order to
                                        // count as paid.
                                        if (jsonObjectPaymentResponse.getJSONObject("payment").getString("payment_status").equals("1")) {

                                            stopRepeatingTask();
                                        }

                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }

                                }
                                else if (paymentStatus.equals("0")) {
                                    // Shown once per session, because status "0" is the only case
                                    // that is not rescheduled.
                                    AlertDialog.Builder b = new AlertDialog.Builder(OrderActivity.this);
                                    b.setTitle(getString(R.string.payment_error));
                                    b.setMessage(paymentMessage);
                                    b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                        }
                                    });
                                    b.setCancelable(false);
                                    b.create().show();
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
    private ArrayList<Printer> printerArrayList = new ArrayList<Printer>();

    SharedPreferencesUtil sharedPreferencesUtil=null;

    /**
     * Activity setup. It prepares storage, maps the order when a client code is present, wires the
     * buttons, and finally calls initData whether or not the mapping succeeded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //接收消息
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
        context = this;



        // Sugar must be initialised before any model call below, including deleteDatabase. The
        // database handle opened through SugarDb is closed again straight away.
        SugarContext.init(context);
        SugarDb sugarDb = new SugarDb(context);
        SQLiteDatabase dataBase = sugarDb.getDB();
        dataBase.close();


        // Preferences named "flagNum" hold the generated flag used by getFlagNum.
        sharedPreferencesUtil = new SharedPreferencesUtil(this,"flagNum");

        mQueue = Volley.newRequestQueue(this);

        try{
            intent = getIntent();
            // This local copy shadows the field of the same name. newOrder and saveOrder read the
            // field, which this line does not set.
            String tempOrderJson= intent.getStringExtra("tempOrderJson");
            i3dClientCode = intent.getStringExtra("clientCode");
            Button btnPayment = (Button)findViewById(R.id.btnPayment);


            // The payment button needs orders, which is only set when the client-code branch below
            // ran. It goes straight to scanner payment with the method value "alibarpay".
            btnPayment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (orders == null) {
                        toastShow(getString(R.string.order_error));
                        return;
                    }
                    PayMethod payMethod=new PayMethod();
                    payMethod.setValue("alibarpay");
                    doScanCodeForAlipay(payMethod);
                }
            });

            // The client code extra is the gate for mapping. Without it, no order is built and
            // only initData runs.
            if (i3dClientCode != null) {
                // Old rows and lists are cleared before mapping so earlier orders do not mix in.
                // mapOrderDetail must run before mapOrderDetailAttribute, because the attribute
                // mapping reads orderDetailList by the same array index.
                deleteDatabase();
                reset();
                mapOrder(intent);
                mapOrderDetail(tempOrderJson);
                mapOrderDetailAttribute(tempOrderJson);
                listViewReceiptAdapter = new ListViewReceiptAdapter(OrderActivity.this, orderDetailList, orderDetailAttributeList, attributeList, attributeOptionList);

                lvOrderList = (NonScrollListView) findViewById(R.id.lvOrderItem);
                // Caps the item list's height at 800.
                lvOrderList.mMaxHeight=800;
                lvOrderList.setAdapter(listViewReceiptAdapter);

                TextView tvOrderSubTotal = (TextView)findViewById(R.id.tvOrderSubTotal);
                TextView tvOrderServiceTaxLabel = (TextView)findViewById(R.id.tvOrderServiceTaxLabel);
                TextView tvOrderServiceTax = (TextView)findViewById(R.id.tvOrderServiceTax);
                TextView tvOrderRounding = (TextView)findViewById(R.id.tvOrderRounding);
                TextView tvOrderTotal = (TextView)findViewById(R.id.tvOrderTotal);
                Button btnConfirm = (Button)findViewById(R.id.btnConfirm);
                Button btnCancel = (Button)findViewById(R.id.btnCancel);


                tvOrderServiceTaxLabel.setText(getString(R.string.receipt_service_tax));
                tvOrderSubTotal.setText(String.valueOf(orders.getSubTotal()));
                tvOrderServiceTax.setText(String.valueOf(orders.getTotalTax()));

                // Rounding is stored as text, so it is shown without conversion.
                tvOrderRounding.setText(orders.getRounding());
                tvOrderTotal.setText(String.valueOf(orders.getGrandTotal()));

                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                      // The receipt is printed first. The incoming intent, with all its order
                      // extras, is then reused to open PayMethodActivity.
                      printTick();

                      toPaymentActivity();
                        }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Brings another installed app to the front through its package launch
                        // intent, then closes this screen.
                        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.lorrirex.fmt");
                        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(LaunchIntent);
                        finish();
                    }
                });

            }

        }catch (Exception e){
            Log.e("Error fetching intent",e.toString());
        }
        initData();
    }

    /**
     * Both network requests are asynchronous. payMethodArrayList and printerArrayList stay empty
     * until their callbacks arrive, while the print driver is opened at once.
     */
    public void initData() {
        Log.i("init", "init create ......................................");
         getPaymentMethod();  // get pay type
         getPrinterConfig();  //get print info

        initPrintDevice();      //print settings

    }


    /**
     * Does nothing if the intent field was never set. Otherwise it forwards the same extras to
     * PayMethodActivity.
     */
    public void  toPaymentActivity() {
        if (intent!=null) {
            intent.setClass(OrderActivity.this, PayMethodActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Tries to open the scanner and records the result in scanState. A failure shows both a dialog
     * and a toast. A success shows only a toast.
     */
    public void initScanDevice() {

        scanState = b.vbarOpen();

        if (scanState) {
            Log.i("scan", "开起扫描读起线程！");
            toastShow(getString(R.string.scan_success));
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("设备连接状态");
            builder.setMessage("连接失败");
            builder.setPositiveButton("确认", null);
            builder.show();

            toastShow(getString(R.string.scan_error));
            Log.v ( "#####################","open fail");

        }
    }


    /**
     * Builds the plain receipt text that printTick sends to the printer. Attribute and option
     * names are read from Sugar with findById, so mapOrderDetailAttribute must have saved them
     * first.
     */
    private String receiptOutput(Orders orders,ArrayList<OrderDetail> orderDetailList,ArrayList<OrderDetailAttribute> orderDetailAttrbuteList){
        StringBuilder output = new StringBuilder();

        output.append(getString(R.string.welcome_to)+" Sample Shop\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_date) + "\t\t     "+getCurrentDate()+ "\n");
        output.append(getString(R.string.receipt_time) + "\t\t     "+getCurrentTime() + "\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_num) + "\t   1234567890\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_item) + "\t\t"+getString(R.string.quantity)+"\t" + getString(R.string.price) + "\n");
        if(orderDetailList != null){
            for(int i=0; i<orderDetailList.size(); i++ ){
                String slashedName = orderDetailList.get(i).getProduct().getName();
                if((orderDetailList.get(i).getProduct().getName().length()>10)){
                    // Names longer than 10 characters are cut, and %-10s pads shorter ones.
                    // "Cappuccino Large" becomes "Cappuccino", and "Tea" becomes "Tea" plus seven
                    // spaces.
                    slashedName = orderDetailList.get(i).getProduct().getName().substring(0, 10);
                }
                String name = String.format("%-10s", slashedName);
                output.append(name + "\t");
                output.append(orderDetailList.get(i).getQuantity()+"\t");
                output.append(orderDetailList.get(i).getUnitPrice()+"\n");
                // Resetting to -1 for each item lets the attribute name print only when it changes
                // between consecutive matching rows. Rows (attr 3, opt 7), (attr 3, opt 8), (attr
                // 5, opt 2) give header 3, opt 7, opt 8, header 5, opt 2.
                long tmpAttrId = -1;
                for(int y=0; y< orderDetailAttrbuteList.size(); y++ ){
                    if (orderDetailList.get(i).getOrderDetailId() == orderDetailAttrbuteList.get(y).getOrderDetailId() ){
                        if(tmpAttrId!=orderDetailAttrbuteList.get(y).getAttributeId())
                        {
                            tmpAttrId  = orderDetailAttrbuteList.get(y).getAttributeId();
                            Attribute  attribute = Attribute.findById(Attribute.class,tmpAttrId);
                            output.append(attribute.getName()+ "\n");
                        }
                        AttributeOption attributeDetail = AttributeOption.findById(AttributeOption.class,orderDetailAttrbuteList.get(y).getAttributeOptionId());
                        output.append(attributeDetail.getName()+"\t\t");
                        output.append(attributeDetail.getPrice()+"\n");

                    }
                }
                // A discount line appears only for a positive rate.
                if( orderDetailList.get(i).getDiscountRate() > 0){
                    output.append("Discount "+orderDetailList.get(i).getDiscountRate() +"\n");
                }
                output.append("\t\t\t" + orderDetailList.get(i).getTotalPrice() +"\n\n");
            }
        }
        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_subtotal) + "\t\t"+orders.getSubTotal()+ "\n");
        output.append(getString(R.string.receipt_service_tax) + "\t"+ orders.getTotalTax()+ "\n");
        output.append(getString(R.string.receipt_rounding) + "\t\t"+ orders.getRounding() +"\n");
        output.append(getString(R.string.receipt_total) + "\t\t\t"+ orders.getGrandTotal()+ "\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.thank_you)+"\n");
        return output.toString();
    }


    /**
     * Reopens the scanner each time the screen returns to the foreground after onStop cleared
     * scanState. The loading dialog is visible only while the open attempt runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.i("init", "onStart again!~~~~~~~~~~~~~~~~~~~");
        if (!scanState) {
            showLoading();
            initScanDevice();
            hideLoading();
        }
    }







    //  支付列表
    public void initPayDialog(ArrayList<PayMethod> payMethodArrayList) {
        if (payMethodArrayList == null || payMethodArrayList.size() == 0) {
            String msg = "无支付通道,请重试！";
            showMsgDialog(getString(R.string.pay_error), msg);
            getPaymentMethod();
            return;
        }
        payDialog = new PayDialog(OrderActivity.this, payMethodArrayList,
                R.style.dialog, new PayDialog.OnItemClickListener() {
            @Override
            public void onClick(PayDialog dialog, PayMethod payMethod) {
                // The QR image is hidden on every choice so that a code from the previous method
                // is not left on screen.
                dialog.imgQrCode.setVisibility(View.INVISIBLE);

                if (payMethod == null) {
                    // A null method means the user backed out of a method. This ends the current
                    // polling session.
                    changePayment();
                }else {
                    switch (payMethod.getValue()) {

                        case "wechat":
                            toastShow("微信扫码");
                            if(wx_code_url == null) {
                                doWxPay(payMethod, dialog);
                            }else {
                                // Reuses the cached URL. isLoadQrcode cancels the old poll and
                                // starts a new one for this method.
                                isLoadQrcode(wx_code_url, orders.getKeycode(), payMethod.getValue());
                            }
                            break;
                        case "alipay":
                            toastShow("支付宝扫码");
                            if(ali_code_url == null){
                                doAliPay(payMethod);
                            }else{
                                isLoadQrcode(ali_code_url, orders.getKeycode(), payMethod.getValue());
                            }
                            break;
                        case "alibarpay":
                            toastShow("支付宝刷卡");
                            doScanCodeForAlipay(payMethod);
                            break;

                        default:
                            break;
                    }
                }
            }
        });
        payDialog.show();
    }

    //扫码支付调用扫码枪


    public void doScanCodeForAlipay(PayMethod payMethod) {
        if (!scanState) {
            showLoading();
            initScanDevice();
            hideLoading();
        }
        scanThread(payMethod.getValue());


        AlertDialog.Builder b = new AlertDialog.Builder(this);
        if (scanState) {

            b.setTitle("操作提示");
            b.setMessage("请出示您的支付二维码！");
            b.setPositiveButton("取消交易", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (scanThread != null) {
                        scanThread.interrupt();
                    }
                    dialog.dismiss();
                }
            });
            b.setCancelable(false);
            scandialog = b.create();
            scandialog.show(); // message "please scan code"
        }
    }



    /**
     * Returns to the launcher app 2000 ms after a successful scan payment. The Timer runs the task
     * on its own background thread.
     */
    public void scheduleTask() {
        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                exitSystem();
            }
        };
        new Timer().schedule(task, 2000);
    }


    /**
     * Sends the scanned code to the scan-pay endpoint. The call also carries the order id,
     * keycode, method, the action "pay" and the domain.
     */
    public void callScanCodeForAlipay(String code,String method) {
        showLoading(getString(R.string.paying));

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(domain)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);

                 String order_id=orderId;
                  String keycode =  orders.getKeycode();
                  String strMethod =  method;
                  Call<String> resultCall = service.getScanPay(keycode, strMethod, order_id, "pay", domain,code);

                   resultCall.enqueue(new Callback<String>() {
                   @Override
                   public void onResponse(Call<String> call, Response<String> response) {

                         // A missing body becomes the text "null". That text is not a JSON object,
                         // so it goes to the JSONException branch.
                         String resultStr = String.valueOf(response.body());
                         System.out.println("test::::" + resultStr);
                         Log.e("test", resultStr);

                         try {
                             JSONObject resultObj = new JSONObject(resultStr);
                             int ret = resultObj.getInt("ret");
                             // ret 0 carries an error message in "msg". Any other ret is treated
                             // as paid: the receipt is printed, a success prompt is shown and the
                             // timed exit is scheduled.
                             if (ret == 0) {//支付错误，得到相应的错误信息
                                 String msg = resultObj.getString("msg");
                                 showMsgDialog(getString(R.string.pay_error), msg);
                                 dialog.dismiss();
                             }
                             else {
                                 //支付成功
                                 printTick();
                                 PromptDialog promptDialog=new PromptDialog(OrderActivity.this);
                                 promptDialog.showSuccess(getString(R.string.pay_success));
                                 scheduleTask();

                             }
                         } catch (JSONException e) {
                             Log.i("info", "支付解析数据异常");
                             showMsgDialog(getString(R.string.json_error), e.getMessage());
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
     * Starts a loop that keeps asking the scanner for a code, every millisecond. Codes that fail
     * Utils.isNumeric only show a toast, and reading continues. The first numeric code is sent for
     * payment and stops the loop.
     */
    public void scanThread(String strMethod) {

        if (scanThread != null) {
            scanThread.interrupt();
        }
        scanThread = new Thread() {
            // Volatile because it is cleared on the main thread and read by this thread's loop.
            public volatile boolean exit = true;

            @Override
            public void run() {
                super.run();
                while (exit) {

                    final String str = b.getResultsingle();

                    if (str != null) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("scan", str);
                                if (!Utils.isNumeric(str)) {//验证是否为数字
                                    toastShow(getString(R.string.barcode_error));
                                } else {
                                    callScanCodeForAlipay(str,strMethod);
                                    scandialog.dismiss();
                                    // Clearing the flag ends the loop after its current pass.
                                    exit=false;
                                }
                            }
                        });
                    }
                    // An interrupt, whether it arrives during the sleep or before it, makes sleep
                    // throw. That breaks the loop, which is how the cancel button and onDestroy
                    // stop the reader.
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        };

        scanThread.start();
    }







    /**
     * Uploads the order as the JSON array [orders, orderDetailList, orderDetailAttributeList] and
     * opens the payment chooser once a non-zero order id comes back. The call is asynchronous, so
     * the return value is orderId as it stood before this request.
     */
    public String getOrderInfo2(String memberID,String flagNum){
        showLoading();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(domain)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);


        ArrayList<Object> orderInfo = new ArrayList<Object>();
        orderInfo.add(orders);
        orderInfo.add(orderDetailList);
        orderInfo.add(orderDetailAttributeList);


        Gson gson = new Gson();
        String json = gson.toJson(orderInfo);
        RequestBody bodyOrder = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        Call<String> resultCall = service.getOrderInfo(memberID, flagNum, bodyOrder);
        resultCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                System.out.println(response);
                String resultStr = response.body();
                JSONObject jsonObjectUploadOrder = new JSONObject();

                try {
                    jsonObjectUploadOrder = new JSONObject(resultStr);

                    try {
                        // An order id of "0" is neither stored nor reported. The chooser simply
                        // does not open.
                        if (jsonObjectUploadOrder.getString("order_id") != null && !jsonObjectUploadOrder.getString("order_id").equals("0")) {
                            orderId = jsonObjectUploadOrder.getString("order_id");
                            initPayDialog(payMethodArrayList);
                        }
                    } catch (JSONException e) {
                        showMsgDialog("错误", getString(R.string.order_error));
                    } catch (Exception e) {
                        showMsgDialog("下单失败", getString(R.string.order_error));
                    }

                } catch (JSONException e) {
                    showMsgDialog("错误", getString(R.string.order_error));
                } catch (Exception e) {
                    showMsgDialog("下单失败", getString(R.string.order_error));
                } finally {
                    hideLoading();
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showMsgDialog(t.toString(), "下单失败，请重试！");
                hideLoading();

            }
        });

        return orderId;

    }


    /**
     * Requests a QR code for the chosen method from the same endpoint used for the "wechat" value.
     * It shows the code and starts status polling. ret 0 means error with "msg", and otherwise the
     * URL is read from "qrcode".
     */
    public void doAliPay(PayMethod method) {
        showLoading();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(domain)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        String order_id=orderId;
        String keycode =  orders.getKeycode();
        String strMethod =  method.getValue();
        Call<String> resultCall = service.getWxQrcode(keycode, strMethod, order_id, "pay",domain);
        resultCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                System.out.println(response);
                String resultStr = String.valueOf(response.body());
                Log.i("test", resultStr);
                try {
                    JSONObject resultObj = new JSONObject(resultStr);
                    int ret = resultObj.getInt("ret");
                    if(ret == 0){//支付错误，得到相应的错误信息
                        String msg = resultObj.getString("msg");
                        showMsgDialog(getString(R.string.pay_error), msg);
                    }else{
                        ali_code_url = resultObj.getString("qrcode");

                        // payDialog is the chooser that triggered this call, so its image view
                        // exists here.
                        showQrcode(ali_code_url, payDialog.imgQrCode);
                        startRepeatingTask(keycode,strMethod);
                    }
                } catch (JSONException e) {
                    Log.i("info", "支付解析数据异常");
                    showMsgDialog(getString(R.string.json_error), e.getMessage());
                } finally {
                    hideLoading();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // showMsgDialog hides the loading dialog first, so the failure path needs no
                // separate hideLoading.
                showMsgDialog(getString(R.string.json_error), "支付宝获取数据失败，请重试！" + t.toString());
            }
        });

    }

    /**
     * Shows an already fetched QR URL and restarts polling. changePayment runs first so that no
     * poll from the previous method survives.
     */
    public void isLoadQrcode(String code_url, String keycode, String strMethod) {
        changePayment();
        showQrcode(code_url, payDialog.imgQrCode);
        startRepeatingTask(keycode,strMethod);
    }

    /**
     * Requests a QR code for the "wechat" value. Here ret 1 is the error case, unlike doAliPay.
     * Success also needs both msg.result_code and msg.return_code equal to "SUCCESS" before
     * code_url is used.
     */
    public void doWxPay(PayMethod method, PayDialog payDialog) {
        showLoading();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(domain)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        String order_id=orderId;
        String keycode =  orders.getKeycode();
        String strMethod =  method.getValue();
        Call<String> resultCall = service.getWxQrcode(keycode, strMethod, order_id, "pay",domain);
        resultCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                System.out.println(response);
                String resultStr = String.valueOf(response.body());
                Log.e("test", resultStr);
                try {
                    JSONObject resultObj = new JSONObject(resultStr);
                    int ret = resultObj.getInt("ret");

                    if(ret == 1){//支付错误，得到相应的错误信息
                        String msg = resultObj.getString("msg");

                        showMsgDialog(getString(R.string.pay_error), msg);

                    }else{
                        JSONObject msgObj = resultObj.getJSONObject("msg");
                        if(msgObj.getString("result_code").equals("SUCCESS") && msgObj.getString("return_code").equals("SUCCESS")){
                            wx_code_url = msgObj.getString("code_url");
                            showQrcode(wx_code_url, payDialog.imgQrCode);
                            startRepeatingTask(keycode,strMethod);

                        }else{
                            showMsgDialog( getString(R.string.pay_error),"pay fail!"  );
                        }
                    }
                } catch (JSONException e) {
                    Log.i("info", "支付解析数据异常");
                    showMsgDialog(getString(R.string.json_error), e.getMessage());
                } finally {
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showMsgDialog(getString(R.string.json_error), t.getMessage());
            }
        });
    }




    /**
     * Increments the session token and removes any poll waiting in the handler. Together these end
     * the current polling session.
     */
    void changePayment() {
        pollGeneration++;
        mHandler.removeCallbacks(mHandlerTask);
    }
    /**
     * Shows the success dialog and removes the poll that was reposted just before this call.
     * Pressing OK prints a receipt only if the printer list has a printer of type "USB", ignoring
     * case, and then leaves for the launcher app.
     */
    void stopRepeatingTask() {

        AlertDialog.Builder b = new AlertDialog.Builder(OrderActivity.this);
        b.setTitle(getString(R.string.payment_success));
        b.setMessage(R.string.payment_success_detail);
        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                for (Printer printer:printerArrayList) {
                    if(printer.getType().equalsIgnoreCase("USB")){
                        printTick();
                        break;
                    }
                }

                 dialog.dismiss();

                exitSystem();
            }
        });
        b.setCancelable(false);
        b.create().show();

        mHandler.removeCallbacks(mHandlerTask);
    }







    /**
     * Language is resolved first so the default print data exists before the USB driver is opened.
     */
    public void initPrintDevice() {
        //获取字模类型通过系统语言
        getPrintTypeByLanguage();
        getFTDriverService();
    }



    /**
     * Creates the USB driver and hands it and the attach receiver to Utils.getDriver. The result
     * of opening the device is ignored here, because printTick opens it again before each print.
     */
    private void getFTDriverService(){
        mSerial = new UsbDriver( (UsbManager)getSystemService(Context.USB_SERVICE) , this);
        com.zentanor.i3sos.orm.i3sos.util.Utils.getDriver(mSerial ,mUsbReceiver , OrderActivity.this);
        if (mSerial.openUsbDevice(SERIAL_BAUDRATE)){
        }
    }
    /**
     * Keeps the driver in step with plugging and unplugging. The device is reopened at the
     * configured baud rate on attach.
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
    /*
     * 检索语言类型
     * */
    private void getPrintTypeByLanguage(){
       // Chinese system language selects 0, and any other language selects 1. The English branch
       // resets the four language strings to their US values, and the Chinese branch leaves them
       // as they are.
       if(Utils.isZh(this)){
           m_intLanguage = 0;
           }else{
         m_intLanguage = 1;
       }
        if(m_intLanguage==0)//CHINESE
        {
            m_strPrintData=Constant.m_PrintDataCN;
        }
        else
        {//ENGLISH
            m_strPrintData=Constant.m_PrintDataUS;
            m_strLanguage1=Constant.m_strUS1;
            m_strLanguage2=Constant.m_strUS2;
            m_strLanguage3=Constant.m_strUS3;
            m_strLanguage4=Constant.m_strUS4;
        }
        // Encodes the default print data only once. printTick later replaces it with the real
        // receipt.
        if (bytes== null) {
            bytes  = PrintCmd.PrintString(m_strPrintData,1);
        }
    }



    /**
     * Prints only when the USB device opens. The write order is common settings, 8 by 8 text size,
     * line spacing, the receipt bytes, then a feed of five lines, a cut and a clean. mSerial is
     * set by initPrintDevice, which onCreate runs through initData.
     */
    public void printTick() {
        m_strPrintData = receiptOutput(orders,orderDetailList,orderDetailAttributeList);
           if (mSerial.openUsbDevice(SERIAL_BAUDRATE)){
            bytes  = PrintCmd.PrintString(m_strPrintData,1);
            SetCommonSettings();
            mSerial.write(PrintCmd.SetSizetext(8, 8));
            mSerial.write(PrintCmd.SetLinespace(Integer.valueOf(Linespace).intValue()));
            mSerial.write(bytes, bytes.length);
            SetFeedCutClean(0);
        }

    }

    /**
     * Brings the launcher app to the front with new-task and single-top flags and closes this
     * screen.
     */
    private void exitSystem() {

        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.lorrirex.fmt");
        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(LaunchIntent);
        finish();
    }

    /**
     * Stores the query for mHandlerTask and ends the previous session through changePayment. It
     * then runs the first poll directly on the calling thread, which for Retrofit callbacks on
     * Android is the main thread.
     */
    void startRepeatingTask(String keycode, String strMethod) {

        try {

            orderStatusParams.put("keycode", keycode);
            orderStatusParams.put("method", strMethod);
            orderStatusParams.put("action", "status");
            orderStatusParams.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        changePayment();
        mHandlerTask.run();
    }


    /**
     * Loads printer entries for stopRepeatingTask's USB check. A null body or status 0 shows an
     * error. Entries are appended without clearing the list, so each call adds to it.
     */
    public void getPrinterConfig() {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(domain)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        Call<String> resultCall = service.getPrinterConfig();

        resultCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String resultStr = response.body();
                if (resultStr == null) {
                    showMsgDialog(getString(R.string.No_print), response.message());
                    return;
                }

                try {
                    JSONObject resultObj = new JSONObject(resultStr);
                    int ret = resultObj.getInt("status");

                    if (ret == 0) {
                        String msg = "init print error!";
                        showMsgDialog(getString(R.string.No_print), msg);

                    } else {
                        JSONArray arrObj = resultObj.getJSONArray("printer");
                        for (int i = 0; i < arrObj.length(); i++) {
                            JSONObject obj = arrObj.getJSONObject(i);
                            Printer printer = new Printer();
                            printer.setDescription(obj.getString("description"));
                            printer.setId(obj.getString("id"));
                            printer.setIp(obj.getString("ip"));
                            printer.setType(obj.getString("type"));
                            printer.setPrinter_status(obj.getString("printer_status"));
                            printerArrayList.add(printer);
                        }
                    }
                } catch (JSONException e) {
                    Log.i("info", "解决数据异常");
                    showMsgDialog(getString(R.string.print), e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showMsgDialog(getString(R.string.print), "打印初始化失败，可能无法正常打印");
            }
        });

    }

    /**
     * URL-decodes the text before encoding it as a 200 by 200 QR bitmap. For example, "a%3Db"
     * becomes "a=b". If decoding fails, the raw text is used.
     */
    public void showQrcode(String msg, ImageView imgQrcode) {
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
     * Fetches the payment methods into payMethodArrayList. A null domain shows an error instead of
     * sending the request. The list is cleared before refilling, so a JSON error partway through
     * leaves only the entries read before it.
     */
    public void getPaymentMethod() {
        if (domain != null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(domain)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();
            ApiService service = retrofit.create(ApiService.class);
            Call<String> resultCall = service.getPaymentMethod();
            resultCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    String resultStr = String.valueOf(response.body());
                    Log.i("test", resultStr);
                    try {
                        JSONObject resultObj = new JSONObject(resultStr);
                        int ret = resultObj.getInt("status");
                        if (ret == 0) {//支付错误，得到相应的错误信息
                            String msg = "init payment error!";
                            showMsgDialog(getString(R.string.pay_error), msg);
                        } else {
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

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i("info", "解决数据异常");
                        showMsgDialog("支付渠道json", e.getMessage() );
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

    //显示支付列表
    public void showPaymentType() {
        if (TextUtils.isEmpty(orderId)) {
            getOrderInfo2("000", "0000");
        } else {
            initPayDialog(payMethodArrayList);
        }
    }








    private void toastShow(String msg) {
        Toast.makeText(OrderActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each call creates a new dialog and replaces the field. hideLoading therefore dismisses only
     * the most recent one.
     */
    public void showLoading() {
        dialog = new ZLoadingDialog(OrderActivity.this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                .setLoadingColor(Color.BLACK)//颜色
                .setHintText("Loading...")
                .setCanceledOnTouchOutside(false)
                .show();
    }

    public void showLoading(String msg) {
        dialog = new ZLoadingDialog(OrderActivity.this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                .setLoadingColor(Color.BLACK)//颜色
                .setHintText(msg)
                .setCanceledOnTouchOutside(false)
                .show();
    }

    public void hideLoading() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Uploads the order and waits for the result with execute().get(), so the caller's thread is
     * held until the upload finishes. It returns an empty string on any failure or an id of "0".
     * The local orderId shadows the field, which is left unchanged.
     */
    public String getOrderInfo(String memberID,String flagNum){

        showLoading();
        String uploadOrderResponse = "";
        String orderId = "";
        String reqUrl = domain+"order.php?memberID="+memberID+"&flagNum="+flagNum;
        HttpUploadOrder uploadOrder = new HttpUploadOrder(orders, orderDetailList, orderDetailAttributeList,reqUrl);
        try {
            uploadOrderResponse =  uploadOrder.execute().get();
        } catch (Exception e) {
            showMsgDialog("错误" , getString(R.string.order_error));
        }

        JSONObject jsonObjectUploadOrder = new JSONObject();

        try {
            jsonObjectUploadOrder = new JSONObject(uploadOrderResponse);
            try {
                if (jsonObjectUploadOrder.getString("order_id") != null && !jsonObjectUploadOrder.getString("order_id").equals("0")) {
                    orderId = jsonObjectUploadOrder.getString("order_id");
                }
            } catch (JSONException e) {
                showMsgDialog("错误" , getString(R.string.order_error));
            } catch (Exception e) {
                showMsgDialog("下单失败", getString(R.string.order_error));
            }

        } catch (JSONException e) {
            showMsgDialog("错误" , getString(R.string.order_error));
        } catch (Exception e) {
            showMsgDialog("下单失败", getString(R.string.order_error));
        } finally {
            hideLoading();
        }
        return  orderId;
    }

    /**
     * Rebuilds the order from the extras and the tempOrderJson field, then shows it in the confirm
     * dialog.
     */
    private void newOrder(Intent intent) {
        deleteDatabase();
        reset();
        mapOrder(intent);
        mapOrderDetail(tempOrderJson);
        mapOrderDetailAttribute(tempOrderJson);

        listViewReceiptAdapter = new ListViewReceiptAdapter(OrderActivity.this, orderDetailList, orderDetailAttributeList, attributeList, attributeOptionList);
        showDailog(listViewReceiptAdapter);
    }

    /**
     * Rebuilds the list from every saved OrderList row by joining their JSON arrays into one.
     * Subtotal and grand total are summed, but tax and rounding take the last row's values. Rows
     * with sub 10.0 and 5.5 and tax 0.6 and 0.33 show 15.5 and 0.33. Totals are added even when a
     * row's JSON fails to parse.
     */
    private void flushOrderList() {
        double subTotal = 0;
        double totalTax = 0;
        String rounding = "";
        double grandTotal = 0;
        deleteDatabase();
        reset();

        List<OrderList> orderLists = OrderList.listAll(OrderList.class);
        JSONArray jsonArrayOrder = new JSONArray();
        for (OrderList orderList:orderLists)
        {
            String jsonData = orderList.getJsonData();
            subTotal += orderList.getSubTotal();
            totalTax = orderList.getTotalTax();
            rounding = orderList.getRounding();
            grandTotal += orderList.getGrandTotal();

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
        listViewReceiptAdapter = new ListViewReceiptAdapter(OrderActivity.this, orderDetailList, orderDetailAttributeList, attributeList, attributeOptionList);

        lvOrderList = (NonScrollListView) findViewById(R.id.lvOrderItem);
        lvOrderList.setAdapter(listViewReceiptAdapter);

        tvOrderServiceTaxLabel.setText(getString(R.string.receipt_service_tax));
        tvOrderSubTotal.setText(String.valueOf(subTotal));
        tvOrderServiceTax.setText(String.valueOf(totalTax));

        tvOrderRounding.setText(rounding);
        tvOrderTotal.setText(String.valueOf(grandTotal));

    }


    /**
     * Stores the confirmed order with its flag and totals, then refreshes the combined list.
     */
    private void saveOrder(String orderid,String flagNmae) {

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
     * Hides any loading dialog before showing the message, so error paths close the spinner as
     * well.
     */
    public void showMsgDialog(String title, String msg) {
        hideLoading();
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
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
     * Generates a 16-character flag on first use and stores it in preferences. Later calls return
     * the stored value.
     */
    private String getFlagNum(){
        String flagNum = (String) sharedPreferencesUtil.query("flagNum");
        System.out.println("flag"+flagNum + "    ===@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
       if(TextUtils.isEmpty(flagNum))
       {
           flagNum= StringUtils.getRandomChar(16);
           System.out.println("flag insert " + flagNum);
           sharedPreferencesUtil.insert("flagNum",flagNum);
       }
        return flagNum;
    }

    /**
     * Confirming uploads the order with getOrderInfo, which waits for the reply, and saves it when
     * an id comes back. An empty id shows an error. Cancelling or dismissing only refreshes the
     * saved-order list.
     */
    private void showDailog(ListViewReceiptAdapter listViewReceiptAdapter) {
        new CommomDialog(this, R.style.dialog,listViewReceiptAdapter,new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm){//点击确认返回true
                    flagNum = getFlagNum();
                    String orderId = getOrderInfo(memberID,flagNum);
                    dialog.dismiss();
                    if (TextUtils.isEmpty(orderId)){
                        showMsgDialog("错误" , getString(R.string.order_error));
                    }else{
                        saveOrder(orderId,flagNum);
                    }
                } else {//点击取消返回false ，或者dialog消失
                    flushOrderList();
                }
            }
        }).setTitle("新订单").show();
    }

    /**
     * Returns true only when the active network is Wi-Fi or mobile. No active network gives false.
     */
    private boolean checkNetwork() {
        boolean networkState = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if(activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                networkState = true;
            }
        }
        return networkState;
    }

    /**
     * Rounds a price string to the nearest 0.05 using its last digit. It returns the new price and
     * the adjustment text, in that order. The price must end in a digit and have two decimals. For
     * example, "12.38" gives "12.40" and "+0.02", "12.37" gives "12.35" and "-0.02", and "12.99"
     * gives "13.00" and "+0.01".
     */
    private ArrayList<String> rounding(String price) {
        ArrayList<String> round = new ArrayList<String>();
        String rounding = "";
        String newTotalPrice = "";
        int BNMRounding = Integer.parseInt(price.substring(price.length()-1));
        StringBuilder sbRoundedTotal = new StringBuilder(price);
        if(BNMRounding>=0 && BNMRounding<=2){
            sbRoundedTotal.setCharAt(sbRoundedTotal.length()-1,'0');
            newTotalPrice = String.valueOf(sbRoundedTotal);
        }else if (BNMRounding>=3 && BNMRounding<=5){
            sbRoundedTotal.setCharAt(sbRoundedTotal.length()-1,'5');
            newTotalPrice = String.valueOf(sbRoundedTotal);
        }else if (BNMRounding>=6 && BNMRounding<=7){
            sbRoundedTotal.setCharAt(sbRoundedTotal.length()-1,'5');
            newTotalPrice = String.valueOf(sbRoundedTotal);
        }else if (BNMRounding>=8 && BNMRounding<=9){
            // The second decimal is 8 or 9, so the tenths digit moves up by one. If that makes 10,
            // the units digit is incremented instead and the decimals become ".00".
            int numberAfterDot = Integer.parseInt(price.substring(price.length()-2,price.length()-1));
            numberAfterDot++;

            if(numberAfterDot<=9){
                newTotalPrice = price.substring(0,price.length()-3)+"."+numberAfterDot+"0";
            }else{
                int numberBeforeDot = Integer.parseInt(price.substring(price.length()-4,price.length()-3));
                numberBeforeDot++;
                newTotalPrice = price.substring(0,price.length()-4)+numberBeforeDot+".00";
            }

        }


        if (BNMRounding==0){
            rounding = "0.00";
        }else if(BNMRounding==1){
            rounding = "-0.01";
        }else if(BNMRounding==2){
            rounding = "-0.02";
        }else if(BNMRounding==3){
            rounding = "+0.02";

        }else if(BNMRounding==4){
            rounding = "+0.01";
        }else if(BNMRounding==5){
            rounding = "0.00";
        }else if(BNMRounding==6){
            rounding = "-0.01";
        }else if(BNMRounding==7){
            rounding = "-0.02";
        }else if(BNMRounding==8){
            rounding = "+0.02";
        }else if(BNMRounding==9){
            rounding = "+0.01";
        }
        round.add(newTotalPrice);
        round.add(rounding);
        return round;
    }

    /**
     * Copies the order extras into a new Orders object. A missing total extra makes
     * Double.parseDouble throw NullPointerException before domain is updated.
     */
    private void mapOrder(Intent intent){
        // mapper : Intent extras to SugarORM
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
     * Each array element becomes one OrderDetail and one Product. The id and orderDetailId are the
     * array index, 0 to n-1, which mapOrderDetailAttribute relies on to link attributes. An
     * exception stops mapping, and rows added before it are kept.
     */
    private void mapOrderDetail(String jsonTempOrder){
        try {
            JSONArray jsonArrayOrder = new JSONArray(jsonTempOrder);

            for(int i =0; i< jsonArrayOrder.length(); i++){

                JSONObject jsonObjectProduct = jsonArrayOrder.getJSONObject(i);

                // mapper : JSON to SugarORM - orderDetail
                orderDetail = new OrderDetail();
                orderDetail.setId(Long.parseLong(String.valueOf(i)));
                orderDetail.setOrderDetailId(Long.parseLong(String.valueOf(i)));
                orderDetail.setQuantity(jsonObjectProduct.getInt("product_qty"));
                orderDetail.setProductId(jsonObjectProduct.getInt("product_id"));
                orderDetail.setUnitPrice(Double.parseDouble(jsonObjectProduct.getString("product_price")));
                orderDetail.setTotalPrice(Double.parseDouble(jsonObjectProduct.getString("total_price")));

                // mapper : JSON to SugarORM - product
                product = new Product();
                product.setId(jsonObjectProduct.getLong("product_id"));
                product.setName(jsonObjectProduct.getString("product_name"));
                product.setFullname(jsonObjectProduct.getString("product_fullname"));
                productList.add(product);
                orderDetail.setProduct(product);

                orderDetailList.add(orderDetail);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Reads parallel comma-separated fields for each element. For example, attribute_id "3,5" with
     * attribute_detail_id "7,2" gives two rows linked to orderDetailList entry i. Elements with an
     * empty attribute_id are skipped. Shorter name, detail or price lists throw, and the catch
     * below ends all remaining mapping.
     */
    private void mapOrderDetailAttribute(String jsonTempOrder){

        try {
            JSONArray jsonArrayOrder = new JSONArray(jsonTempOrder);

            for(int i =0; i< jsonArrayOrder.length(); i++){

                JSONObject jsonObjectProduct = jsonArrayOrder.getJSONObject(i);
                // initialise orderDetailAttribute
                orderDetailAttribute = new OrderDetailAttribute();

                if (TextUtils.isEmpty(jsonObjectProduct.getString("attribute_id"))) {
                    continue;
                }
                List<String> attributeIdList = Arrays.asList(jsonObjectProduct.getString("attribute_id").split(","));
                List<String> attributeNameList = Arrays.asList(jsonObjectProduct.getString("attribute_name").split(","));
                List<String> attributeDetailIdList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_id").split(","));
                List<String> attributeDetailNameList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_name").split(","));
                List<String> attributeDetailPriceList = Arrays.asList(jsonObjectProduct.getString("attribute_detail_price").split(","));

                for(int index =0; index<attributeIdList.size(); index++){

                    // mapper : JSON to SugarORM - orderDetailAttribute
                    orderDetailAttribute.setOrderDetailId(orderDetailList.get(i).getOrderDetailId());
                    orderDetailAttribute.setAttributeId(Long.parseLong(attributeIdList.get(index)));
                    orderDetailAttribute.setAttributeOptionId(Long.parseLong(attributeDetailIdList.get(index)));
                    // The row is added and saved before a fresh object is created, so each list
                    // entry is a separate row.
                    orderDetailAttributeList.add(orderDetailAttribute);
                    //save the orderDetailAttribute here
                    orderDetailAttribute.save();
                    //reinitialise the object again
                    orderDetailAttribute = new OrderDetailAttribute();

                    // mapper : JSON to SugarORM - attribute
                    attribute = new Attribute();
                    attribute.setId(Long.parseLong(attributeIdList.get(index)));
                    attribute.setName(attributeNameList.get(index));
                    attributeList.add(attribute);
                    //save the attribute here
                    attribute.save();

                    // mapper : JSON to SugarORM - attributeOption
                    attributeOption = new AttributeOption();
                    attributeOption.setId(Long.parseLong(attributeDetailIdList.get(index)));
                    attributeOption.setName(attributeDetailNameList.get(index));
                    attributeOption.setPrice(Double.parseDouble(attributeDetailPriceList.get(index)));
                    attributeOptionList.add(attributeOption);
                    //save the attributeOption here
                    attributeOption.save();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Removes order rows and deletes their SQLITE_SEQUENCE entries so new autoincrement ids start
     * again from 1.
     */
    private void deleteDatabase(){
        //debug - delete the records
        Orders.deleteAll(Orders.class);
        OrderDetail.deleteAll(OrderDetail.class);
        OrderDetailAttribute.deleteAll(OrderDetailAttribute.class);
        //set the next id to 1 again - on the others
        Orders.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ORDERS'");
        Orders.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ORDER_DETAIL'");
        Orders.executeQuery("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ORDER_DETAIL_ATTRIBUTE'");
    }

    /**
     * Empties the detail, attribute and option lists. productList is not cleared here.
     */
    private void reset(){

        orderDetailList.clear();
        orderDetailAttributeList.clear();
        orderDetailList.clear();
        orderDetailAttributeList.clear();
        attributeList.clear();
        attributeOptionList.clear();
    }

    /**
     * Current local time in year-month-day hour:minute:second form.
     */
    public  String getCurrentDatetime () {
        Date date = new Date();
        String strDateFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.getDefault());
        String formattedDate = sdf.format(date);
        return formattedDate;
    }

    /**
     * Finishes a print job: feeds five lines, cuts using the given mode, then sends the clean
     * command.
     */
    private void SetFeedCutClean(int iMode) {
        mSerial.write( PrintCmd.PrintFeedline(5) );
        mSerial.write( PrintCmd.PrintCutpaper(iMode) );
        mSerial.write(PrintCmd.SetClean());
    }

    /**
     * Sends the rotation, alignment and underline fields before the receipt text.
     */
    private void SetCommonSettings() {
        mSerial.write( PrintCmd.SetRotate(Rotate) );
        mSerial.write(PrintCmd.SetAlignment(Align));
        mSerial.write(PrintCmd.SetUnderline(Underline));
    }


    /**
     * Current local date as day-month-year for the receipt header.
     */
    public String getCurrentDate () {
        Date date = new Date();
        String strDateFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.getDefault());
        String formattedDate = sdf.format(date);
        return formattedDate;
    }

    /**
     * Current local time as 24-hour hours, minutes and seconds for the receipt header.
     */
    public String getCurrentTime () {
        Date date = new Date();
        String strDateFormat = "HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.getDefault());
        String formattedDate = sdf.format(date);
        return formattedDate;
    }

    /**
     * Releases the printer and scanner while the screen is hidden. Clearing scanState makes
     * onStart reopen the scanner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mSerial.closeUsbDevice();
        b.closeDev();
        scanState = false;
    }
    /**
     * Stops polling, closes the chooser, stops the reader thread and unregisters the USB receiver
     * before releasing the devices.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mHandlerTask);
        if (payDialog!=null) {
            payDialog.dismiss();
        }
        if (scanThread!=null) {
            scanThread.interrupt();
            scanThread=null;
        }
        unregisterReceiver(mUsbReceiver);
        mSerial.closeUsbDevice();
        super.onDestroy();
        b.closeDev();
    }



    class ScanThread extends Thread{

    }
}
