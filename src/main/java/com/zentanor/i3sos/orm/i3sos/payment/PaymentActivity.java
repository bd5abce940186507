/*
 * Runs a checkout screen that takes an order from its launching Intent, uploads it to get a server
 * order id, then loads payment methods and printer settings from the server and shows one button
 * per method. A "wechat" or "alipay" button asks the server for a QR code, shows it, and starts
 * mHandlerTask, which keeps querying the payment status until the server reports it paid or
 * failed. An "alibarpay" button instead reads a customer's code from the Vbar scanner on a
 * background thread and submits it in one request. On success, the receipt text built once in
 * initPayment is written to the USB printer through mSerial, and the app exits. The fields domain,
 * keycode, order_id and strMethod feed every request, and the single dialog field holds the
 * current loading dialog that many callbacks dismiss. retrieveIntent must run before any request,
 * because it sets domain, keycode and orders.
 */
package com.zentanor.i3sos.orm.i3sos.payment;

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
import com.zentanor.i3sos.orm.i3sos.net.HttpPaymentResponse;
import com.zentanor.i3sos.orm.i3sos.net.HttpUploadOrder;
import com.zentanor.i3sos.orm.i3sos.orm.Attribute;
import com.zentanor.i3sos.orm.i3sos.orm.AttributeOption;
import com.zentanor.i3sos.orm.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.i3sos.orm.OrderDetailAttribute;
import com.zentanor.i3sos.orm.i3sos.orm.Orders;
import com.zentanor.i3sos.orm.i3sos.orm.PaymentInfo;
import com.zentanor.i3sos.orm.i3sos.payment.PO.PayMethod;
import com.zentanor.i3sos.orm.i3sos.payment.PO.Printer;
import com.zentanor.i3sos.orm.i3sos.payment.service.ApiService;
import com.zentanor.i3sos.orm.i3sos.payment.utils.ZXingUtils;
import com.zentanor.i3sos.orm.i3sos.scan.Vbar;
import com.zentanor.i3sos.orm.i3sos.util.Constant;
import com.zentanor.i3sos.orm.i3sos.util.Utils;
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
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class PaymentActivity extends AppCompatActivity {

    /**
     * Set by retrieveIntent from the "orders" extra; it is used for the upload, the receipt and
     * the grand total.
     */
    private Orders orders;

    private ArrayList<OrderDetail> orderDetailList;

    private ArrayList<OrderDetailAttribute> orderDetailAttributeList;

    /**
     * Replaced in getOrderInfo with the id the server returns, or "0" when the server returns "0";
     * every pay request and status query sends it.
     */
    private String order_id = "144";

    /**
     * Overwritten in retrieveIntent with orders.getKeycode() before any request is made.
     */
    private String keycode = "YOUR_KEYCODE";

    /**
     * Overwritten in retrieveIntent with the "domain" extra; it serves as the Retrofit base URL
     * and is also passed to the upload and status tasks and sent as a request parameter.
     */
    String domain = "http://payments.example/staging/cms/api/";

    /**
     * Each pay call stores its method value here, and startRepeatingTask copies it into
     * orderStatusParams, so the status query names the same method that produced the QR code.
     */
    String strMethod = "wechat";

    /**
     * Bound to the same view id as view_pay, so the payment buttons added by addButton appear and
     * disappear with that panel.
     */
    private LinearLayout contentView;

    /**
     * Filled by the getPrinterConfig callback. Printing after a polled payment happens only when
     * one of its entries has type "USB", so an empty list means no receipt on that path.
     */
    private ArrayList<Printer> printerArrayList = new ArrayList<Printer>();

    /**
     * Encoded receipt bytes. getPrintTypeByLanguage fills them only while they are null, and
     * printTick re-encodes them from m_strPrintData before every print.
     */
    byte[] bytes = null;

    private int Rotate = 0;

    private int Align = 0;

    private int Hriseat = 2;

    private int Underline = 0;

    /**
     * Kept as text but parsed with Integer.valueOf in printTick, so it must stay a decimal number.
     */
    private String Linespace = "10";

    /**
     * 0 when Utils.isZh reports a Chinese locale, 1 otherwise; it selects the print text in
     * getPrintTypeByLanguage.
     */
    public int m_intLanguage = 0;

    /**
     * Starts as a language constant, then initPayment replaces it with the full receipt from
     * receiptOutput; printTick and printOrder print whatever it holds.
     */
    public String m_strPrintData = "";

    public String m_strLanguage1 = Constant.m_strUS1;

    public String m_strLanguage2 = Constant.m_strUS2;

    public String m_strLanguage3 = Constant.m_strUS3;

    public String m_strLanguage4 = Constant.m_strUS4;

    /**
     * Delay in milliseconds between two status queries.
     */
    private static final int INTERVAL = 1000;

    TextView qrcode_info;

    ImageView imgQrcode;

    Button done;

    View view_qrcode;

    View view_pay;

    Button btnBack;

    ZLoadingDialog dialog;

    Button alipay;

    Button wxpay;

    /**
     * The baud rate passed to every openUsbDevice call, both at start-up and when a device is
     * re-attached.
     */
    final int SERIAL_BAUDRATE = 115200;

    /**
     * Created in getFTDriverService, so it stays null until initPrintDevice has run.
     */
    UsbDriver mSerial;

    /**
     * Opened by initScanDevice, read by the scan thread and closed in onDestroy.
     */
    Vbar vbar = new Vbar();

    /**
     * True once vbarOpen has succeeded; initPayment and doScanCodeForAlipay only try to open the
     * scanner while it is false.
     */
    boolean scanState = false;

    TextView scanText = null;

    /**
     * At most one reader thread is kept here; scanThread(String) interrupts the previous one
     * before it replaces it.
     */
    Thread scanThread = null;

    /**
     * Handed to Utils.getDriver with the driver and unregistered in onDestroy. On attach, the
     * driver takes the new device and reopens it at SERIAL_BAUDRATE; on detach, it is only told
     * the device is gone.
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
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

    /**
     * Filled by startRepeatingTask and read on every poll to build the query string.
     */
    JSONObject orderStatusParams = new JSONObject();
    /**
     * Holds the last reply that parsed. A reply that fails to parse leaves both it and
     * paymentStatus unchanged, so the next decision uses the previous values.
     */
    JSONObject jsonObjectPaymentResponse = new JSONObject();
    String paymentResponseMessage = "";
    /**
     * "-1" means no reply has been parsed yet. The poll treats "1" as an answered query and "0" as
     * a failure, in which case the server's message replaces the default text shown in the error
     * dialog.
     */
    private String paymentStatus = "-1", paymentMessage = "Payment failed, please try again.";

    /**
     * The prompt shown while waiting for a customer's code; the scan thread dismisses it once a
     * numeric code is read.
     */
    AlertDialog scandialog;

    /**
     * Created with the Activity on the main thread, so everything posted to it, including each
     * poll, runs on the main thread.
     */
    Handler mHandler = new Handler();

    // Polls the payment status every INTERVAL ms until the payment is confirmed
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            // If any key is missing, getString throws before the assignment, and the query goes
            // out as an empty string.
            String strParams = "";
            try {
                strParams = "keycode=" + orderStatusParams.getString("keycode") + "&method=" + orderStatusParams.getString("method") + "&action=" + orderStatusParams.getString("action") + "&order_id=" + orderStatusParams.getString("order_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The request starts here, and its result is read on the worker thread below.
            final HttpPaymentResponse paymentResponse = new HttpPaymentResponse(strParams, domain);
            paymentResponse.execute();

            // The reply is awaited on a worker thread and handled back on the main thread, so a slow
            // network does not freeze the screen; a reply after the screen is gone is dropped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // get() blocks only the worker thread. On interruption or failure, the
                        // field keeps the previous poll's reply, so that reply is evaluated again.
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
                // A null reply returns before the repost below, so polling stops until
                // startRepeatingTask is called again.
                if (paymentResponseMessage == null) {
                    return;
                }
                System.out.println("Inside try " + paymentResponseMessage);
                jsonObjectPaymentResponse = new JSONObject(paymentResponseMessage);
                paymentStatus = jsonObjectPaymentResponse.getString("status");
                if (paymentStatus.equals("0")) {
                    paymentMessage = jsonObjectPaymentResponse.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The next poll is queued before the status is examined, so every stopping branch
            // below must remove it again; both branches do so with removeCallbacks.
            mHandler.postDelayed(mHandlerTask, INTERVAL);
            System.out.println("Looping and waiting for payment : status = " + paymentStatus);
            // For example, {"status":"1","payment":{"payment_status":"0"}} keeps polling, while
            // the same reply with payment_status "1" goes to stopRepeatingTask. A missing
            // "payment" object is only logged, and polling continues.
            if (paymentStatus.equals("1")) {
                try {
                    if (jsonObjectPaymentResponse.getJSONObject("payment").getString("payment_status").equals("1")) {
                        stopRepeatingTask();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (paymentStatus.equals("0")) {
                mHandler.removeCallbacks(mHandlerTask);
                AlertDialog.Builder b = new AlertDialog.Builder(PaymentActivity.this);
                b.setTitle(getString(R.string.payment_error));
                b.setMessage(paymentMessage);
                b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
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
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        view_pay = findViewById(R.id.view_pay);
        done = (Button) findViewById(R.id.bt_toPay);
        view_qrcode = findViewById(R.id.show_qrcode);
        imgQrcode = (ImageView) findViewById(R.id.img_qrCode);
        qrcode_info = (TextView) findViewById(R.id.qrcode_info);
        contentView = (LinearLayout) findViewById(R.id.view_pay);
        btnBack = (Button) findViewById(R.id.btnBack);

        // Returns from the QR panel to the method list. The status polling started for that QR
        // code keeps running.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view_pay.setVisibility(View.VISIBLE);
                view_qrcode.setVisibility(View.GONE);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSystem();
            }
        });

        // Runs the whole start-up sequence, including a blocking order upload, before onCreate
        // returns.
        initPayment();

    }

    /**
     * Reached from the back button, the OK button of the success dialog, and the timer in
     * scheduleTask after a scanned payment; System.exit ends the process after finish().
     */
    private void exitSystem() {
        finish();
        System.exit(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Uploads the order and waits for the reply, blocking the calling thread (the main thread when
     * called from initPayment). Only the resulting order id leaves this method through the
     * order_id field; the amount and email set on paymentInfo stay local.
     */
    public void getOrderInfo() {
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
            // A null reply becomes "", which the JSONObject constructor rejects, so a failed
            // upload ends in the catch branch.
            jsonObjectUploadOrder = new JSONObject(uploadOrderResponse == null ? "" : uploadOrderResponse);
            // A missing "order_id" key makes getString throw, which also leads to the catch. For
            // example, {"order_id":"57"} stores "57", and {"order_id":"0"} stores "0" without
            // showing any dialog.
            if ((jsonObjectUploadOrder.getString("order_id") != null) && (!jsonObjectUploadOrder.getString("order_id").equals("0"))) {
                paymentInfo.setOrder_id(jsonObjectUploadOrder.getString("order_id"));
            } else {
                paymentInfo.setOrder_id("0");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A failed upload leaves no order to pay for: the error shows and no pay method is offered.
            showMsgDialog(getString(R.string.payment_error), paymentMessage);
            // Hiding view_pay also hides the payment buttons, because contentView is the same
            // view.
            view_pay.setVisibility(View.GONE);
        }
        paymentInfo.setAmount(String.valueOf(orders.getGrandTotal()));
        paymentInfo.setEmail("customer@shop.example");
        order_id = paymentInfo.getOrder_id();
    }

    /**
     * Runs asynchronously through Retrofit, so its callbacks arrive on the main thread, possibly
     * after initPayment has finished. A status of 0 shows a dialog; otherwise each array entry
     * becomes a Printer. A missing field stops the loop with the earlier entries kept.
     */
    public void getPrinterConfig() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(domain)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        Call<String> resultCall = service.getPrinterConfig();
        resultCall.enqueue(new retrofit2.Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Retrofit returns a null body for a non-2xx response, so the HTTP reason text is
                // shown instead.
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
                t.printStackTrace();
                Log.i("test", t.getMessage());
            }
        });
    }

    /**
     * Each entry returned by the server becomes one button, in array order. If parsing fails
     * part-way, the buttons already added stay on screen. A null domain, meaning the Intent had no
     * "domain" extra, shows an error and sends no request.
     */
    public void getPaymentMethod() {
        if (domain != null) {
            Retrofit retrofit = new Retrofit.Builder().baseUrl(domain).addConverterFactory(ScalarsConverterFactory.create()).build();
            ApiService service = retrofit.create(ApiService.class);
            Call<String> resultCall = service.getPaymentMethod();
            resultCall.enqueue(new retrofit2.Callback<String>() {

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
                            for (int i = 0; i < arrObj.length(); i++) {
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
                    Log.i("test", t.getMessage());
                }
            });
        } else {
            showMsgDialog("net", "net error");
        }
    }

    /**
     * showLoading must come first because hideLoading dismisses the dialog field. retrieveIntent
     * must come before the requests that need domain and keycode. getOrderInfo blocks, while the
     * two Retrofit calls may finish after hideLoading.
     */
    public void initPayment() {
        showLoading();
        retrieveIntent(getIntent());
        getPaymentMethod();
        getPrinterConfig();
        getOrderInfo();
        initPrintDevice();
        // Replaces the language text chosen in initPrintDevice, so later prints use this receipt.
        m_strPrintData = receiptOutput(orders, orderDetailList, orderDetailAttributeList);
        if (!scanState) {
            initScanDevice();
        }
        hideLoading();
    }

    /**
     * Opens the scanner and records the result in scanState. On failure, it shows a dialog and a
     * toast, and a later "alibarpay" click tries to open it again.
     */
    public void initScanDevice() {
        scanText = (TextView) findViewById(R.id.scanText);
        scanState = vbar.vbarOpen();
        if (scanState) {
            Log.i("scan", "开起扫描读起线程！");
            toastShow(getString(R.string.scan_success));

        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("设备连接状态");
            builder.setMessage("连接失败");
            builder.setPositiveButton("确认", null);
            builder.show();
            toastShow(getString(R.string.scan_error));
            Log.v("#####################", "open fail");
        }
    }

    /**
     * Starts a reader that polls vbar about once per millisecond. Each non-null result is handled
     * on the main thread: non-numeric text only shows a toast, while numeric text is submitted,
     * closes the prompt and tells the loop to finish. An interrupt ends the loop at the next
     * sleep.
     */
    public void scanThread(final String strMethod) {
        if (scanThread != null) {
            scanThread.interrupt();
        }
        scanThread = new Thread() {
            // Written on the main thread and read by this thread, so volatile makes the change
            // visible to the loop.
            public volatile boolean exit = true;

            @Override
            public void run() {
                super.run();
                while (exit) {
                    final String str = vbar.getResultsingle();
                    if (str != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scanText.setText(str + "\r\n");
                                Log.i("scan", str);
                                if(!Utils.isNumeric(str)){
                                    toastShow(getString(R.string.barcode_error));
                                }else {
                                    callScanCodeForAlipay(str, strMethod);
                                    scandialog.dismiss();
                                    exit = false;
                                }
                            }
                        });
                    }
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

    /**
     * The language is chosen first so the initial print bytes exist before the USB driver is
     * created.
     */
    public void initPrintDevice() {
        getPrintTypeByLanguage();
        getFTDriverService();
    }

    /**
     * Prints nothing if the device cannot be opened. Otherwise it sends rotation, alignment and
     * underline, size 8 by 8, line spacing (10 with the default Linespace), the receipt bytes, and
     * then feed, cut and clear.
     */
    public void printTick() {
        if (!mSerial.openUsbDevice(SERIAL_BAUDRATE)) {
        } else {
            bytes = PrintCmd.PrintString(m_strPrintData, 1);
            SetCommonSettings();
            mSerial.write(PrintCmd.SetSizetext(8, 8));
            mSerial.write(PrintCmd.SetLinespace(Integer.valueOf(Linespace)));
            mSerial.write(bytes, bytes.length);
            SetFeedCutClean(0);
        }
    }

    /**
     * Feeds 5 lines so the text clears the cutter, cuts in the given mode, and then clears the
     * printer's settings.
     */
    private void SetFeedCutClean(int iMode) {
        mSerial.write(PrintCmd.PrintFeedline(5));
        mSerial.write(PrintCmd.PrintCutpaper(iMode));
        mSerial.write(PrintCmd.SetClean());
    }

    private void SetCommonSettings() {
        mSerial.write(PrintCmd.SetRotate(Rotate));
        mSerial.write(PrintCmd.SetAlignment(Align));
        mSerial.write(PrintCmd.SetUnderline(Underline));
    }

    private void toastShow(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the driver on the system USB service and registers mUsbReceiver through
     * Utils.getDriver. The result of this first open is not used, because printTick opens the
     * device again before each print.
     */
    private void getFTDriverService() {
        mSerial = new UsbDriver((UsbManager) getSystemService(Context.USB_SERVICE), this);
        Utils.getDriver(mSerial, mUsbReceiver, this);
        if (mSerial.openUsbDevice(SERIAL_BAUDRATE)) {
        }
    }

    /**
     * Chinese locales get the CN print text; all others get the US text and the US language
     * strings. The bytes are encoded only if still null, so the first call fixes them until
     * printTick re-encodes them.
     */
    private void getPrintTypeByLanguage() {
        if (Utils.isZh(this)) {
            m_intLanguage = 0;
        } else {
            m_intLanguage = 1;
        }
        if (m_intLanguage == 0) {
            m_strPrintData = Constant.m_PrintDataCN;
        } else {
            m_strPrintData = Constant.m_PrintDataUS;
            m_strLanguage1 = Constant.m_strUS1;
            m_strLanguage2 = Constant.m_strUS2;
            m_strLanguage3 = Constant.m_strUS3;
            m_strLanguage4 = Constant.m_strUS4;
        }
        if (null == bytes) {
            bytes = PrintCmd.PrintString(m_strPrintData, 1);
        }
    }

    /**
     * The PayMethod is stored as the view tag, so the click handler gets the right method back
     * from the clicked view.
     */
    public void addButton(PayMethod payMethod) {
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
     * Values other than the three listed are ignored, so a server method with an unknown value
     * produces a button that does nothing.
     */
    public void swithPay(PayMethod payMethod) {
        switch (payMethod.getValue()) {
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
     * Stops the queued poll and the reader thread before releasing the receiver and USB device;
     * the scanner device is closed last.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mHandlerTask);
        if (scanThread != null) {
            scanThread.interrupt();
        }
        unregisterReceiver(mUsbReceiver);
        mSerial.closeUsbDevice();
        super.onDestroy();
        vbar.closeDev();
    }

    /**
     * Submits a scanned customer code in a single request, with no status polling: a reply whose
     * "ret" is nonzero counts as paid, so the receipt prints, a success prompt shows, and
     * scheduleTask exits two seconds later. A "ret" of 0 shows the server's "msg". The finally
     * block closes the loading dialog on every path that parses.
     */
    public void callScanCodeForAlipay(String code, String method) {
        showLoading(getString(R.string.paying));
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(domain)                                            //配置BaseUrl
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        // The current order id and keycode are copied into locals for this request.
        final String order_id = this.order_id;
        final String keycode = this.keycode;
        strMethod = method;
        Call<String> resultCall = service.getScanPay(keycode, strMethod, order_id, "pay", domain, code);
        resultCall.enqueue(new retrofit2.Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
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
                    }
                    printTick();
                    PromptDialog promptDialog = new PromptDialog(PaymentActivity.this);
                    promptDialog.showSuccess(getString(R.string.pay_success));
                    scheduleTask();
                } catch (JSONException e1) {
                    Log.i("info", "支付解析数据异常");
                    showMsgDialog(getString(R.string.json_error), e1.getMessage());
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
     * Timer runs the task on its own background thread, so exitSystem is called from there 2000 ms
     * after the success prompt appears.
     */
    public void scheduleTask() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                exitSystem();
            }
        };
        Timer timer = new Timer();
        long delay = 2000;
        timer.schedule(task, delay);
    }

    /**
     * Tries to open the scanner again if it is closed, then starts a reader for the method value.
     * The prompt appears only when the scanner is open, and its cancel button interrupts the
     * reader.
     */
    public void doScanCodeForAlipay(PayMethod payMethod) {
        if (!scanState) {
            showLoading();
            initScanDevice();
            hideLoading();
        }
        scanThread(payMethod.getValue());
        if (scanState) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle("操作提示");
            b.setMessage("请出示您的支付二维码！");
            b.setPositiveButton("取消交易", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (scanThread != null) {
                        scanThread.interrupt();
                    }
                    dialog.dismiss();
                }
            });
            b.setCancelable(false);
            scandialog = b.create();
            scandialog.show();
        }
    }


    /**
     * The Intent must carry extras with a Parcelable "orders" whose keycode becomes the request
     * key. The "domain" extra and the two Serializable detail lists are read as they are, so a
     * missing list stays null.
     */
    public void retrieveIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        orders = bundle.getParcelable("orders");
        keycode = orders.getKeycode();
        domain = intent.getStringExtra("domain");
        orderDetailList = (ArrayList<OrderDetail>) bundle.getSerializable("orderDetailList");
        orderDetailAttributeList = (ArrayList<OrderDetailAttribute>) bundle.getSerializable("orderDetailAttributeList");
    }

    /**
     * Asks the QR endpoint for a code for this method. A "ret" of 0 shows the server's "msg"; any
     * other value shows the "qrcode" text as an image and starts polling. The description text is
     * set at once, before the reply arrives.
     */
    public void doAliPay(PayMethod method) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(domain)                                            //配置BaseUrl
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        final String order_id = this.order_id;
        final String keycode = this.keycode;
        strMethod = method.getValue();
        Call<String> resultCall = service.getWxQrcode(keycode, strMethod, order_id, "pay", domain);
        resultCall.enqueue(new retrofit2.Callback<String>() {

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
                    }
                    //第一层解析

                    String code_url = resultObj.getString("qrcode");
                    showQrcode(code_url);
                    startRepeatingTask();
                } catch (JSONException e1) {
                    Log.i("info", "支付解析数据异常");
                    showMsgDialog(getString(R.string.json_error), e1.getMessage());
                }
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
                Log.i("test", t.getMessage());
                dialog.dismiss();
            }
        });
        qrcode_info.setText(method.getDescription());
    }

    /**
     * Uses the same endpoint but reads the reply differently: a "ret" of 1 is the error case, and
     * the code comes from the nested "msg". For example, msg
     * {"result_code":"SUCCESS","return_code":"SUCCESS","code_url":"u"} shows u as a QR code, and
     * any other result_code gives "pay fail!".
     */
    public void doWxPay(PayMethod method) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(domain)                                            //配置BaseUrl
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        final String order_id = this.order_id;
        final String keycode = this.keycode;
        strMethod = method.getValue();
        Call<String> resultCall = service.getWxQrcode(keycode, strMethod, order_id, "pay", domain);
        resultCall.enqueue(new retrofit2.Callback<String>() {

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
                    }
                    //第一层解析
                    JSONObject msgObj = resultObj.getJSONObject("msg");
                    if ((msgObj.getString("result_code").equals("SUCCESS")) && (msgObj.getString("return_code").equals("SUCCESS"))) {
                        String code_url = msgObj.getString("code_url");
                        showQrcode(code_url);
                        startRepeatingTask();
                    } else {
                        showMsgDialog(getString(R.string.pay_error), "pay fail!");
                    }
                } catch (JSONException e1) {
                    Log.i("info", "支付解析数据异常");
                    showMsgDialog(getString(R.string.json_error), e1.getMessage());
                }
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
                Log.i("test", t.getMessage());
                dialog.dismiss();
            }
        });
        qrcode_info.setText(method.getDescription());
    }

    /**
     * Hides the loading dialog first, so dialog must already have been created by showLoading. The
     * message box cannot be cancelled and closes only through its OK button.
     */
    public void showMsgDialog(String title, String msg) {
        hideLoading();
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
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
     * Dismisses only the instance that dialog currently refers to, so a loading dialog replaced by
     * a later showLoading call is no longer reachable here.
     */
    public void hideLoading() {
        dialog.dismiss();
    }

    /**
     * Each call creates a new dialog and overwrites the field, with msg as the hint text.
     */
    public void showLoading(String msg) {
        dialog = new ZLoadingDialog(this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                .setLoadingColor(Color.BLACK)//颜色
                .setHintText(msg)
                .setCanceledOnTouchOutside(false)
                .show();
    }

    public void showLoading() {
        dialog = new ZLoadingDialog(this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                .setLoadingColor(Color.BLACK)//颜色
                .setHintText("Loading...")
                .setCanceledOnTouchOutside(false)
                .show();
    }

    /**
     * URL-decodes the text first, so "a%3Db" becomes "a=b"; if decoding throws, the raw text is
     * used. It then draws a 500 by 500 QR bitmap, swaps the method panel for the QR panel and
     * closes the loading dialog.
     */
    public void showQrcode(String msg) {
        //生成二维码
        String decodeJSON;
        Log.i("msg", msg);
        try {
            decodeJSON = URLDecoder.decode(msg, "UTF-8");
            msg = decodeJSON;
        } catch (Exception e) {

        }
        Bitmap bitmap = ZXingUtils.createQRImage(msg, 500, 500);
        imgQrcode.setImageBitmap(bitmap);
        view_pay.setVisibility(View.GONE);
        view_qrcode.setVisibility(View.VISIBLE);
        dialog.dismiss();
    }

    /**
     * Shows a dialog that cannot be cancelled. Its OK button prints at most once, and only if a
     * printer of type "USB" was configured, then exits. The poll that was already queued is
     * removed after the dialog is shown.
     */
    void stopRepeatingTask() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(R.string.payment_success));
        b.setMessage(R.string.payment_success_detail);
        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                for (Printer printer : printerArrayList) {
                    if (printer.getType().equalsIgnoreCase("USB")) {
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
     * Formats the current moment as two-digit day, two-digit month and four-digit year, joined by
     * hyphens, in the default locale.
     */
    public String getCurrentDate() {
        String currentDate = null;
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        currentDate = formatter.format(date);
        return currentDate;
    }

    /**
     * Formats the current moment as 24-hour hours, minutes and seconds.
     */
    public String getCurrentTime() {
        String currentTime = null;
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        currentTime = formatter.format(date);
        return currentTime;
    }

    /**
     * Builds the receipt text: a header with date, time and queue numbers, then one block per
     * order line, then the totals. If orderDetailList is non-empty, orderDetailAttributeList must
     * be non-null, because it is scanned for every line.
     */
    private String receiptOutput(Orders orders, ArrayList<OrderDetail> orderDetailList, ArrayList<OrderDetailAttribute> orderDetailAttributeList) {
        StringBuilder output = new StringBuilder();
        output.append(getString(R.string.welcome_to) + " Demo Store\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_date) + "\t\t     " + getCurrentDate() + "\n");
        output.append(getString(R.string.receipt_time) + "\t\t     " + getCurrentTime() + "\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_queue_num) + "\t\t" + orders.getQueueData() + "\n");
        output.append(getString(R.string.receipt_current_queue_num) + "\t" + orders.getQueueCurrent() + "\n");
        output.append(getString(R.string.receipt_num) + "\t   " + "1234567890\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_item) + "\t\t" + getString(R.string.quantity) + "\t" + getString(R.string.price) + "\n");
        if (orderDetailList != null) {
            String name;
            String slashedName;
            for (int i = 0; i < orderDetailList.size(); i++) {
                slashedName = orderDetailList.get(i).getProduct().getName();
                // Names are cut to 10 characters and then padded to 10, so "Chicken Burger" prints
                // as "Chicken Bu" and "Tea" as "Tea" followed by seven spaces, which keeps the
                // columns aligned.
                if (orderDetailList.get(i).getProduct().getName().length() > 10){
                    slashedName = orderDetailList.get(i).getProduct().getName().substring(0,10);
                }
                name = String.format("%-10s", slashedName);
                output.append(name + "\t");    // Name
                output.append(orderDetailList.get(i).getQuantity() + "\t");   // Quantity
                output.append(orderDetailList.get(i).getUnitPrice() + "\n");     // Unit price
                // Remembers the attribute heading printed last. Options of the same attribute that
                // follow each other share one heading, while a repeated attribute id after a
                // different one prints its heading again.
                long tmpAttrId = -1;
                for (int y = 0; y < orderDetailAttributeList.size(); y++) {
                    if (orderDetailList.get(i).getOrderDetailId() == orderDetailAttributeList.get(y).getOrderDetailId()) {
                        if (tmpAttrId != orderDetailAttributeList.get(y).getAttributeId()) {
                            // The attribute is looked up by id, and tmpAttrId is updated inside
                            // the call arguments.
                            Attribute attribute = Attribute.findById(Attribute.class, tmpAttrId = orderDetailAttributeList.get(y).getAttributeId());
                            output.append(attribute.getName() + "\n");
                        }
                        AttributeOption attributeDetail = AttributeOption.findById(AttributeOption.class, orderDetailAttributeList.get(y).getAttributeOptionId());
                        output.append(attributeDetail.getName() + "\t\t");
                        output.append(attributeDetail.getPrice() + "\n");    // Option price
                    }
                }
                // A discount line appears only for a positive rate; a zero or negative rate prints
                // nothing.
                if (orderDetailList.get(i).getDiscountRate() > 0) {
                    output.append("Discount " + orderDetailList.get(i).getDiscountRate() + "\n");
                }
                output.append("\t\t\t" + orderDetailList.get(i).getTotalPrice() + "\n\n");
            }
        }
        // Summary
        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_subtotal) + "\t\t" + orders.getSubTotal() + "\n");
        output.append(getString(R.string.receipt_service_tax) + "\t" + orders.getTotalTax() + "\n");
        output.append(getString(R.string.receipt_rounding) + "\t\t" + orders.getRounding() + "\n");
        output.append(getString(R.string.receipt_total) + "\t\t\t" + orders.getGrandTotal() + "\n");
        output.append("--------------------------------\n");

        output.append(getString(R.string.thank_you) + "\n");
        return output.toString();
    }


    /**
     * Sends the receipt as a broadcast with action "1". The receipt text is placed directly
     * between quotes in the JSON "PRINT" value.
     */
    public void printOrder() {
        Intent pintent = new Intent();
        pintent.setAction("com.lorrirex.print.PRINT");
        pintent.putExtra("ACTION", "1");
        pintent.putExtra("DATA", "{\"PRINT\":\"" + m_strPrintData + "\"}");
        sendBroadcast(pintent);
    }

    /**
     * Fills the query parameters from the current fields, then runs the first poll directly on the
     * calling thread; later polls are queued by the task itself.
     */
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
}
