/*
 * Runs the checkout screen for an order handed over in the launching intent. It uploads the order
 * to get a server order id, then asynchronously fetches the payment methods and the printer list.
 * It shows one button per payment method. A QR method asks the server for a payment code, shows it
 * as a QR image and polls the order status every second until paid or failed. The scan method
 * reads the customer's code from a barcode scanner thread and submits it. A confirmed payment
 * prints the receipt over USB and ends the process. Calls share state through fields:
 * retrieveIntent must run first, because domain, keycode and the order lists come from the intent.
 */
package com.zentanor.i3sos.payment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentanor.i3sos.R;
import com.zentanor.i3sos.net.HttpPaymentResponse;
import com.zentanor.i3sos.net.HttpUploadOrder;
import com.zentanor.i3sos.orm.Attribute;
import com.zentanor.i3sos.orm.AttributeOption;
import com.zentanor.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.OrderDetailAttribute;
import com.zentanor.i3sos.orm.Orders;
import com.zentanor.i3sos.orm.PaymentInfo;
import com.zentanor.i3sos.payment.PO.PayMethod;
import com.zentanor.i3sos.payment.PO.Printer;
import com.zentanor.i3sos.payment.service.ApiService;
import com.zentanor.i3sos.payment.utils.ZXingUtils;
import com.zentanor.i3sos.scan.Vbar;
import com.zentanor.i3sos.util.Constant;
import com.zentanor.i3sos.util.Utils;
import com.printsdk.cmd.PrintCmd;
import com.printsdk.usbsdk.UsbDriver;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import me.leefeng.promptlibrary.PromptDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class PaymentActivity extends AppCompatActivity {
    /**
     * Found by the same id as view_pay, so the method buttons added by addButton appear in the
     * panel that the QR view replaces.
     */
    private LinearLayout contentView;
    /**
     * The current loading dialog. Each showLoading replaces it, so hideLoading and the network
     * callbacks dismiss only the newest one.
     */
    ZLoadingDialog dialog;
    /**
     * Milliseconds between one status reply and the next status request.
     */
    private static final int INTERVAL = 1000;
    /**
     * Replaced in getOrderInfo by the id the upload returns, or "0" when the server gives none.
     */
    private String order_id = "144";
    /**
     * Replaced in retrieveIntent by the order's own keycode before any request uses it.
     */
    private String keycode = "XXXX-XXXX-XXXX-XXXX";
    /**
     * Replaced by the intent's "domain" extra. It is the Retrofit base URL and is passed to the
     * upload and status tasks; Retrofit 2 requires a base URL ending in "/".
     */
    String domain = "https://cms.example/staging/api/";
    ImageView imgQrcode;
    Button done;
    Button btnBack;
    View view_pay;
    View view_qrcode;
    TextView qrcode_info;
    /**
     * Value of the last chosen payment method. Every do* call overwrites it, and
     * startRepeatingTask copies it into the status query.
     */
    String strMethod = "wechat";
    /**
     * Filled later by the asynchronous printer request. stopRepeatingTask prints only if an entry
     * of type "USB" is present, so it stays empty when that request fails.
     */
    private ArrayList<Printer> printerArrayList = new ArrayList<>();
    /**
     * These three are set from the intent extras in retrieveIntent and are read by the upload and
     * by receiptOutput.
     */
    private Orders orders;
    private ArrayList<OrderDetail> orderDetailList;
    private ArrayList<OrderDetailAttribute> orderDetailAttributeList;

    //region Print Variable
    byte[] bytes = null;
    /**
     * Rotation, alignment and underline are written to the printer by SetCommonSettings before
     * each receipt.
     */
    private int Rotate = 0;
    private int Align = 0;
    private int Hriseat = 2;
    private int Underline = 0;
    /**
     * Kept as text and parsed to an int in printTick, so it must stay a valid integer string.
     */
    private String Linespace = "10";
    /**
     * Created in getFTDriverService. printTick and the USB receiver use it, so initPrintDevice
     * must run before either.
     */
    UsbDriver mSerial;
    /**
     * Set by getPrintTypeByLanguage: 0 when the device language is Chinese, 1 otherwise.
     */
    public int m_intLanguage = 0;
    /**
     * First holds a language constant and is then overwritten in initPayment with the receipt text
     * that printTick prints.
     */
    public String m_strPrintData = "";
    public String m_strLanguage1 = Constant.m_strUS1;
    public String m_strLanguage2 = Constant.m_strUS2;
    public String m_strLanguage3 = Constant.m_strUS3;
    public String m_strLanguage4 = Constant.m_strUS4;
    //endregion

    //region Scan Variable
    final int SERIAL_BAUDRATE = 115200;
    /**
     * Opened by vbarOpen, polled by the scan thread and closed in onDestroy.
     */
    Vbar vbar = new Vbar();
    /**
     * Result of the last vbarOpen. While it is false, doScanCodeForAlipay tries to open the
     * scanner again.
     */
    boolean scanState = false;
    TextView scanText = null;
    /**
     * Prompt shown while waiting for a code. The scan thread dismisses it once it gets a numeric
     * code.
     */
    AlertDialog scandialog;
    /**
     * Holds the only scan thread the activity tracks. Starting a new one interrupts the previous
     * one first.
     */
    Thread scanThread = null;
    Button alipay;
    Button wxpay;
    //endregion

    //region Payment Status Variable
    JSONObject orderStatusParams = new JSONObject();
    /**
     * Last successfully parsed status reply. The success branch reads its nested "payment" object.
     */
    JSONObject jsonObjectPaymentResponse = new JSONObject();
    /**
     * Written on the polling worker thread and read in the runnable it posts to the main thread.
     */
    String paymentResponseMessage = "";
    private String paymentStatus = "-1"; // -1 = failed(nothing occur) 0 = failed(after response occur) 1 = success
    /**
     * Default text for the failure dialog. A reply with status "0" replaces it with the server's
     * "message".
     */
    private String paymentMessage = "Payment failed, please try again.";
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        // Returns from the QR view to the list of payment methods.
        done = (Button)findViewById(R.id.bt_toPay);
        view_pay = (View)findViewById(R.id.view_pay);
        view_qrcode = (View)findViewById(R.id.show_qrcode);
        imgQrcode = (ImageView) findViewById(R.id.img_qrCode);
        qrcode_info = (TextView) findViewById(R.id.qrcode_info);
        contentView = (LinearLayout) findViewById(R.id.view_pay);
        btnBack = findViewById(R.id.btnBack);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view_pay.setVisibility(View.VISIBLE);
                view_qrcode.setVisibility(View.GONE);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                exitSystem();
            }
        });

        // Runs after the view lookups, because the payment steps show dialogs, add buttons and
        // switch these views.
        initPayment();
    }

    /**
     * finish alone would leave the process running. System.exit(0) also ends pending timers,
     * threads and callbacks.
     */
    private void exitSystem() {
        this.finish();
        System.exit(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stops the pending status poll and the scan thread before releasing the USB receiver, the
     * printer and the scanner.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mHandlerTask);
        if(scanThread != null) {
            scanThread.interrupt();
        }
        unregisterReceiver(mUsbReceiver);
        mSerial.closeUsbDevice();
        super.onDestroy();
        vbar.closeDev();
    }

    // Initialize the Payment Page
    public void initPayment(){
        showLoading();
        retrieveIntent(this.getIntent());
        getPaymentMethod();
        getPrinterConfig();
        getOrderInfo();
        initPrintDevice();
        m_strPrintData = receiptOutput(orders, orderDetailList, orderDetailAttributeList);
        if(!scanState)
            initScanDevice();
        hideLoading();
    }

    // Call API to initialize order
    public void getOrderInfo(){
        String uploadOrderResponse = "";
        HttpUploadOrder uploadOrder = new HttpUploadOrder(orders, orderDetailList, orderDetailAttributeList, domain);
        try {
            uploadOrderResponse = uploadOrder.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        JSONObject jsonObjectUploadOrder = new JSONObject();
        PaymentInfo paymentInfo = new PaymentInfo();
        try {
            // An empty or unparsable response throws JSONException, which shows the error and
            // hides the method list. For {"order_id":"152"} order_id becomes "152". A missing key
            // also throws.
            jsonObjectUploadOrder = new JSONObject(uploadOrderResponse == null ? "" : uploadOrderResponse);
            // An id of "0" is kept as "0", the same value used when the server gives none.
            if(jsonObjectUploadOrder.getString("order_id") != null && !jsonObjectUploadOrder.getString("order_id").equals("0")){
                paymentInfo.setOrder_id(jsonObjectUploadOrder.getString("order_id"));
            } else {
                paymentInfo.setOrder_id("0");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A failed upload leaves no order to pay for: the error shows and no pay method is offered.
            showMsgDialog(getString(R.string.payment_error), paymentMessage);
            view_pay.setVisibility(View.GONE);
        }

        // Only the order id leaves this method; the amount and email stay in the local
        // PaymentInfo.
        paymentInfo.setAmount(String.valueOf(orders.getGrandTotal()));
        paymentInfo.setEmail("payer@shop.example");

        order_id = paymentInfo.getOrder_id();
    }

    // Call API to get Printer Config
    public void getPrinterConfig(){
        Retrofit retrofit = new Retrofit
                .Builder().baseUrl(domain)
                .addConverterFactory(
                        ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        Call<String> resultCall = service.getPrinterConfig();
        resultCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String resultStr = response.body();
                // body() is null for a non-2xx reply, and response.message() is then the HTTP
                // reason phrase.
                if (resultStr == null) {
                    showMsgDialog(getString(R.string.No_print), response.message());
                    return;
                }
                try {
                    JSONObject resultObj = new JSONObject(resultStr);
                    // Status 0 means the server refused. Any other value is read as a "printer"
                    // array.
                    int ret = resultObj.getInt("status");
                    if (ret == 0) {
                        String msg = "init print error!";
                        showMsgDialog(getString(R.string.No_print),msg);
                    } else {
                        JSONArray arrObj = resultObj.getJSONArray("printer");
                        // A missing field in one entry throws and stops the loop, so entries
                        // before it stay in the list and later ones are dropped.
                        for(int i = 0; i < arrObj.length();i++) {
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
                t.printStackTrace();
                Log.i("test", String.valueOf(t.getMessage()));
            }
        });
    }

    // Call API to get Payment Method based on settings from CMS
    public void getPaymentMethod(){
        // domain is null when the intent lacks the "domain" extra; then no request is made.
        if(domain != null) {
            Retrofit retrofit = new Retrofit
                    .Builder().baseUrl(domain)
                    .addConverterFactory(
                            ScalarsConverterFactory.create())
                    .build();
            ApiService service = retrofit.create(ApiService.class);
            Call<String> resultCall = service.getPaymentMethod();
            resultCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    String resultStr = response.body();
                    if (resultStr == null) {
                        showMsgDialog(getString(R.string.pay_error), response.message());
                        return;
                    }
                    try {
                        JSONObject resultObj = new JSONObject(resultStr);
                        int ret = resultObj.getInt("status");
                        if (ret == 0) {
                            String msg = "init payment error!";
                            showMsgDialog(getString(R.string.pay_error), msg);
                        } else {
                            JSONArray arrObj = resultObj.getJSONArray("payment_method");
                            for(int i = 0; i < arrObj.length();i++) {
                                JSONObject obj = arrObj.getJSONObject(i);
                                PayMethod payMethod = new PayMethod();
                                payMethod.setName(obj.getString("name"));
                                payMethod.setValue(obj.getString("value"));
                                payMethod.setStatus(obj.getString("status"));
                                payMethod.setDescription(obj.getString("description"));
                                String id = obj.getString("id");
                                payMethod.setId(id);
                                addButton(payMethod);
                            }
                        }
                    } catch (JSONException e) {
                        Log.i("info", "解决数据异常");
                        showMsgDialog(getString(R.string.json_error), e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    t.printStackTrace();
                    Log.i("test", String.valueOf(t.getMessage()));
                }
            });
        }else {
            showMsgDialog("net", "net error");
        }
    }

    // Initialize & Connect to Barcode Scanner
    public void initScanDevice(){
        scanText=(TextView)PaymentActivity.this.findViewById(R.id.scanText);

        scanState = vbar.vbarOpen();
        if (scanState == true)
        {
            Log.i("scan","开起扫描读起线程！");
            toastShow(getString(R.string.scan_success));
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
            builder.setTitle("设备连接状态");
            builder.setMessage("连接失败");
            builder.setPositiveButton("确认", null);
            builder.show();

            toastShow(getString(R.string.scan_error));
            Log.v("#####################", "open fail");
        }
    }

    // Read Barcode Scanner
    public void scanThread(final String strMethod){
        if(scanThread != null) {
            scanThread.interrupt();
        }
        scanThread= new Thread(){
            // volatile because the main thread clears it and the scan thread reads it.
            public volatile boolean exit = true;
            public void run(){
                super.run();
                while (exit) {
                    final String str=vbar.getResultsingle();
                    if(str != null){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scanText.setText(str+ "\r\n");
                                Log.i("scan",str);
                                if(!Utils.isNumeric(str)){
                                    toastShow(getString(R.string.barcode_error));
                                } else {
                                    callScanCodeForAlipay(str, strMethod);
                                    scandialog.dismiss();
                                    exit = false;
                                }
                            }
                        });
                    }
                    // An interrupt during the sleep, or one already pending when the sleep starts,
                    // throws here and ends the loop.
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };
        scanThread.start();
    }

    // Process Payment
    // Option between:
    // - Wechat Pay
    // - AliPay
    // - Alibarpay -> Scan code
    public void doWxPay(PayMethod method){
        Retrofit retrofit = new Retrofit
                .Builder().baseUrl(domain)
                .addConverterFactory(
                        ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        String order_id = this.order_id;
        String keycode = this.keycode;
        strMethod = method.getValue();
        Call<String> resultCall = service.getWxQrcode(keycode, strMethod, order_id, "pay", domain);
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
                try {
                    JSONObject resultObj = new JSONObject(resultStr);
                    int ret = resultObj.getInt("ret");

                    if (ret == 1) {
                        String msg = resultObj.getString("msg");
                        showMsgDialog(getString(R.string.pay_error), msg);
                        return;
                    } else {
                        JSONObject msgObj = resultObj.getJSONObject("msg");
                        if(msgObj.getString("result_code").equals("SUCCESS") && msgObj.getString("return_code").equals("SUCCESS")){
                            String code_url = msgObj.getString("code_url");
                            showQrcode(code_url);
                            startRepeatingTask();
                        }else {
                            showMsgDialog(getString(R.string.pay_error), "pay fail!");
                        }
                    }
                } catch (JSONException e) {
                    Log.i("info", "支付解析数据异常");
                    showMsgDialog(getString(R.string.json_error), e.getMessage());
                }
                // Runs after every parsed outcome. Error paths that went through showMsgDialog
                // have already hidden the loader.
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
                Log.i("test", String.valueOf(t.getMessage()));
                dialog.dismiss();
            }
        });
        // Set at once, before any reply arrives, so the QR view shows the method's description.
        qrcode_info.setText(method.getDescription());
    }

    // AliPay
    public void doAliPay(PayMethod method){
        Retrofit retrofit = new Retrofit
                .Builder().baseUrl(domain)
                .addConverterFactory(
                        ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        String order_id = this.order_id;
        String keycode = this.keycode;
        strMethod = method.getValue();
        Call<String> resultCall = service.getWxQrcode(keycode, strMethod, order_id, "pay", domain);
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
                try {
                    JSONObject resultObj = new JSONObject(resultStr);
                    int ret = resultObj.getInt("ret");
                    if (ret == 0) {
                        String msg = resultObj.getString("msg");
                        showMsgDialog(getString(R.string.pay_error), msg);
                        dialog.dismiss();
                        return;
                    } else {
                        String code_url = resultObj.getString("qrcode");
                        showQrcode(code_url);
                        startRepeatingTask();
                    }
                } catch (JSONException e) {
                    Log.i("info", "支付解析数据异常");
                    showMsgDialog(getString(R.string.json_error), e.getMessage());
                }
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
                Log.i("test", String.valueOf(t.getMessage()));
                dialog.dismiss();
            }
        });
        qrcode_info.setText(method.getDescription());
    }

    // Call API to process payment
    // with url strMethod = alibarpay
    public void callScanCodeForAlipay(String code, String method){
        showLoading(getString(R.string.paying));
        Retrofit retrofit = new Retrofit
                .Builder().baseUrl(domain)
                .addConverterFactory(
                        ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        String order_id = this.order_id;
        String keycode = this.keycode;
        strMethod = method;
        Call<String> resultCall = service.getScanPay(keycode, strMethod, order_id, "pay", domain,code);

        resultCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String resultStr = response.body();
                // This return skips the finally block below, but showMsgDialog hides the loader
                // itself.
                if (resultStr == null) {
                    showMsgDialog(getString(R.string.pay_error), response.message());
                    return;
                }
                Log.e("test", response.body());
                try {
                    JSONObject resultObj = new JSONObject(resultStr);
                    int ret = resultObj.getInt("ret");
                    if (ret == 0) {
                        String msg = resultObj.getString("msg");
                        showMsgDialog(getString(R.string.pay_error), msg);
                        dialog.dismiss();
                    } else {
                        // Prints without checking the printer list; printTick prints nothing if
                        // the USB device does not open.
                        printTick();
                        PromptDialog promptDialog = new PromptDialog(PaymentActivity.this);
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
                Log.i("test", String.valueOf(t.getMessage()));
            }
        });
    }

    // Launch Scan Dialog
    public void doScanCodeForAlipay(PayMethod payMethod){
        if(!scanState) {
            showLoading();
            initScanDevice();
            hideLoading();
        }
        scanThread(payMethod.getValue());
        if(scanState == true){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("操作提示");
            builder.setMessage("请出示您的支付二维码！");
            // The prompt cannot be dismissed any other way, so this button is the only way to stop
            // waiting for a code.
            builder.setPositiveButton("取消交易", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(scanThread != null) {
                        scanThread.interrupt();
                    }
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            scandialog = builder.create();
            scandialog.show();
        }
    }

    // region Check Status

    // Start Repeating Task
    // before calling API to check order status
    void startRepeatingTask() {
            try {
                orderStatusParams.put("keycode", keycode);
                orderStatusParams.put("method", strMethod);
                orderStatusParams.put("action", "status");
                orderStatusParams.put("order_id", order_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mHandlerTask.run();
    }

    // Check Order Status
    Handler mHandler = new Handler();
    /**
     * Builds a query such as keycode=K&method=alipay&action=status&order_id=152, with values not
     * URL-encoded. It starts the status task, waits for its result on a new worker thread and
     * judges the reply on the main thread.
     */
    Runnable mHandlerTask = new Runnable()
    {
        @Override
        public void run() {

            String strParams = "";
            try {
                strParams = "keycode="+orderStatusParams.getString("keycode")+"&method="+orderStatusParams.getString("method")+"&action="+orderStatusParams.getString("action")+"&order_id="+orderStatusParams.getString("order_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final HttpPaymentResponse paymentResponse = new HttpPaymentResponse(strParams, domain);
            paymentResponse.execute();

            // The reply is awaited on a worker thread and handled back on the main thread, so a slow
            // network does not freeze the screen; a reply after the screen is gone is dropped.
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
                            if (isDestroyed()) {
                                return;
                            }

            try {
                // A null reply returns before the next poll is scheduled, so polling ends there.
                if (paymentResponseMessage == null) {
                    return;
                }
                System.out.println("Inside try " + paymentResponseMessage);
                jsonObjectPaymentResponse = new JSONObject(paymentResponseMessage);
                // If parsing fails, paymentStatus keeps the previous reply's value, and that value
                // decides the branch below.
                paymentStatus = jsonObjectPaymentResponse.getString("status");
                if(paymentStatus.equals("0")) {
                    paymentMessage = jsonObjectPaymentResponse.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Scheduled before the status is judged, so each branch that ends polling must remove
            // this callback. Status "-1" or an unknown value keeps polling.
            mHandler.postDelayed(mHandlerTask, INTERVAL);
            System.out.println("Looping and waiting for payment : status = " + paymentStatus);

            if (paymentStatus.equals("1")){ // if success
                try {
                    // Status "1" ends polling only when the nested payment_status is also "1";
                    // otherwise the next poll stays scheduled.
                    if(jsonObjectPaymentResponse.getJSONObject("payment").getString("payment_status").equals("1")){
                       stopRepeatingTask();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if(paymentStatus.equals("0")) { // if failed
                // A failure cancels the next poll and shows the server's message; the user may
                // then choose another method.
                mHandler.removeCallbacks(mHandlerTask);
                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
                builder.setTitle(getString(R.string.payment_error));
                builder.setMessage(paymentMessage);

                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
            }

                        }
                    });
                }
            }).start();
        }
    };
    //endregion

    // Utilities
    // region Utilities
    public void retrieveIntent(Intent intent){
        Bundle bundle = intent.getExtras();
        orders = bundle.getParcelable("orders");
        keycode = this.orders.getKeycode();
        domain = intent.getStringExtra("domain");
        orderDetailList = (ArrayList<OrderDetail>) bundle.getSerializable("orderDetailList");
        orderDetailAttributeList = (ArrayList<OrderDetailAttribute>) bundle.getSerializable("orderDetailAttributeList");
    }

    /**
     * The PayMethod rides in the view's tag, so the shared listener recovers it from whichever
     * button was pressed.
     */
    public void addButton(PayMethod payMethod){
        Button button = new Button(this);
        button.setText(payMethod.getName());
        button.setTag(payMethod);
        contentView.addView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("sos", "button click");
                swithPay((PayMethod) v.getTag());
            }
        });
    }

    /**
     * Runs exitSystem on the Timer's own thread after 2000 ms, which leaves the success prompt on
     * screen that long.
     */
    public void scheduleTask(){
        TimerTask task = new TimerTask()
        {
            @Override
            public void run() {
                exitSystem();
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 2000);
    }

    /**
     * Shows a non-cancelable success dialog and cancels the pending poll. Its OK button prints one
     * receipt if any listed printer has type "USB" (any case), even when several do, then ends the
     * app.
     */
    void stopRepeatingTask() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
        builder.setTitle(getString(R.string.payment_success));
        builder.setMessage(R.string.payment_success_detail);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                for (Printer printer : printerArrayList) {
                    if(printer.getType().equalsIgnoreCase("USB")) {
                        printTick();
                        break;
                    }
                }
                dialog.dismiss();
                exitSystem();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
        mHandler.removeCallbacks(mHandlerTask);
    }

    /**
     * Dispatches on the method's value string; a value other than the three cases does nothing.
     */
    public void swithPay(PayMethod payMethod){
        switch (payMethod.getValue()){
            case "alipay":
                doAliPay(payMethod);
                break;
            case "wechat":
                doWxPay(payMethod);
                break;
            case "alibarpay":
                doScanCodeForAlipay(payMethod);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the loader first, so the message is not left under a spinner. The dialog can only be
     * closed with its OK button.
     */
    public void showMsgDialog(String title, String msg){
        hideLoading();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(PaymentActivity.this);
        builder.setTitle(title);
        builder.setMessage(msg);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Needs showLoading to have run at least once, since dialog starts out null.
     */
    public void hideLoading(){dialog.dismiss();}

    public void showLoading(String msg){
        dialog = new ZLoadingDialog(PaymentActivity.this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)
                .setLoadingColor(Color.BLACK)
                .setHintText(msg)
                .setCanceledOnTouchOutside(false)
                .show();
    }

    public void showLoading(){
        dialog = new ZLoadingDialog(PaymentActivity.this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)
                .setLoadingColor(Color.BLACK)
                .setHintText("Loading...")
                .setCanceledOnTouchOutside(false)
                .show();

    }

    /**
     * A code that fails URL-decoding is used as received. The result is drawn as a 500 by 500
     * pixel QR bitmap, and the method list is swapped for the QR view.
     */
    public void showQrcode(String msg) {
        Log.i("msg",msg);
        try{
            msg = URLDecoder.decode(msg,"UTF-8");
        }catch (Exception e){

        }
        Bitmap bitmap  = ZXingUtils.createQRImage(msg, 500, 500);
        imgQrcode.setImageBitmap(bitmap);
        view_pay.setVisibility(View.GONE);
        view_qrcode.setVisibility(View.VISIBLE);

        dialog.dismiss();
    }

    /**
     * Day-month-year in the device locale. It is read each time, so the receipt carries the moment
     * it was built.
     */
    public String getCurrentDate(){
        Date date = new Date();
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        String register_date = fmt.format(date);
        return register_date;
    }

    /**
     * 24-hour clock, with seconds.
     */
    public String getCurrentTime(){
        Date date = new Date();
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String register_time = fmt.format(date);
        return register_time;
    }
    //endregion

    // Print
    // region Print
    public void printOrder(){
        Intent pintent = new Intent();
        pintent.setAction("com.lorrirex.print.PRINT");
        pintent.putExtra("ACTION","1");
        pintent.putExtra("DATA","{\"PRINT\":\""+m_strPrintData+"\"}");
        sendBroadcast(pintent);
    }

    /**
     * The language is chosen first, so that bytes get an initial value before the USB driver is
     * created.
     */
    public void initPrintDevice(){
        getPrintTypeByLanguage();
        getFTDriverService();
    }

    /**
     * Opens the USB printer on every call and prints nothing if that fails. The settings are
     * written before the text they shape, and the feed, cut and clear commands come last.
     */
    public void printTick() {
        if(mSerial.openUsbDevice(SERIAL_BAUDRATE)){
            bytes = PrintCmd.PrintString(m_strPrintData, 1);
            SetCommonSettings();
            mSerial.write(PrintCmd.SetSizetext(8,8));
            // Line spacing comes from the Linespace string, 10 by default.
            mSerial.write(PrintCmd.SetLinespace(Integer.valueOf(Linespace).intValue()));
            mSerial.write(bytes, bytes.length);
            SetFeedCutClean(0);
        }
    }

    /**
     * printTick passes 0 as the cut mode.
     */
    private void SetFeedCutClean(int iMode) {
        mSerial.write(PrintCmd.PrintFeedline(5));//打印机切纸，走纸5行
        mSerial.write(PrintCmd.PrintCutpaper(iMode));
        mSerial.write(PrintCmd.SetClean());
    }

    private void SetCommonSettings() {
        mSerial.write(PrintCmd.SetRotate(Rotate));
        mSerial.write(PrintCmd.SetAlignment(Align));
        mSerial.write(PrintCmd.SetUnderline(Underline));
    }

    private void toastShow(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Creates the driver and hands it the receiver through Utils.getDriver. The result of the open
     * attempt is ignored, because printTick opens the device again anyway.
     */
    private void getFTDriverService(){
        mSerial = new UsbDriver((UsbManager)getSystemService(Context.USB_SERVICE), this);
        Utils.getDriver(mSerial, mUsbReceiver, this);
        if(mSerial.openUsbDevice(SERIAL_BAUDRATE)){
        }
    }

    /**
     * Chinese selects the CN data but leaves the m_strLanguage fields at their US defaults. Any
     * other language selects the US data and US strings.
     */
    private void getPrintTypeByLanguage(){
        if (Utils.isZh(this))
            m_intLanguage = 0;
        else
            m_intLanguage = 1;

        if(m_intLanguage == 0){
            m_strPrintData = Constant.m_PrintDataCN;
        }else{
            m_strPrintData = Constant.m_PrintDataUS;
            m_strLanguage1 = Constant.m_strUS1;
            m_strLanguage2 = Constant.m_strUS2;
            m_strLanguage3 = Constant.m_strUS3;
            m_strLanguage4 = Constant.m_strUS4;
        }
        if (bytes==null)
            bytes = PrintCmd.PrintString(m_strPrintData,1);
    }

    /**
     * Builds plain receipt text with tab alignment. Each item line pads or cuts the product name
     * to 10 characters, so "Chicken Rice Set" prints as "Chicken Ri" and "Tea" gets seven trailing
     * spaces. When orderDetailList has items, orderDetailAttributeList must not be null.
     */
    private String receiptOutput(Orders orders, ArrayList<OrderDetail> orderDetailList, ArrayList<OrderDetailAttribute> orderDetailAttributeList) {
        StringBuilder output = new StringBuilder();
        output.append(getString(R.string.welcome_to) + " " + "Sample Store" + "\n");
        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.receipt_date) + "\t\t     " + getCurrentDate() + "\n");
        output.append(getString(R.string.receipt_time) + "\t\t     " + getCurrentTime() + "\n");
        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.receipt_queue_num) + "\t\t" + orders.getQueueData() + "\n");
        output.append(getString(R.string.receipt_current_queue_num) + "\t" + orders.getQueueCurrent() + "\n");
        output.append(getString(R.string.receipt_num) + "\t   1234567890" + "\n");
        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.receipt_item) + "\t\t" + getString(R.string.quantity) + "\t" + getString(R.string.price) + "\n");
        if(orderDetailList != null) {
            for (int i = 0; i < orderDetailList.size(); i++) {
                String slashedName = orderDetailList.get(i).getProduct().getName();
                if( orderDetailList.get(i).getProduct().getName().length() > 10){
                    slashedName = orderDetailList.get(i).getProduct().getName().substring(0,10);
                }

                String name = String.format("%-10s",slashedName);
                output.append(name + "\t");
                output.append(orderDetailList.get(i).getQuantity() + "\t");
                output.append(orderDetailList.get(i).getUnitPrice() + "\n");

                // Starts at -1 so the first matching attribute always prints its heading.
                long tmpAttrId = -1;

                // Every attribute row is checked against every item, and the per-row database
                // lookups below repeat for each match.
                for (int y = 0; y < orderDetailAttributeList.size(); y++) {
                    // if same order detail id
                    if (orderDetailList.get(i).getOrderDetailId() == orderDetailAttributeList.get(y).getOrderDetailId()) {
                        // A heading prints only when the attribute id differs from the previous
                        // matching row. Rows with attribute 3, 3, 5 print headings for 3 and 5,
                        // while 3, 5, 3 prints 3 twice.
                        if(tmpAttrId != orderDetailAttributeList.get(y).getAttributeId()){
                            // The assignment inside the call updates tmpAttrId for the next
                            // comparison.
                            Attribute attribute = Attribute.findById(Attribute.class, tmpAttrId = orderDetailAttributeList.get(y).getAttributeId());
                            output.append(attribute.getName() + "\n");
                        }

                        AttributeOption attributeDetail = AttributeOption.findById(AttributeOption.class, orderDetailAttributeList.get(y).getAttributeOptionId());
                        output.append(attributeDetail.getName() + "\t\t");
                        output.append(attributeDetail.getPrice() + "\n");

                    }
                }

                // A discount line appears only for a rate above zero.
                if (orderDetailList.get(i).getDiscountRate() > 0.0) {
                    output.append("Discount " + orderDetailList.get(i).getDiscountRate() + "\n");
                }
                output.append("\t\t\t" + orderDetailList.get(i).getTotalPrice() + "\n\n");
            }
        }
        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.receipt_subtotal) + "\t\t" + orders.getSubTotal() + "\n");
        output.append(getString(R.string.receipt_service_tax) + "\t" + orders.getTotalTax() + "\n");
        output.append(getString(R.string.receipt_rounding) + "\t\t" + orders.getRounding() + "\n");
        output.append(getString(R.string.receipt_total) + "\t\t\t" + orders.getGrandTotal() + "\n");
        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.thank_you) + "\n");

        return output.toString();
    }
    //endregion

    //region Broadcast
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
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
    //endregion
}
