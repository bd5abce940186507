/*
 * Shows a payment QR code built from intent extras, then polls a payment-status service once a
 * second until the order is paid or refused. Each poll is started by mHandlerTask on the main
 * thread. It sends the request through HttpPaymentResponse, waits for the reply on a new thread
 * and posts it back to mHandler. There the JSON status is parsed, the next poll is queued while
 * isRun holds, and a success or failure dialog ends the loop. On success the print button appears,
 * and a tap sends printOrder to the printer through PrinterObj. getPrinterConfig separately
 * fetches a printer list into printerArrayList.
 */
package com.zentanor.i3sos.orm.i3sos.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentanor.i3sos.R;
import com.zentanor.i3sos.orm.i3sos.net.HttpPaymentResponse;
import com.zentanor.i3sos.orm.i3sos.payment.PO.Printer;
import com.zentanor.i3sos.orm.i3sos.payment.service.ApiService;
import com.zentanor.i3sos.orm.i3sos.payment.utils.ZXingUtils;
import com.zentanor.i3sos.orm.i3sos.util.PrinterObj;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * 显示支付二维码并轮询支付状态的页面activity<br>
 */
public class ResultPayActivity extends AppCompatActivity implements View.OnClickListener {
    TextView payName = null;
    TextView payTotal = null;
    ImageView imageView = null;
    String keycode = null;
    String payMethod = null;
    String orderId = null;
    String domain = null;
    String printOrder = null;
    TextView print;
    /**
     * Cleared on success, failure and destroy; a reply arriving after that queues no further poll.
     */
    boolean isRun = true;
    JSONObject orderStatusParams = new JSONObject();
    /**
     * Last parsed reply; the success check reads its nested payment object once the status is
     * known.
     */
    JSONObject jsonObjectPaymentResponse = new JSONObject();
    /**
     * Written on the worker thread and read in the runnable posted to mHandler, carrying the reply
     * between the two threads.
     */
    String paymentResponseMessage = "";
    /**
     * Starts as "-1", which matches neither "1" nor "0", so polling continues until the server
     * returns a decision.
     */
    private String paymentStatus = "-1";
    /**
     * Kept when a status "0" reply has no message field: getString throws before the assignment,
     * and the failure dialog then shows this default.
     */
    private String paymentMessage = "Payment failed, please try again.";
    ZLoadingDialog dialog;

