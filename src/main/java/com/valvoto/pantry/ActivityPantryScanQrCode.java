/*
 * Runs a timed screen on which a pantry QR code is read for the current order and the staff
 * member's details, or an error, are shown. On each resume it takes the shared event object from
 * the App, creates the pantry QR processor there if none exists yet, attaches listeners for its
 * processing, success and fail events, and hands it the current order. While resumed it sends the
 * collected log every 10 seconds and runs a 60-second countdown in the title. Pausing stops both.
 * When the countdown ends or Cancel is pressed, it logs a cancel-payment record and returns to the
 * order list.
 */
package com.valvoto.pantry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentanor.comm.Event;
import com.zentanor.comm.pantryqrcode.PantryQrCodeProcessor;
import com.zentanor.i3sos.ActivityListOrder;
import com.zentanor.i3sos.App;
import com.zentanor.i3sos.BlockStatusBar;
import com.zentanor.i3sos.R;
import com.zentanor.log.LogToApp;
import com.valvoto.utils.LogCat;
import com.valvoto.utils.UserPreference;

public class ActivityPantryScanQrCode extends Activity {
    TextView txt_qrcode_value, txt_instruction, txt_please_wait;
    private CountDownTimer autoDestroyTimer, restartTimer;
    public UserPreference UserPreference = new UserPreference();
    Context context;
    boolean isCancel = false, isRestart = false;
    LinearLayout layout_waiting_to_scan, layout_response_failed, view_xox_transaction;
    Button btn_cancel, btn_retry;
    ImageView img_qrcode;

    TextView txt_userview;
    private Event rx;

    private String LOG_TAG = "ActivityScanQrcode";
    private boolean onLoading = false;
    private boolean autoStopKiller = false;
    private String YES = "2";
    private String NO = "1";
    private String CURRENT_PROCESS_CANCEL_PAYMENT = "23";
    private String CURRENT_PROCESS_REQUEST_PAYMENT = "25";

    Handler handler = new Handler();
    /**
     * Re-posts itself from sendLog(), so once started the upload repeats until onPause removes it.
     */
    Runnable sendLog = () -> sendLog();
    String responbodyhosttohost = "";
    boolean paymentsuccess = false;

