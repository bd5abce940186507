/*
 * Runs the e-wallet QR payment screen. onResume takes the shared Event from App, creates the
 * e-wallet processor on first use, enables it and hands it the current order. The processor's
 * single-shot results for codes 22, 60 and 61 are moved onto the UI thread to update the views. A
 * 60 second countdown started in onCreate sends the customer back to PaymentActivity when it ends,
 * and a failure starts a second 60 second countdown on the cancel label. Both countdowns poll the
 * shared isCancel and isRestart flags, and onPause cancels both timers.
 */
package com.zentanor.i3sos.ewallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.comm.gkashewallet.GKashEWalletProcessor;
import com.lorrirex.vending.data.OrderMetaData;
import com.lorrirex.vending.log.LogToApp;
import com.lorrirex.vending.log.LogToI3d;
import com.zentanor.i3sos.App;
import com.zentanor.i3sos.BlockStatusBar;
import com.zentanor.i3sos.PaymentActivity;
import com.zentanor.i3sos.R;
import com.zentanor.i3sos.UserPreference;

import org.acra.ACRA;

public class GKashEWalletActivity extends Activity {

    private final String LOG_TAG = "ActivityGKashEWallet";
    private final boolean autoStopKiller = false;
    /**
     * The timeout path logs with NO and CURRENT_PROCESS_REQUEST_PAYMENT through LogToI3d.progress.
     */
    private final String YES = "2";
    private final String NO = "1";
    private final String CURRENT_PROCESS_CANCEL_PAYMENT = "23";
    private final String CURRENT_PROCESS_REQUEST_PAYMENT = "25";
    private final long hostToHostLimiter = 10 * 1000;
    private final long hostToHostLastRun = 0;
    /**
     * Reads the order values that the log calls send, such as ORDER_ID and ORDER_KEYCODE; init
     * must run in onCreate before any read.
     */
    public UserPreference UserPreference = new UserPreference();
    Context context;
    TextView txt_instruction_fail;
    Button btn_cancel;
    Button btn_retry;
    LinearLayout layout_waiting_to_scan;
    LinearLayout layout_response_failed;
    LinearLayout view_xox_transaction;
    TextView txt_please_wait;
    private CountDownTimer autoDestroy;
    private CountDownTimer onDestroyTimer;
    private Event rx;
    /**
     * Stop flags read by both countdowns on every tick. Setting either one cancels each running
     * timer at its next tick, and autoDestroy and restarttimerOnDestroy clear both before
     * starting.
     */
    boolean isCancel = false;
    boolean isRestart = false;
    /**
     * Guards the timeout: autoDestroy navigates away only while this is false, and every result
     * handler resets it to false.
     */
    private boolean onLoading = false;
    /**
     * Set true only by the success handler, and reset to false on resume, processing and failure.
     */
    boolean paymentsuccess;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gkash_ewallet_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        BlockStatusBar bSB = new BlockStatusBar(this, false);

        context = this;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        UserPreference.init(context);
        onLoading = false;

        txt_please_wait = findViewById(R.id.txt_instruction);
        txt_instruction_fail = findViewById(R.id.txt_instruction_fail);
        layout_waiting_to_scan = findViewById(R.id.layout_waiting_to_scan);
        layout_response_failed = findViewById(R.id.layout_response_failed);
        view_xox_transaction = findViewById(R.id.view_xox_transaction);

