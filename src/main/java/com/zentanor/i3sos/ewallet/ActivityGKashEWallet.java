/*
 * Runs the customer-facing wait screen for a GKash e-wallet QR payment. onResume takes the
 * app-wide Event hub and makes sure it holds a GKashEWalletProcessor. It then enables that
 * processor, registers one-shot handlers for its events 60 (success), 61 (failure) and 22
 * (processing), and finally hands it the current order. Two 60 second countdowns share the
 * isCancel and isRestart flags: autoDestroy limits the wait for a scan, and onDestroyTimer limits
 * how long the failure screen stays up. When either countdown ends, or Cancel is pressed, the
 * screen fires a payment status check, logs the cancel and returns to ActivityListOrder.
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
import com.lorrirex.vending.log.LogToApp;
import com.lorrirex.vending.log.LogToI3d;
import com.zentanor.i3sos.ActivityListOrder;
import com.zentanor.i3sos.App;
import com.zentanor.i3sos.BlockStatusBar;
import com.zentanor.i3sos.R;
import com.zentanor.i3sos.UserPreference;

import org.acra.ACRA;

public class ActivityGKashEWallet extends Activity {

    Button btn_cancel, btn_retry;
    boolean paymentsuccess;
    /**
     * App-wide event hub from App.getEvent(); it is only assigned in onResume, so every handler
     * that reads it assumes onResume has already run.
     */
    private Event rx;
    private final String LOG_TAG = "ActivityGKashEWallet";

    private final boolean autoStopKiller = false;
    Context context;
    private CountDownTimer onDestroyTimer;
    /**
     * Status values passed to LogToI3d.progress; the payment timeout in autoDestroy reports NO.
     */
    private final String YES = "2";
    private final String NO = "1";
    private final String CURRENT_PROCESS_CANCEL_PAYMENT = "23";
    private final String CURRENT_PROCESS_REQUEST_PAYMENT = "25";
    TextView txt_please_wait, txt_instruction_fail;

    private final long hostToHostLimiter = 10000;
    private final long hostToHostLastRun = 0;

    LinearLayout view_xox_transaction, layout_waiting_to_scan, layout_response_failed;
    public UserPreference UserPreference = new UserPreference();
    private CountDownTimer autoDestroy;
    /**
     * Both countdowns poll these flags on every tick, and either flag being true cancels the
     * countdown at its next tick, so up to one second later. Starting either countdown resets both
     * flags to false.
     */
    boolean isCancel = false, isRestart = false;
    /**
     * True while the processor reports a QR code in progress (event 22). While it is true, the end
     * of autoDestroy does not leave the screen.
     */
    private boolean onLoading = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gkash_ewallet);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Block Status Bar
        BlockStatusBar BlockStatusBar = new BlockStatusBar(this,false);
        context = this;
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        UserPreference.init(context);
        this.onLoading = false;

        txt_please_wait = (TextView)findViewById(R.id.txt_instruction);
        txt_instruction_fail = (TextView)findViewById(R.id.txt_instruction_fail);
        layout_waiting_to_scan = (LinearLayout)findViewById(R.id.layout_waiting_to_scan);
        layout_response_failed = (LinearLayout)findViewById(R.id.layout_response_failed);
        // view
        view_xox_transaction = (LinearLayout)findViewById(R.id.view_xox_transaction);

        btn_cancel = (Button)findViewById(R.id.btn_cancel);
        btn_retry  = (Button)findViewById(R.id.btn_retry);

        txt_please_wait = (TextView)findViewById(R.id.txt_please_wait);
        txt_please_wait.setText("");
        txt_please_wait.setVisibility(View.VISIBLE);

        // Starts the wait countdown; onResume starts it again, and that call cancels this one
        // first, so only one runs.
        autoDestroy();
    }

    @Override
    public void onDestroy(){
        // Setting both flags makes any countdown still running cancel itself on its next tick
        // instead of navigating from a destroyed screen.
        isCancel = true;
        isRestart = true;
        super.onDestroy();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(LOG_TAG,"onResume() ActivityGKashEWallet");
        paymentsuccess = false;
        // onPause cancels both countdowns, so coming back from the background restarts the full 60
        // second wait.
        autoDestroy();

        rx = ((App)getApplication()).getEvent();
        // The processor is created once and kept on the shared hub, so a relaunched instance of
        // this screen reuses it.
        if(rx.gKashEWallet.get() == null){
            rx.gKashEWallet.set(new GKashEWalletProcessor(rx, (App)getApplication()));
        }
        // Sets the order's payment timeout to 10 before the order is handed to the processor at
        // the end of this method.
        rx.orderMetaData.get().setPaymentProcessTimeOut(10);
        rx.gKashEWallet.get().onResume();
        rx.gKashEWallet.get().setEnabled();
        rx.gKashEWallet.get().resetLastRun();
        // once registers each handler for a single firing, so each resume registers a fresh set.
        // runOnUiThread moves the callbacks onto the main thread because they change views.
        rx.gKashEWallet.once(60, processor -> runOnUiThread(() -> onEWalletSuccess(processor)));
        rx.gKashEWallet.once(61, processor -> runOnUiThread(() -> onEWalletFail(processor)));
        rx.gKashEWallet.once(22, processor -> runOnUiThread(() -> onEWalletProcessing(processor)));

        rx.gKashEWallet.get().setOrder(rx.orderMetaData.get());
    }

    private void fakeQr(){

        new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
            new Thread(() -> {
                rx.gKashEWallet.get().processQrCode("281011021543973078405955");
            }).start();
            }

            public void onFinish() {
            }
        }.start();
    }

    /**
     * Puts the cart id of the last charge, if any (22 comes before this charge's request is
     * built), into crash reports and hides Cancel, so the payment cannot be abandoned
     * mid-processing.
     */
    private void onEWalletProcessing(GKashEWalletProcessor processor) {
        if (processor.request != null) ACRA.getErrorReporter().putCustomData("CARTID", processor.request.v_cartid);
        this.paymentsuccess = false;
        this.onLoading = true;
        txt_please_wait.setText("Processing your QR code...");
        btn_cancel.setVisibility(View.GONE);
        Log.d("ActivityGKashEWallet","onEWalletProcessing()");
    }

    /**
     * Clearing onLoading lets autoDestroy's finish return to the order list when the 60 seconds
     * run out; nothing here navigates.
     */
    private void onEWalletSuccess(GKashEWalletProcessor processor) {
        this.paymentsuccess = true;
        this.onLoading = false;
        Log.d("ActivityGKashEWallet","onEWalletSuccess()");
        btn_cancel.setVisibility(View.GONE);
    }

    /**
     * Shows the gateway's failure description (or the error of a failed post), switches to the
     * failed layout and starts the 60 second cancel countdown, which returns to the order list when
     * it ends.
     */
    private void onEWalletFail(GKashEWalletProcessor processor) {
        this.paymentsuccess = false;
        this.onLoading = false;
        txt_instruction_fail.setText(processor.error);
        restarttimerOnDestroy("","");
        txt_instruction_fail.setVisibility(View.VISIBLE);
        isTemplateOrderFailed(true);
        Log.d("ActivityGKashEWallet","onEWalletFail()");
    }

    /**
     * Counts down 60 s in 1 s ticks and shows the remaining whole seconds, for example 59 400 ms
     * left gives "Payment (59)". When it ends while no QR code is processing, it logs the timeout
     * and returns to the order list. When it ends during processing, the screen stays.
     */
    public void autoDestroy(){
        isCancel = false;
        isRestart = false;
        TextView title_view_waiting_payment = (TextView)findViewById(R.id.title_view_waiting_payment);
        if(autoDestroy != null){
            autoDestroy.cancel();
        }
        autoDestroy = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                long count = millisUntilFinished / 1000;
                Log.d(LOG_TAG,"autoDestroy() - " + count + " - " + autoStopKiller);
                // cancel() stops later ticks and the finish, but the title below is still updated
                // on this tick.
                if(isCancel){
                    cancel();
                }
                if(isRestart){
                    cancel();
                }
                title_view_waiting_payment.setText("Payment ("+count+")");
            }

            public void onFinish() {
                if(onLoading == false) {
                    LogToI3d.progress( UserPreference.getStringShared("ORDER_ID"), CURRENT_PROCESS_REQUEST_PAYMENT,
                            NO,"Payment timeout (e-wallet)");
                    onBackToActivityListOrder();
                }
            }
        }.start();
    }

    /**
     * Switches between the failed layout (true) and the waiting-to-scan layout (false); exactly
     * one of the two is visible afterwards.
     */
    public void isTemplateOrderFailed(boolean isFailedResponse) {
        if(isFailedResponse){
            layout_response_failed.setVisibility(View.VISIBLE);
            layout_waiting_to_scan.setVisibility(View.GONE);
        }else {
            layout_response_failed.setVisibility(View.GONE);
            layout_waiting_to_scan.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops both countdowns, then asks for the payment status. Only a response that is present and
     * unpaid relaunches this screen; otherwise the cancel countdown starts again.
     */
    public void tryagain(View view){
        Log.d("ActivityGKashEWallet","clicked try again");
        // Both flags stop both countdowns while the status check is pending.
        isRestart = true;
        isCancel = true;
        var order = this.rx.orderMetaData.get();

        // The handler is registered before check() so that it catches this check's event 69.
        rx.gKashPaymentStatus.once(69, status -> {
            if(status.gKashPaidResponse != null) {
                if (status.gKashPaidResponse.resp != null) {
                    resultFail:
                    {
                        if (status.gKashPaidResponse.resp.isPaid() == false) {
                            // A new instance goes through onCreate and onResume again, which
                            // re-registers the processor handlers and restarts the wait countdown.
                            startActivity(new Intent(context, ActivityGKashEWallet.class));
                            finish();
                            return;
                        }
                    }
                }
            }
            runOnUiThread(() -> restarttimerOnDestroy("", ""));
        });
        rx.gKashPaymentStatus.get().check();
    }

    /**
     * Sets isCancel so the countdowns stop at their next tick, then leaves at once.
     */
    public void oncancel (View view){
        isCancel = true;
        Log.d(LOG_TAG,"clicked on cancel");
        onBackToActivityListOrder();
    }

    /**
     * Counts down 60 s in 1 s ticks and shows "Cancel (n)". When it finishes it returns to the
     * order list. Calling it again cancels the previous countdown, so repeated failures restart it
     * from 60.
     */
    public void restarttimerOnDestroy(String detail, String s){
        isCancel = false;
        isRestart = false;
        TextView txt_cancel = (TextView)findViewById(R.id.txt_cancel);
        if(onDestroyTimer != null){
            onDestroyTimer.cancel();
        }

        onDestroyTimer = new CountDownTimer(60000, 1000) {
                public void onTick(long millisUntilFinished) {
                long count = millisUntilFinished / 1000;
                Log.d(LOG_TAG,"restarttimerOnDestroy() == " + count);
                txt_cancel.setText("Cancel ("+count+")");
                if(isCancel){
                    cancel();
                }
                if(isRestart){
                    cancel();
                }
            }

            public void onFinish() {
                onBackToActivityListOrder();
            }
        }.start();
    }

    public void onBackToActivityListOrder(){
        // The empty handler consumes the next event 69, so this status check's result is discarded
        // here.
        rx.gKashPaymentStatus.once(69, status -> {
        });
        rx.gKashPaymentStatus.get().check();

        // Builds the JSON with single quotes, and the replace turns them into double quotes, for
        // example {'code':'Cancel Payment',...} becomes {"code":"Cancel Payment",...}.
        String logs = "{'code':'Cancel Payment','orderid':'"+UserPreference.getStringShared("ORDER_ID")+"','payment_type':'GKASH_QRCODE'}";
        i3SOSLog(logs.replace("'", "\""));
        startActivity( new Intent(context, ActivityListOrder.class));
        finish();
    }

    /**
     * Sends the message to LogToApp along with the order id, keycode and temporary order JSON
     * stored in shared preferences, tagged GKASH_QRCODE.
     */
    public void i3SOSLog(String message) {
        String datetime = UserPreference.getStringShared("ORDER_DATETIME");
        LogToApp.send("i3DVMGKash", "Payment", UserPreference.getStringShared("ORDER_ID"), UserPreference.getStringShared("ORDER_KEYCODE"), "" + message,
                UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON"), "GKASH_QRCODE");
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Cancelling both countdowns keeps a backgrounded screen from navigating when they would
        // end.
        if(autoDestroy != null) {
            autoDestroy.cancel();
        }

        if(onDestroyTimer != null){
            onDestroyTimer.cancel();
        }
        // Disables the processor and passes it this pause through its own onResume. Any exception
        // is printed and not rethrown, so onPause always completes.
        try {
        rx.gKashEWallet.get().setDisabled();
        rx.gKashEWallet.get().onResume();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