    /**
     * Needs rx and its current order to be set, which onResume does before the first call. Each
     * run sends the current log buffer tagged with the order id and keycode, then schedules the
     * next run 10,000 ms later.
     */
    private void sendLog() {
        StringBuilder stb = LogCat.getLog();
        LogToApp.send("app_type", "Pantry LocCat", rx.order.get().order_id, rx.order.get().keycode, stb.toString(), "", "");
        handler.postDelayed(sendLog, 10000L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new BlockStatusBar(this, false);

        setControls();
        context = this;

        // Relaxes the thread policy to permit all operations, so blocking disk or network work
        // started on the main thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        UserPreference.init(context);

        onLoading = false;

        txt_instruction = (TextView) findViewById(R.id.txt_instruction);
        txt_qrcode_value = (TextView) findViewById(R.id.txt_qrcode_value);
        layout_waiting_to_scan = (LinearLayout) findViewById(R.id.layout_waiting_to_scan);
        layout_response_failed = (LinearLayout) findViewById(R.id.layout_response_failed);
        view_xox_transaction = (LinearLayout) findViewById(R.id.view_xox_transaction);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_retry = (Button) findViewById(R.id.btn_retry);
        txt_please_wait = (TextView) findViewById(R.id.txt_please_wait);
        txt_please_wait.setVisibility(View.INVISIBLE);
        img_qrcode = (ImageView) findViewById(R.id.img_qrcode);

        txt_userview = (TextView) findViewById(R.id.txt_userview);

        // onResume calls this again; because autoDestroy() cancels any earlier timer, only one
        // countdown runs at a time.
        autoDestroy();
    }

    protected void onResume() {
        super.onResume();
        rx = ((App) getApplication()).getEv();
        sendLog();
        autoDestroy();
        // The processor is kept in the shared event object, so it is created once and reused by
        // later resumes and screens.
        if(rx.pantryQrCode.get() == null) {
            rx.pantryQrCode.set(new PantryQrCodeProcessor(this));
        }

        // Listeners are registered on every resume, after those of an earlier resume or screen are
        // dropped; events 22 and 6 use on() and may fire many times, while event 5 uses once() and
        // fires a single time.
        rx.pantryQrCode.reset();
        // Each handler goes through runOnUiThread because it changes views, whichever thread emits
        // the event.
        rx.pantryQrCode.on(22, (t) -> {
            runOnUiThread(() -> onPantryQrProcessing(t));
        });
        rx.pantryQrCode.once(5, (t) -> {
            runOnUiThread(() -> onPantryQrSuccess(t));
        });
        rx.pantryQrCode.on(6, (t) -> {
            runOnUiThread(() -> onPantryQrFail(t));
        });
        // The order is passed only after all three listeners are attached.
        rx.pantryQrCode.get().setOrder(rx.order.get());
    }

    private void onPantryQrProcessing(PantryQrCodeProcessor processor) {
        txt_instruction.setText("Please Wait...");
    }

    private void onPantryQrSuccess(PantryQrCodeProcessor processor) {
        // Joins staff full name, email and company name into three lines for the user view.
        String viewUser = processor.pantryQrResponse.staff.fullname + "\n" + processor.pantryQrResponse.staff.email + "\n" + processor.pantryQrResponse.company.name;
        Log.d(LOG_TAG, "viewUser = " + viewUser);
        img_qrcode.setVisibility(View.GONE);
        txt_userview.setVisibility(View.VISIBLE);
        txt_userview.setText(viewUser);
    }

    /**
     * A failure reuses the same view as success and shows the processor's error text in place of
     * the QR image.
     */
    private void onPantryQrFail(PantryQrCodeProcessor processor) {
        img_qrcode.setVisibility(View.GONE);
        txt_userview.setVisibility(View.VISIBLE);
        txt_userview.setText(processor.error);
    }

    @Override
    public void onDestroy() {
        // Setting these makes a countdown still ticking cancel itself on its next tick.
        isCancel = true;
        isRestart = true;
        super.onDestroy();

        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Timers are cancelled on pause and restarted by autoDestroy() in onResume, so a resumed
        // screen counts down again.
        if (restartTimer != null) {
            restartTimer.cancel();
        }
        if (autoDestroyTimer != null) {
            autoDestroyTimer.cancel();
        }
        handler.removeCallbacks(sendLog);
    }

    private void setControls() {

        String title = getString(android.serialport.R.string.app_name);

        try {
            setTitle(title + " V" + getPackageManager().getPackageInfo("com.bjw.ComAssistant", PackageManager.GET_CONFIGURATIONS).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears both flags (each toggle is overwritten by the assignment after it), replaces any
     * running countdown and starts a new 60 s one that ticks each second. For example, with 45,000
     * ms left the title reads "Payment (45)". When it finishes, it returns to the order list
     * unless onLoading is true.
     */
    public void autoDestroy() {
        isCancel = isCancel ? false : true;
        isCancel = false;

        isRestart = isRestart ? false : true;
        isRestart = false;

        // Looked up once and captured by the timer so each tick can update it.
        final TextView title_view_waiting_payment = (TextView) findViewById(R.id.title_view_waiting_payment);

        if (autoDestroyTimer != null) {
            autoDestroyTimer.cancel();
        }

        autoDestroyTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {

                Log.d(LOG_TAG, "autoDestroy() - " + (millisUntilFinished / 1000) + " - " + autoStopKiller);

                // Calling cancel() inside onTick stops later ticks and onFinish, so a cancelled or
                // restarted screen never triggers the return to the list.
                if (isCancel)
                    cancel();

                if (isRestart)
                    cancel();

                // Once autoStopKiller is set, the countdown stops and the title drops its seconds.
                if (autoStopKiller) {
                    cancel();
                    title_view_waiting_payment.setText("Payment");
                } else {
                    title_view_waiting_payment.setText("Payment (" + (millisUntilFinished / 1000) + ")");
                }
            }

            public void onFinish() {
                if (onLoading == false)
                    onBackToActivityListOrder();
            }
        }.start();
    }

    /**
     * Exactly one of the failed layout and the waiting layout is visible after each call.
     */
    public void isTemplateOrderFailed(boolean isFailed) {
        if (isFailed) {
            layout_response_failed.setVisibility(View.VISIBLE);
            layout_waiting_to_scan.setVisibility(View.GONE);
        } else {
            layout_response_failed.setVisibility(View.GONE);
            layout_waiting_to_scan.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reopens a fresh instance of this screen and finishes this one; the flags make the old
     * countdown cancel on its next tick.
     */
    public void tryagain(View v) {
        isRestart = isRestart ? false : true;
        isRestart = true;

        isCancel = isCancel ? false : true;
        isCancel = true;

        Intent intent = new Intent(context, ActivityPantryScanQrCode.class);
        startActivity(intent);
        finish();
    }

    /**
     * The flag stops this screen's countdown before it leaves, so onFinish cannot start a second
     * return.
     */
    public void oncancel(View v) {
        isCancel = isCancel ? false : true;
        isCancel = true;

        Log.d(LOG_TAG, "oncancel ....");
        onBackToActivityListOrder();
    }

    public void onBackToActivityListOrder() {
        // Built with single quotes and then converted, so with ORDER_ID 17 every key and value
        // ends up double-quoted, as in "orderid":"17".
        String logMessage = "{'code':'Cancel Payment','orderid':'" + UserPreference.getStringShared("ORDER_ID") + "','payment_type':'GKASH_QRCODE'}";
        logMessage = logMessage.replace("\'", "\"");
        i3SOSLog(logMessage);

        // The countdown end and the Cancel button both leave through here, so each exit writes the
        // cancel log first.
        Intent intent = new Intent(context, ActivityListOrder.class);
        startActivity(intent);
        finish();
    }

    /**
     * Sends the message with fixed device, log and status labels, plus the keycode, order id and
     * stored order JSON read from preferences.
     */
    public void i3SOSLog(String message) {
        String device_id = "i3DVMGKash";
        String log_id = "Payment";
        String status = "GKASH_QRCODE";
        String keycode = UserPreference.getStringShared("ORDER_KEYCODE");
        String orderid = UserPreference.getStringShared("ORDER_ID");
        String order = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        LogToApp.send(device_id, log_id, orderid, keycode, message, order, status);
    }
}
