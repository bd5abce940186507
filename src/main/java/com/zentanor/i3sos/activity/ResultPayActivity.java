/*
 * Shows a payment QR code built from Intent extras and polls a payment-status endpoint once a
 * second until the server reports success or failure. onCreate reads the extras, then initData
 * opens the printer service, and startRepeatingTask fills orderStatusParams and runs mHandlerTask,
 * which re-posts itself through mHandler while isRun stays true. Each poll's reply lands in shared
 * fields (paymentResponseMessage, paymentStatus, jsonObjectPaymentResponse) that the main thread
 * then reads. Success reveals the print button, whose click prints the printOrder extra, and
 * failure shows the server's message. onDestroy clears isRun and the queued poll so that no
 * further request starts.
 */
package com.zentanor.i3sos.activity;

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
import com.zentanor.i3sos.net.HttpPaymentResponse;
import com.zentanor.i3sos.payment.PO.Printer;
import com.zentanor.i3sos.payment.service.ApiService;
import com.zentanor.i3sos.payment.utils.ZXingUtils;
import com.zentanor.i3sos.util.PrinterObj;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ResultPayActivity extends AppCompatActivity implements View.OnClickListener {
    TextView payName = null;
    TextView payTotal = null;
    ImageView imageView = null;
    /**
     * Copied from Intent extras in onCreate; keycode, payMethod and orderId feed the poll
     * parameters, and domain is the server base for both the poll and getPrinterConfig.
     */
    String keycode = null;
    String payMethod = null;
    String orderId = null;
    String domain = null;
    String printOrder = null;
    /**
     * Made visible when a poll reports payment_status "1"; a click on it prints printOrder.
     */
    TextView print;
    PrinterObj printerObj;
    /**
     * Gates the re-post of the poll; once it is false, a running poll queues no successor.
     */
    boolean isRun = true;

    /**
     * Holds keycode, method, action and order_id; startRepeatingTask fills it before the first
     * poll, and every poll reads it.
     */
    JSONObject orderStatusParams = new JSONObject();
    JSONObject jsonObjectPaymentResponse = new JSONObject();

    /**
     * Written by the poll's worker thread and read in the main-thread post that follows it.
     */
    String paymentResponseMessage = "";
    /**
     * Starts at "-1", which matches neither "0" nor "1", so polling goes on until the server
     * answers; a reply that fails to parse leaves the previous value in place.
     */
    private String paymentStatus = "-1";
    /**
     * Default failure text, replaced by the server's message only when the status is "0".
     */
    private String paymentMessage = "Payment failed, please try again.";
    private ArrayList<Printer> printerArrayList = new ArrayList<>();
    /**
     * Delay between polls, in milliseconds.
     */
    private static final int INTERVAL = 1000;
    Handler mHandler = new Handler();
    /**
     * Polls the payment status once per run and re-posts itself every INTERVAL ms while isRun is
     * true. The request's reply is awaited on a worker thread and handled back on the main thread,
     * so a slow server does not freeze the UI; a reply after the screen is destroyed is dropped.
     */
    Runnable mHandlerTask = new Runnable() {
        public void run() {
            try {
                // Each key is read with getString, so a missing key throws before any request is
                // made.
                String strParams = "keycode=" + orderStatusParams.getString("keycode") + "&method=" + orderStatusParams.getString("method") + "&action=" + orderStatusParams.getString("action") + "&order_id=" + orderStatusParams.getString("order_id");
                final HttpPaymentResponse paymentResponse = new HttpPaymentResponse(strParams, domain);
                paymentResponse.execute();
                // A new thread per poll waits for the reply so the main thread is not blocked; the
                // result is handed back through mHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // On interruption or execution failure the field keeps the previous
                            // poll's text, which is then parsed again below.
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
                // A null reply returns before the re-post below, so no further poll is scheduled.
                if (paymentResponseMessage == null) return;
                System.out.println("Inside try " + paymentResponseMessage);
                jsonObjectPaymentResponse = new JSONObject(paymentResponseMessage);
                paymentStatus = jsonObjectPaymentResponse.getString("status");
                if (paymentStatus.equals("0")) paymentMessage = jsonObjectPaymentResponse.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The next poll is queued before the status is handled, so each of the two terminal
            // branches below has to remove it again.
            if (isRun)
                mHandler.postDelayed(mHandlerTask, INTERVAL);

            System.out.println("Looping and waiting for payment : status = " + paymentStatus);

            // Status "1" ends polling only when payment.payment_status is also "1". Example:
            // {status:"1", payment:{payment_status:"0"}} leaves the queued poll in place, and it
            // runs again after 1000 ms.
            if (paymentStatus.equals("1")) {
                try {
                    if (jsonObjectPaymentResponse.getJSONObject("payment").getString("payment_status").equals("1")) {
                        isRun = false;
                        print.setVisibility(View.VISIBLE);
                        stopRepeatingTask();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (paymentStatus.equals("0")) {
                // Clearing isRun and removing the queued poll stops the loop before the error
                // dialog is shown.
                isRun = false;
                mHandler.removeCallbacks(mHandlerTask);
                AlertDialog.Builder b = new AlertDialog.Builder(ResultPayActivity.this);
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
            } catch (JSONException e) {
                // A missing parameter sends no request and queues no next poll.
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds a 200 by 200 QR bitmap from the qrcode extra and stores the other extras before
     * initData, because the poll parameters are read from those fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_pay);

        payName = findViewById(R.id.pay_name);
        payTotal = findViewById(R.id.pay_total);
        imageView = findViewById(R.id.pay_qrcode);
        print = findViewById(R.id.print_order);
        print.setOnClickListener(this);

        Intent intent = getIntent();

        payName.setText(intent.getStringExtra("payName"));
        payTotal.setText("共需支付：" + intent.getStringExtra("total"));
        String qrcode = intent.getStringExtra("qrcode");
        Bitmap bitmap = ZXingUtils.createQRImage(qrcode, 200, 200);
        imageView.setImageBitmap(bitmap);

        keycode = intent.getStringExtra("keycode");
        payMethod = intent.getStringExtra("payMethod");
        orderId = intent.getStringExtra("orderId");
        domain = intent.getStringExtra("domain");
        printOrder = intent.getStringExtra("printOrder");
        initData();
    }

    /**
     * Connects the printer service first, then starts the first poll.
     */
    public void initData() {
        printerObj = new PrinterObj(this);
        printerObj.getFTDriverService();
        startRepeatingTask(keycode, payMethod);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A poll whose reply is still pending finds the activity destroyed and returns before
        // re-posting, so clearing isRun and the queue ends the loop.
        isRun = false;
        mHandler.removeCallbacks(mHandlerTask);
        printerObj.destroy();
    }

    /**
     * Fills the parameters the poll task reads, then starts the first poll at once; its reply is
     * handled later on the main thread. onCreate must have set orderId before this call.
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
        // Called directly rather than posted, so the first request is sent during onCreate.
        mHandlerTask.run();
    }

    /**
     * Shows the success dialog and removes the poll queued by the current run; the caller clears
     * isRun, which keeps later runs from re-posting.
     */
    void stopRepeatingTask() {
        AlertDialog.Builder b = new AlertDialog.Builder(ResultPayActivity.this);
        b.setTitle(getString(R.string.payment_success));
        b.setMessage(R.string.payment_success_detail);
        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        b.setCancelable(false);
        b.create().show();
        mHandler.removeCallbacks(mHandlerTask);
    }


    /**
     * Launches the app of a fixed package in a new task, reusing its top activity, then finishes
     * this screen.
     */
    private void exitSystem() {
        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.lorrirex.fmt");
        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(LaunchIntent);
        finish();
    }

    /**
     * Fetches printer settings as a raw string through the scalars converter and appends each
     * entry of the "printer" array to printerArrayList. The list is never cleared, so a second
     * call duplicates the entries.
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
                // body() is null for a non-2xx response, so that case is reported before any
                // JSON parsing.
                String resultStr = response.body();
                if (resultStr == null) {
                    showMsgDialog(getString(R.string.No_print), "HTTP " + response.code());
                    return;
                }
                try {
                    JSONObject resultObj = new JSONObject(resultStr);
                    int ret = resultObj.getInt("status");
                    // Status 0 reports an error and adds no printers.
                    if (ret == 0) {
                        String msg = "net init print error!";
                        showMsgDialog(getString(R.string.No_print), msg);
                    } else {
                        JSONArray arrObj = resultObj.getJSONArray("printer");
                        // A missing field in any entry throws, which skips the remaining entries
                        // but keeps those already added.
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
                // A network failure only shows a dialog; the printer list is unchanged.
                showMsgDialog(getString(R.string.print), "打印初始化失败，可能无法正常打印");
            }
        });
    }

    /**
     * The most recent loading dialog; each showLoading replaces it, so hideLoading dismisses only
     * the latest one.
     */
    ZLoadingDialog dialog;

    /**
     * Dismisses any loading dialog first, then shows a non-cancelable message with a single OK
     * button.
     */
    public void showMsgDialog(String title, String msg) {
        hideLoading();
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(ResultPayActivity.this);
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

    public void showLoading() {
        dialog = new ZLoadingDialog(this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                .setLoadingColor(Color.BLACK)//颜色
                .setHintText("Loading...")
                .setCanceledOnTouchOutside(false)
                .show();
    }

    /**
     * Same as showLoading(), but with the caller's hint text.
     */
    public void showLoading(String msg) {
        dialog = new ZLoadingDialog(this);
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
     * Prints the printOrder extra exactly as it was received.
     */
    public void printer() {
        printerObj.printTick(printOrder);
    }

    @Override
    public void onClick(View v) {
        // Only the print button is handled; other ids are ignored.
        switch (v.getId()) {
            case R.id.print_order:
                printer();
                break;
            default:
                break;
        }
    }

}