        btn_cancel = findViewById(R.id.btn_cancel);
        btn_retry = findViewById(R.id.btn_retry);
        txt_please_wait = findViewById(R.id.txt_please_wait);
        txt_please_wait.setText("");
        txt_please_wait.setVisibility(View.VISIBLE);
        // Starts the 60 second screen timeout once per creation; onPause cancels it and onResume
        // here does not start it again.
        autoDestroy();
    }

    @Override
    public void onDestroy() {
        // Raising both flags makes any countdown still ticking cancel itself on its next tick.
        this.isCancel = true;
        this.isRestart = true;
        super.onDestroy();
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(LOG_TAG, "onResume() " + LOG_TAG);

        paymentsuccess = false;

        rx = ((App) this.getApplication()).getEvent();

        // The processor lives on the shared Event, so it is created once and reused by later
        // visits to this screen.
        if (rx.gKashEWallet.get() == null) {
            rx.gKashEWallet.set(new GKashEWalletProcessor(rx, ((App) this.getApplication())));
        }

        // Sets the order's payment process timeout to 10 before the order is handed to the
        // processor at the end of this method.
        rx.orderMetaData.get().setPaymentProcessTimeOut(10);

        rx.gKashEWallet.get().onResume();
        rx.gKashEWallet.get().setEnabled();
        rx.gKashEWallet.get().resetLastRun();
        // Handlers are registered after resetLastRun and before setOrder hands over the order, so
        // a result for this order reaches this visit; runOnUiThread is needed because the handlers
        // change views.
        rx.gKashEWallet.once(60, processor -> runOnUiThread(() -> onEWalletSuccess(processor)));
        rx.gKashEWallet.once(61, processor -> runOnUiThread(() -> onEWalletFail(processor)));
        rx.gKashEWallet.once(22, processor -> runOnUiThread(() -> onEWalletProcessing(processor)));
        rx.gKashEWallet.get().setOrder(rx.orderMetaData.get());
    }

    private void fakeQr() {
        CountDownTimer fakeQr = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                new Thread(() -> rx.gKashEWallet.get().processQrCode("281011021543973078405955")).start();
            }

            public void onFinish() {


            }
        }.start();
    }

    private void onEWalletProcessing(GKashEWalletProcessor value) {
        // The cart id is attached to ACRA crash reports only when the processor holds a request.
        if (value.request != null) {
            ACRA.getErrorReporter().putCustomData("CARTID", value.request.v_cartid);
        }
        paymentsuccess = false;
        onLoading = false;
        txt_please_wait.setText("Processing your QR code...");
        btn_cancel.setVisibility(View.GONE);
        Log.d(LOG_TAG, "onEWalletProcessing()");
    }

    private void onEWalletSuccess(GKashEWalletProcessor value) {

        // No navigation happens here; the screen stays until a countdown ends or the user leaves.
        paymentsuccess = true;
        onLoading = false;
        Log.d(LOG_TAG, "onEWalletSuccess()");
        btn_cancel.setVisibility(View.GONE);

    }

    private void onEWalletFail(GKashEWalletProcessor value) {

        paymentsuccess = false;
        onLoading = false;
        // Shows the description from the processor's response, so that response must be set when
        // code 61 fires.
        txt_instruction_fail.setText(value.gKashResp.description);
        // Starts the 60 second cancel countdown; the two empty arguments are not read by it.
        restarttimerOnDestroy("", "");

        txt_instruction_fail.setVisibility(View.VISIBLE);
        isTemplateOrderFailed(true);
        Log.d(LOG_TAG, "onEWalletFail()");
    }

    public void autoDestroy() {
        isCancel = false;
        isRestart = false;
        TextView title_view_waiting_payment = findViewById(R.id.title_view_waiting_payment);
        if (autoDestroy != null) {
            autoDestroy.cancel();
        }

        autoDestroy = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, truncated: 59,400 ms shows as 59.
                long ssss = millisUntilFinished / 1000;
                Log.d(LOG_TAG, "autoDestroy() - " + ssss + " - false");
                if (isCancel) {
                    this.cancel();
                }
                if (isRestart) {
                    this.cancel();
                }

                title_view_waiting_payment.setText("Payment (" + ssss + ")");

            }

            public void onFinish() {
                // On timeout a progress entry is logged and the screen returns to PaymentActivity,
                // unless onLoading is set.
                if (!onLoading) {
                    LogToI3d.progress(
                            UserPreference.getStringShared("ORDER_ID"),
                            CURRENT_PROCESS_REQUEST_PAYMENT,
                            NO,
                            "Payment timeout (e-wallet)"
                    );
                    onBackToActivityListOrder();
                }

            }
        }.start();
    }

    /**
     * Swaps between the failure panel and the waiting panel; true shows the failure panel.
     */
    public void isTemplateOrderFailed(boolean onFailStatus) {
        if (onFailStatus) {
            layout_response_failed.setVisibility(View.VISIBLE);
            layout_waiting_to_scan.setVisibility(View.GONE);
        } else {
            layout_response_failed.setVisibility(View.GONE);
            layout_waiting_to_scan.setVisibility(View.VISIBLE);
        }
    }

    public void tryagain(View v) {
        Log.d(LOG_TAG, "clicked try again");
        // Stops both countdowns at their next tick while the status check runs.
        isRestart = true;
        isCancel = true;

        OrderMetaData order = rx.orderMetaData.get();

        // The handler is registered before check() so its result is not missed. The screen
        // restarts only when a status response is present and reports unpaid; otherwise it stays
        // as it is.
        rx.gKashPaymentStatus.once(69, value -> {
            if (value.gKashPaidResponse != null && value.gKashPaidResponse.resp != null && !value.gKashPaidResponse.resp.isPaid()) {
                startActivity(new Intent(context, GKashEWalletActivity.class));
                finish();
            }
        });

        rx.gKashPaymentStatus.get().check();

    }

    public void oncancel(View v) {
        isCancel = true;

        Log.d(LOG_TAG, "clicked on cancel");
        onBackToActivityListOrder();
    }

    public void restarttimerOnDestroy(String title, String paymentCode) {

        // Clearing the flags here also lets the screen timeout keep running if it is still going.
        isCancel = false;
        isRestart = false;
        TextView txt_cancel = findViewById(R.id.txt_cancel);
        if (this.onDestroyTimer != null) {
            this.onDestroyTimer.cancel();
        }

        this.onDestroyTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                long ssss = millisUntilFinished / 1000;
                Log.d(LOG_TAG, "restarttimerOnDestroy() == " + ssss);

                // Counts down on the cancel label, e.g. 30,500 ms left shows Cancel (30).
                txt_cancel.setText("Cancel (" + (ssss) + ")");
                if (isCancel) {
                    this.cancel();
                }
                if (isRestart) {
                    this.cancel();
                }

            }

            public void onFinish() {
                onBackToActivityListOrder();
            }
        }.start();
    }

    public void onBackToActivityListOrder() {
        // A no-op single-shot handler is registered before check(), so the status check still runs
        // on leaving while its result is not acted on here.
        rx.gKashPaymentStatus.once(69, value -> {
            // Do nothing
        });
        rx.gKashPaymentStatus.get().check();
        // Single quotes are swapped for double quotes to form JSON, so ORDER_ID A1 yields
        // {"code":"Cancel Payment","orderid":"A1",...}; a single quote inside the id is swapped
        // too.
        i3SOSLog(("{'code':'Cancel Payment','orderid':'" + UserPreference.getStringShared("ORDER_ID") + "','payment_type':'GKASH_QRCODE'}").replace("'", "\""));
        startActivity(new Intent(context, PaymentActivity.class));
        finish();
    }

    /**
     * Sends one payment log entry carrying the order id, key code and temporary order JSON from
     * preferences alongside the message.
     */
    public void i3SOSLog(String message) {
        String order_datetime = UserPreference.getStringShared("ORDER_DATETIME");
        LogToApp.send("i3DVMGKash", "Payment",
                UserPreference.getStringShared("ORDER_ID"),
                UserPreference.getStringShared("ORDER_KEYCODE"),
                message,
                UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON"),
                "GKASH_QRCODE"
        );
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (autoDestroy != null) {
            autoDestroy.cancel();
        }

        if (onDestroyTimer != null) {
            onDestroyTimer.cancel();
        }
        // Processor errors are printed rather than thrown, so the pause still completes.
        try {
            rx.gKashEWallet.get().setDisabled();
            rx.gKashEWallet.get().onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
