/*
 * Runs the e-wallet payment screen: onResume wires the shared Event hub's gKashEWallet processor
 * to the current order and listens once for its processing (22), success (5) and fail (6) events.
 * Two 60-second CountDownTimer fields drive the screen: a payment countdown started in onCreate,
 * and a cancel countdown started on failure. Both timers stop themselves on a tick when isCancel
 * or isRestart is set. onPause cancels them, and onResume restarts any that were already created.
 * The timeouts and the Cancel button leave through onBackToActivityListOrder, which requests a
 * payment status check, logs a cancel record and opens the order list.
 */
package com.valvoto.ewallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentanor.comm.Event;
import com.zentanor.comm.gkashewallet.GKashEWalletProcessor;
import com.zentanor.data.Order;
import com.zentanor.i3sos.ActivityListOrder;
import com.zentanor.i3sos.App;
import com.zentanor.i3sos.BlockStatusBar;
import com.zentanor.i3sos.R;
import com.zentanor.log.LogToApp;
import com.zentanor.log.LogToI3d;
import com.valvoto.utils.UserPreference;

public class ActivityGKashEWallet extends Activity {
    Context context ;
    public UserPreference UserPreference = new UserPreference();
    TextView txt_instruction;
    LinearLayout view_xox_transaction;
    LinearLayout layout_waiting_to_scan;
    LinearLayout layout_response_failed;
    TextView txt_qrcode_value;
    Button btn_cancel;
    Button btn_retry;
    boolean isCancel = false;
    boolean isRestart = false;
    private String  LOG_TAG = "ActivityGKashEWallet";
    /**
     * Only read by the payment countdown's onFinish, which skips the timeout return while this is
     * true.
     */
    private boolean onLoading = false;
    private Event rx;
    /**
     * Set on success, so that the payment countdown's next tick cancels it and shows the title
     * without seconds.
     */
    private boolean autoStopKiller = false;
    /**
     * Flag values for LogToI3d.progress; the timeout passes NO together with
     * CURRENT_PROCESS_REQUEST_PAYMENT.
     */
    private String YES = "2";
    private String NO = "1";
    private String CURRENT_PROCESS_CANCEL_PAYMENT = "23";
    private String CURRENT_PROCESS_REQUEST_PAYMENT = "25";
    private CountDownTimer autoDestroy;
    private CountDownTimer onDestroyTimer;