    PrinterObj printerObj;
    private ArrayList<Printer> printerArrayList = new ArrayList<>();
    private static final int INTERVAL = 1000;
    /**
     * Created with the activity on the main thread, so every poll and every posted reply runs
     * there.
     */
    Handler mHandler = new Handler();
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            // Handler post a runnable
            try {

                // Parameters come from orderStatusParams, which startRepeatingTask fills before
                // the first run; a missing key throws JSONException and this poll sends nothing
                // and queues no next poll.
                String strParams = "keycode=" + orderStatusParams.getString("keycode") + "&" +
                        "method=" + orderStatusParams.getString("method") + "&" +
                        "action=" + orderStatusParams.getString("action") + "&" +
                        "order_id=" + orderStatusParams.getString("order_id");
                // The parameters go as one form string; for example keycode K1, method M and order
                // 42 give "keycode=K1&method=M&action=status&order_id=42".
                final HttpPaymentResponse paymentResponse = new HttpPaymentResponse(strParams, domain);
                // get() waits on a worker thread and the reply is handled back on mHandler's
                // looper, so a slow server does not freeze the UI.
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
                                try {

                                    // A null reply returns before the next poll is queued, so
                                    // polling stops with no dialog.
                                    if (paymentResponseMessage == null)
                                        return;

                                    System.out.println("Inside try " + paymentResponseMessage);
                                    // If get() threw above, paymentResponseMessage still holds the previous
                                    // reply, so the last known status is parsed again.
                                    jsonObjectPaymentResponse = new JSONObject(paymentResponseMessage);
                                    // Status "1" alone is not enough: success also needs
                                    // payment.payment_status to be "1", or polling just continues.
                                    // Any status other than "0" or "1" also keeps polling.
                                    paymentStatus = jsonObjectPaymentResponse.getString("status");

                                    if (paymentStatus.equals("0")) {
                                        paymentMessage = jsonObjectPaymentResponse.getString("message");
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The next poll is queued before the status is checked, which is
                                // why the success and failure paths must remove mHandlerTask again
                                // after clearing isRun.
                                if (isRun) {
                                    mHandler.postDelayed(mHandlerTask, INTERVAL);
                                }

                                System.out.println("Looping and waiting for payment : status = " + paymentStatus);

                                // Check paymentStatus variables
                                if (paymentStatus.equals("1")) {
                                    try {
                                        // A status "1" reply with no payment object throws here
                                        // and is only logged, while the poll queued above keeps
                                        // running.
                                        if (jsonObjectPaymentResponse.getJSONObject("payment").getString("payment_status").equals("1")) {
                                            // Payment success
                                            // Show message

                                            isRun = false;
                                            print.setVisibility(View.VISIBLE);
                                            stopRepeatingTask();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if (paymentStatus.equals("0")) {
                                    // Payment fail
                                    isRun = false;
                                    // Removes the poll that was queued just above.
                                    mHandler.removeCallbacks(mHandlerTask);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ResultPayActivity.this);
                                    builder.setTitle(getString(R.string.payment_error));
                                    builder.setMessage(paymentMessage);

                                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                        }
                                    });
                                    builder.setCancelable(false);
                                    android.app.AlertDialog dialog = builder.create();
                                    dialog.show();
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_pay);
        payName = (TextView) findViewById(R.id.pay_name);
        payTotal = (TextView) findViewById(R.id.pay_total);
        imageView = (ImageView) findViewById(R.id.pay_qrcode);
        print = (TextView) findViewById(R.id.print_order);
        print.setOnClickListener(this);

        Intent intent = getIntent();
        payName.setText(intent.getStringExtra("payName"));
        payTotal.setText("共需支付：" + intent.getStringExtra("total"));
        String qrcode = intent.getStringExtra("qrcode");
        // The QR text from the intent is drawn as a 200 by 200 bitmap.
        Bitmap bitmap = ZXingUtils.createQRImage(qrcode, 200, 200);
        imageView.setImageBitmap(bitmap);

        // These extras feed the polling parameters and the print button; domain is passed to every
        // status request and is also the Retrofit base URL.
        keycode = intent.getStringExtra("keycode");
        payMethod = intent.getStringExtra("payMethod");
        orderId = intent.getStringExtra("orderId");
        domain = intent.getStringExtra("domain");
        printOrder = intent.getStringExtra("printOrder");

        initData();

    }

    public void initData() {
        printerObj = new PrinterObj(this);
        // The printer object is set up before polling starts, and onDestroy destroys it.
        printerObj.getFTDriverService();
        // Called from onCreate, so the first poll's request starts before the activity is shown;
        // its reply is handled later on the main thread.
        startRepeatingTask(keycode, payMethod);
    }


    @Override
    protected void onDestroy() {
        // isRun is cleared before the queued poll is removed, so a reply already in flight sees
        // false and queues nothing more.
        isRun = false;
        mHandler.removeCallbacks(mHandlerTask);
        super.onDestroy();
        printerObj.destroy();
    }

    /**
     * The keycode parameter hides the field of the same name; initData passes that field in, so
     * both hold the same value.
     */
    void startRepeatingTask(String keycode, String strMethod) {
        try {
            // org.json removes a key when its value is null, so a missing intent extra makes the
            // poll's getString throw and no request is sent.
            orderStatusParams.put("keycode", keycode);
            orderStatusParams.put("method", strMethod);
            orderStatusParams.put("action", "status");
            orderStatusParams.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Direct call starts the first poll immediately on this thread; later polls come from
        // postDelayed every INTERVAL ms.
        mHandlerTask.run();
    }

    /**
     * Besides removing the task, this also shows the success dialog. Its only caller runs after
     * isRun is cleared, and removeCallbacks drops the poll that was queued just before.
     */
    void stopRepeatingTask() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.payment_success));
        builder.setMessage(R.string.payment_success_detail);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        mHandler.removeCallbacks(mHandlerTask);
    }

    private void exitSystem() {
        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(
                "com.lorrirex.fmt");
        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(LaunchIntent);
        finish();
    }

    /**
     * 获取客户端打印机信息
     */
    public void getPrinterConfig() {
        // The scalars converter returns the raw body as a String, which is parsed as JSON by hand
        // below.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(domain)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        ApiService service = retrofit.create(ApiService.class);
        Call<String> resultCall = service.getPrinterConfig();
        // enqueue runs the request off the main thread, and Retrofit on Android delivers
        // onResponse and onFailure on the main thread, so dialogs can be shown directly.
        resultCall.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String resultStr = response.body();
                try {
                    JSONObject resultObj = new JSONObject(resultStr);
                    int ret = resultObj.getInt("status");
                    // A status of 0 shows the No_print dialog; any other value is taken as success
                    // and the printer array is read.
                    if (ret == 0) {
                        String msg = "net init print error!";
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
                            // Entries are appended, so a second call lists each printer twice; a
                            // missing field stops the loop but keeps the entries already added.
                            printerArrayList.add(printer);
                        }


                    }
                } catch (JSONException e) {
                    // JSON errors, including a missing printer array, end in a dialog that carries
                    // the parser's message.
                    Log.i("info", "解决数据异常");
                    showMsgDialog(getString(R.string.print), e.getMessage());
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Network and conversion failures land here; an HTTP error status instead reaches
                // onResponse with a null body.
                showMsgDialog(getString(R.string.print), "打印初始化失败，可能无法正常打印");
            }
        });
    }

    public void showMsgDialog(String title, String msg) {
        // Any loading dialog is dismissed first so the message is not hidden behind it.
        hideLoading();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.setCancelable(false);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showLoading() {
        dialog = new ZLoadingDialog(ResultPayActivity.this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)
                .setLoadingColor(Color.BLACK)
                .setHintText("Loading...")
                .setCanceledOnTouchOutside(false)
                .show();
    }

    public void showLoading(String msg) {
        // Each call replaces the dialog field, and hideLoading dismisses only the dialog stored
        // last.
        dialog = new ZLoadingDialog(ResultPayActivity.this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)
                .setLoadingColor(Color.BLACK)
                .setHintText(msg)
                .setCanceledOnTouchOutside(false)
                .show();
    }

    public void hideLoading() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void printer() {
        // Prints the receipt text passed in the printOrder extra.
        printerObj.printTick(printOrder);
    }

    @Override
    public void onClick(View v) {
        // onCreate registers this listener only on the print button.
        switch (v.getId()) {
            case R.id.print_order:
                printer();
                break;
            default:
                break;
        }
    }
}
