/*
 * Runs the pantry staff QR scan screen. onResume takes the shared Event from App, creates the
 * pantry QR processor on first use, clears any earlier scan data and hands it the current order.
 * The processor's single-shot results switch the layout between waiting, processing, the matched
 * staff details and an error message. A 60 second countdown, restarted on each resume and
 * cancelled on pause, logs a cancel entry and returns to PaymentActivity when it ends. Retry
 * starts a fresh copy of this screen, and cancel leaves at once.
 */
package com.zentanor.i3sos.pantry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.comm.pantryqrcode.PantryQrCodeProcessor;
import com.lorrirex.vending.log.LogToApp;
import com.zentanor.i3sos.App;
import com.zentanor.i3sos.BlockStatusBar;
import com.zentanor.i3sos.PaymentActivity;
import com.zentanor.i3sos.R;
import com.zentanor.i3sos.UserPreference;

public class ActivityPantryScanQrCode extends Activity {

    private final String LOG_TAG = "ActivityScanQrcode";
    private boolean onLoading = false;
    Context context;
    TextView txt_instruction ;
    TextView txt_qrcode_value ;
    Button btn_cancel ;
    Button btn_retry ;
    LinearLayout layout_waiting_to_scan;
    LinearLayout layout_response_failed;
    LinearLayout view_xox_transaction;
    TextView txt_please_wait ;
    private final boolean autoStopKiller = false;
    ImageView img_qrcode;
    private TextView txt_qrcode_instruction;
    private TextView txt_qrcode_instruction2;
    TextView txt_userview;
    private final String YES = "2";
    private final String NO = "1";
    private final String CURRENT_PROCESS_CANCEL_PAYMENT = "23";
    private final String CURRENT_PROCESS_REQUEST_PAYMENT = "25";
    public UserPreference UserPreference = new UserPreference() ;
    /**
     * Stop flags polled by the countdown on each tick; autoDestroy clears both before starting a
     * new timer.
     */
    boolean isCancel = false;
    boolean isRestart = false;
    String responbodyhosttohost = "";
    boolean paymentsuccess = false;
    /**
     * autoDestroyTimer drives the screen timeout; onPause cancels each of these timers that is
     * set.
     */
    private CountDownTimer autoDestroyTimer, restartTimer;
    private Event rx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
        BlockStatusBar bSB = new BlockStatusBar(context, false);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        UserPreference.init(context);
        onLoading = false;

        txt_instruction =  findViewById(R.id.txt_instruction);
        txt_qrcode_value =  findViewById(R.id.txt_qrcode_value);
        layout_waiting_to_scan  =  findViewById(R.id.layout_waiting_to_scan);
        layout_response_failed = findViewById(R.id.layout_response_failed);

        txt_qrcode_instruction = findViewById(R.id.txt_qrcode_instruction);
        txt_qrcode_instruction2 = findViewById(R.id.txt_qrcode_instruction2);

        btn_cancel  =  findViewById(R.id.btn_cancel);
        btn_retry  = findViewById(R.id.btn_retry);
        txt_please_wait = findViewById(R.id.txt_please_wait);
        txt_please_wait.setVisibility(View.INVISIBLE);
        img_qrcode = findViewById(R.id.img_qrcode);
        txt_userview = findViewById(R.id.txt_userview);
        // The 60 second screen timeout starts in onCreate; onPause cancels it and onResume starts it
        // again.
        autoDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the 60 second timeout each time the screen comes back; autoDestroy cancels the
        // previous timer first, so only one runs.
        autoDestroy();
        rx = ((App)this.getApplication()).getEvent();

        // The processor lives on the shared Event, so it is created once and reused by later
        // visits.
        if (rx.pantryQrCode.get() == null) {
            rx.pantryQrCode.set(new PantryQrCodeProcessor(rx, ((App)this.getApplication())));
        }