    private long hostToHostLimiter = 10000;
    private long hostToHostLastRun = 0;
    TextView txt_please_wait;
    boolean paymentsuccess ;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gkash_ewallet);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // context is only set a few lines below, so the activity itself is passed here.
        new BlockStatusBar(this,false);

        setControls();
        context = this;
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        UserPreference.init(context);

        onLoading = false;

        txt_instruction = (TextView) findViewById(R.id.txt_instruction) ;
        txt_qrcode_value= (TextView) findViewById(R.id.txt_qrcode_value) ;

        layout_waiting_to_scan = (LinearLayout) findViewById(R.id.layout_waiting_to_scan);
        layout_response_failed = (LinearLayout) findViewById(R.id.layout_response_failed);
        view_xox_transaction = (LinearLayout) findViewById(R.id.view_xox_transaction);

        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_retry=(Button)findViewById(R.id.btn_retry) ;
        txt_please_wait = (TextView)findViewById(R.id.txt_please_wait);

        txt_please_wait.setVisibility(View.INVISIBLE);

        // The field is set here, so the onResume that follows calls autoDestroy again; that call
        // cancels this timer before replacing it, so only one payment countdown runs.
        autoDestroy();
    }

    @Override
    public void onDestroy() {
        // Raising both flags makes the next tick of either countdown cancel it.
        isCancel = true;
        isRestart = true;
        super.onDestroy();
        ActivityGKashEWallet.this.finish();
    }

    private void setControls() {
        String version= getString(android.serialport.R.string.app_name);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo
                    ("com.bjw.ComAssistant", 16384);
            version= version+" V"+pInfo.versionName;
            setTitle(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paymentsuccess = false;
        App app = (App) getApplication();
        rx = app.getEv();

        // The processor is created once and kept in the shared hub, so a relaunch from tryagain
        // reuses it.
        if (rx.gKashEWallet.get() == null) {
            rx.gKashEWallet.set(new GKashEWalletProcessor(ActivityGKashEWallet.this));
        }

        // Handlers are registered again on each resume; they touch views, so each one is posted to
        // the UI thread.
        rx.gKashEWallet.once(5, (processor) -> {
            runOnUiThread(() -> onEWalletSuccess(processor));
        });
        rx.gKashEWallet.once(6, (processor) -> {
            runOnUiThread(() -> onEWalletFail(processor));
        });

        rx.gKashEWallet.once(22, (processor) -> {
            runOnUiThread(() -> onEWalletProcessing(processor));
        });

        // hand the current order to the processor
        rx.gKashEWallet.get().setOrder(rx.order.get());

        // Countdowns cancelled in onPause start again here.
        if (autoDestroy != null) {
            autoDestroy();
        }
        if (onDestroyTimer != null) {
            restarttimerOnDestroy("","");
        }

    }

    private void onEWalletProcessing(GKashEWalletProcessor processor) {
        paymentsuccess = false;
        onLoading = false;
        txt_instruction.setText("Processing...");
        Log.d(LOG_TAG,"onEWalletProcessing()");
    }

    /**
     * Success sets flags and stops the payment countdown. It does not navigate.
     */
    private void onEWalletSuccess(GKashEWalletProcessor processor) {
        paymentsuccess =true;
        onLoading=false;
        autoStopKiller = true;

        Log.d(LOG_TAG,"onEWalletSuccess()");


    }

    private void onEWalletFail(GKashEWalletProcessor processor) {
        paymentsuccess = false;
        onLoading = false;
        // Shows the processor's response description, then starts the cancel countdown that
        // returns to the order list when it runs out.
        txt_instruction.setText(processor.gKashResp.description);
        restarttimerOnDestroy("","");
        layout_response_failed.setVisibility(View.VISIBLE);
        isTemplateOrderFailed(true);
        Log.d(LOG_TAG,"onEWalletFail()");
    }

    public void autoDestroy() {
        // Setting each flag true and then false leaves both cleared, so the new timer's ticks do
        // not cancel it at once; a cancel countdown that is running keeps going too.
        isCancel = true;
        isCancel = false;
        isRestart = true;
        isRestart = false;
        final TextView title_view_waiting_payment = (TextView) findViewById(R.id.title_view_waiting_payment);

        if (autoDestroy != null) {
            autoDestroy.cancel();
        }
        // 60 s with 1 s ticks; the display uses whole seconds by integer division, e.g. 59400 ms
        // left gives "Payment (59)".
        autoDestroy = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                Log.d(LOG_TAG, "autoDestroy() - " + (millisUntilFinished / 1000) + " - " + autoStopKiller);
                // cancel() inside onTick stops later ticks and onFinish, so a cancelled countdown
                // never triggers the timeout return.
                if (isCancel) cancel();
                if (isRestart) cancel();
                if (autoStopKiller) {
                    cancel();
                    title_view_waiting_payment.setText("Payment");
                } else {
                    title_view_waiting_payment.setText("Payment (" + (millisUntilFinished / 1000) + ")");
                }

            }

            public void onFinish() {
                if (!onLoading) {
                    // On timeout, logs a payment failure against the stored order id, then leaves
                    // for the order list.
                    LogToI3d.progress(UserPreference.getStringShared("ORDER_ID"), CURRENT_PROCESS_REQUEST_PAYMENT, NO, "Payment timeout (e-wallet)");
                    onBackToActivityListOrder();

                }
            }
        }.start();

    }

    /**
     * true shows the failure panel and hides the scan panel; false does the reverse.
     */
    public void isTemplateOrderFailed(boolean bol) {
        if (bol) {
            layout_response_failed.setVisibility(View.VISIBLE);
            layout_waiting_to_scan.setVisibility(View.GONE);

        } else {
            layout_response_failed.setVisibility(View.GONE);
            layout_waiting_to_scan.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Retry handler: raising both flags stops both countdowns at their next tick, then a one-shot
     * listener for status event 19 waits on a status check for the order total.
     */
    public void tryagain(View v) {
        isRestart = true;
        isCancel = true;
        Order order = rx.order.get();
        rx.gKashPaymentStatus.once(19, (status) -> {
            // Nothing happens when the reply carries no response or the order is already paid.
            // Only an unpaid reply relaunches this screen, and finishing this instance leaves the
            // new one with fresh timers.
            if (status.gKashPaidResponse == null) return;

            if (status.gKashPaidResponse.resp == null) return;
            if (!status.gKashPaidResponse.resp.isPaid()) {
                startActivity(new Intent(context,ActivityGKashEWallet.class));
                ActivityGKashEWallet.this.finish();
            }
        });
        rx.gKashPaymentStatus.get().check(order.total);
    }

    public void oncancel(View v) {
        // isCancel stops any running countdown, and the return to the order list happens at once.
        isCancel = true;

        Log.d(LOG_TAG,"oncancel ....");
        onBackToActivityListOrder();
    }

    /**
     * Restarts the cancel countdown the same way autoDestroy restarts the payment countdown;
     * clearing both flags also lets a running payment countdown keep ticking.
     */
    public void restarttimerOnDestroy(String transactionno,String qrcode) {
        isCancel = true;
        isRestart = true;
        isCancel = false;
        isRestart = false;
        final TextView txt_cancel = (TextView) findViewById(R.id.txt_cancel);

        if (onDestroyTimer != null) {
            onDestroyTimer.cancel();
        }
        onDestroyTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                Log.d(LOG_TAG,"restarttimerOnDestroy() == "+(millisUntilFinished / 1000));
                txt_cancel.setText("Cancel ("+(millisUntilFinished / 1000)+")");
                if(isCancel) cancel();
                if(isRestart) cancel();
            }

            public void onFinish() {

                // Running out the time on the failure screen returns to the order list.
                onBackToActivityListOrder();

            }
        }.start();
    }

    public void onBackToActivityListOrder() {

        Order order = rx.order.get();
        // A status check for the order total is still requested, with a one-shot listener for
        // event 19 that does nothing.
        rx.gKashPaymentStatus.once(19, (status) -> {
        });
        rx.gKashPaymentStatus.get().check(order.total);


        // The record is built with single quotes, which are then turned into double quotes to form
        // JSON; a single quote inside the stored order id becomes a double quote too.
        String v_order = "{"
                + "'code':'Cancel Payment',"
                + "'orderid':'" + UserPreference.getStringShared("ORDER_ID") + "',"
                +"'payment_type':'GKASH_QRCODE'"
                + "}";
        v_order = v_order.replace("'", "\"");

        i3SOSLog(v_order);
        Intent intent = new Intent(context, ActivityListOrder.class);
        startActivity(intent);
        ActivityGKashEWallet.this.finish();
    }


    public void i3SOSLog(String payment_response) {
        UserPreference.getStringShared("ORDER_DATETIME");
        // Sends the record with the stored order id, keycode and temp order JSON, tagged
        // GKASH_QRCODE.
        LogToApp.send("i3DVMGKash", "Payment",
                UserPreference.getStringShared("ORDER_ID"), UserPreference.getStringShared("ORDER_KEYCODE"), payment_response,
                UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON"),"GKASH_QRCODE");
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Timers are cancelled on pause, and onResume starts them again.
        if (autoDestroy != null) {
            autoDestroy.cancel();
        }
        if (onDestroyTimer != null) {
            onDestroyTimer.cancel();
        }
    }



}