        rx.pantryQrCode.get().onResume();
        rx.pantryQrCode.get().resetLastRun();
        // once registers a single-shot handler on each resume (resetLastRun dropped those left by
        // an earlier one); results are moved to the UI thread because views are touched.
        rx.pantryQrCode.once(22, processor -> runOnUiThread(() -> onPantryQrProcessing(processor)));
        rx.pantryQrCode.once(60, processor -> runOnUiThread(() -> onPantryQrSuccess(processor)));
        rx.pantryQrCode.once(61, processor -> runOnUiThread(() -> onPantryQrFail(processor)));
        // Earlier scan data is cleared before setOrder, so a previous code is not applied to this
        // order.
        rx.pantryQrCode.get().clearQrData();
        rx.pantryQrCode.get().setOrder(rx.orderMetaData.get());

    }

    /**
     * Hides the scan instructions, the failure panel and the cancel button, and shows the
     * please-wait text while the code is checked.
     */
    private void onPantryQrProcessing(PantryQrCodeProcessor event) {
        layout_waiting_to_scan.setVisibility(View.VISIBLE);
        txt_qrcode_instruction.setVisibility(View.GONE);
        txt_qrcode_instruction2.setVisibility(View.GONE);
        layout_response_failed.setVisibility(View.GONE);
        txt_please_wait.setVisibility(View.VISIBLE);
        btn_cancel.setVisibility(View.GONE);
    }

    private void onPantryQrSuccess(PantryQrCodeProcessor event) {
        // Builds four newline-separated lines: message, staff full name, staff email and company
        // name. The response, staff and company must all be non-null here.
        String viewUser = event.pantryQrResponse.message + "\n" ;
        viewUser += event.pantryQrResponse.staff.fullname + "\n";
        viewUser += event.pantryQrResponse.staff.email + "\n" ;
        viewUser += event.pantryQrResponse.company.name ;

        Log.d(LOG_TAG, "viewUser = " + viewUser);

        txt_qrcode_instruction.setVisibility(View.GONE);
        txt_qrcode_instruction2.setVisibility(View.GONE);
        txt_please_wait.setVisibility(View.GONE);

        txt_userview.setVisibility(View.VISIBLE);
        txt_userview.setText(viewUser);
        // The screen does not navigate on success; the running countdown still returns to
        // PaymentActivity when it ends while onLoading is false.
        btn_cancel.setVisibility(View.GONE);
    }

    private void onPantryQrFail(PantryQrCodeProcessor event) {
        txt_please_wait.setVisibility(View.GONE);
        layout_waiting_to_scan.setVisibility(View.GONE);
        txt_qrcode_instruction.setVisibility(View.GONE);
        txt_qrcode_instruction2.setVisibility(View.GONE);
        layout_response_failed.setVisibility(View.VISIBLE);
        // The processor's error text replaces the instruction shown in the failure panel.
        txt_instruction.setText(event.error);
    }

    @Override
    public void onDestroy() {
        // Raising both flags makes a countdown still ticking cancel itself on its next tick.
        this.isCancel = true;
        this.isRestart = true;
        super.onDestroy();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(this.restartTimer != null) {
            this.restartTimer.cancel();
        }

        if(this.autoDestroyTimer != null) {
            this.autoDestroyTimer.cancel();
        }

        // Processor errors are printed rather than thrown, so the pause still completes.
        try {
            rx.pantryQrCode.get().onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void autoDestroy()
    {
        isCancel = false;
        isRestart = false;
        TextView title_view_waiting_payment = findViewById(R.id.title_view_waiting_payment);
        if(autoDestroyTimer != null){
            autoDestroyTimer.cancel();
        }

        autoDestroyTimer = new CountDownTimer(60000,1000) // Time start and Count Down Interval
        {
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, truncated: 42,900 ms shows as Payment (42).
                long ssss = millisUntilFinished / 1000 ;

                Log.d(LOG_TAG,"autoDestroy() - "+ssss+" - false");
                if(isCancel){
                    this.cancel();
                }
                if(isRestart){
                    this.cancel();
                }

                title_view_waiting_payment.setText("Payment ("+ssss+")");

            }

            public void onFinish() {
                // Time is Over
                if (!onLoading) {
                    // No status check or timeout progress entry is made here; the only log is the
                    // cancel entry from onBackToActivityListOrder.
                    onBackToActivityListOrder();
                }
            }
        }.start(); // Start CountDown
    }

    /**
     * Swaps between the failure panel and the waiting panel; true shows the failure panel.
     */
    public void isTemplateOrderFailed(boolean onFailStatus)
    {
        if(onFailStatus == true){
            layout_response_failed.setVisibility(View.VISIBLE);
            layout_waiting_to_scan.setVisibility(View.GONE);
        }else {
            layout_response_failed.setVisibility(View.GONE);
            layout_waiting_to_scan.setVisibility(View.VISIBLE);

        }
    }

    public void tryagain(View v)
    {
        // Raising the flags stops the countdown at its next tick; the new instance then starts its
        // own timer and registers its own processor handlers.
        isRestart =true;
        isCancel = true ;

        Intent intent = new Intent(context,ActivityPantryScanQrCode.class);
        startActivity(intent);
        finish();
    }

    public void oncancel(View v)
    {
        isCancel = true ;
        Log.d(LOG_TAG,"oncancel ....");
        onBackToActivityListOrder();
    }

    public void onBackToActivityListOrder()
    {

        // Single quotes are swapped for double quotes to form JSON, so ORDER_ID A1 yields
        // {"code":"Cancel Payment","orderid":"A1",...}; a single quote inside the id is swapped
        // too.
        i3SOSLog(("{'code':'Cancel Payment','orderid':'"+UserPreference.getStringShared("ORDER_ID")+"','payment_type':'GKASH_QRCODE'}").replace("'","\""));
        Intent intent = new Intent(context,PaymentActivity.class);
        startActivity(intent);
        finish();
    }

    public void i3SOSLog(String message)
    {
        // Sends one payment log entry carrying the order id, key code and temporary order JSON
        // from preferences alongside the message.
        LogToApp.send("i3DVMGKash","Payment",
                UserPreference.getStringShared("ORDER_ID"),
                UserPreference.getStringShared("ORDER_KEYCODE"),
                message,
                UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON"),
                "GKASH_QRCODE"
        );
    }
}
