/*
 * Runs the pantry QR scan screen with the same layout of waiting and failure dialogs. On resume it
 * takes the shared Event hub, creates or reuses the pantry QR processor, clears its QR data,
 * attaches the current order and subscribes to processing, success and failure codes, each relayed
 * to the UI thread. A 60-second timeout returns to PaymentActivity unless a success stops it
 * first. A success shows the staff and company details from the response, while a failure starts a
 * 60-second auto-cancel countdown. Retry relaunches the screen, and cancel or timeout logs a
 * cancel record and goes back.
 */
package com.zentanor.i3sos.paypantry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.WindowManager;

import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.comm.pantryqrcode.PantryQrCodeProcessor;
import com.lorrirex.vending.data.OrderMetaData;
import com.lorrirex.vending.log.LogToApp;
import com.lorrirex.vending.log.LogToI3d;
import com.lorrirex.vending.view.SimplePayInterface;
import com.lorrirex.vending.view.pantry.DialogFailed;
import com.lorrirex.vending.view.pantry.DialogWaiting;
import com.zentanor.i3sos.App;
import com.zentanor.i3sos.BlockStatusBar;
import com.zentanor.i3sos.PaymentActivity;
import com.zentanor.i3sos.R;

public class PantryScanActivity  extends Activity implements SimplePayInterface {

    private final String LOG_TAG = "PantryScanActivity";
    private OrderMetaData omd;
    private DialogWaiting dialogWaiting;
    private DialogFailed dialogFailed;

    private Event rx;
    private CountDownTimer autoCloseTimer;
    private CountDownTimer autoDestroyTimer;
    private CountDownTimer autoCancelTimer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pantry_scan_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        BlockStatusBar blockStatusBar = new BlockStatusBar(this,false);


        dialogWaiting =    findViewById(R.id.dialogWaiting);
        dialogFailed =    findViewById(R.id.dialogFailed);


        dialogWaiting.init(this);
        dialogFailed.init(this);

        // Starts the first 60-second timeout; startAutoCloseTimer cancels any earlier instance.
        startAutoCloseTimer();

    }

    @Override
    protected void onResume() {
        super.onResume();

        rx =  ((App)getApplication()).getEvent();
        omd = rx.orderMetaData.get();

        if(null == rx.pantryQrCode.get()) {
            rx.pantryQrCode.set(new PantryQrCodeProcessor(rx, (App)getApplication()));
        }
        // The processor lives in rx and is created only on the first visit, then reused.
        rx.pantryQrCode.get().onResume();

        rx.pantryQrCode.get().resetLastRun();

        // 22 = processing, 60 = success, 61 = fail
        rx.pantryQrCode.once(22, e->runOnUiThread(()->onPantryQrProcessing(e)));
        // Each handler switches to the UI thread before touching the dialogs, because views may
        // only be changed there.
        rx.pantryQrCode.once(60,e->runOnUiThread(()->onPantryQrSuccess(e)));
        rx.pantryQrCode.once(61, e->runOnUiThread(()->onPantryQrFail(e)));

        rx.pantryQrCode.get().clearQrData();
        rx.pantryQrCode.get().setOrder(rx.orderMetaData.get());

        dialogWaiting.show();
        // The timeout restarts only while autoCloseTimer is non-null. onPantryQrSuccess sets it to
        // null, so a resume after a success shows no countdown.
        if(null != autoCloseTimer) startAutoCloseTimer();

    }

    private void onPantryQrProcessing(PantryQrCodeProcessor e) {
        // Processing can follow a failure, so the failure dialog is hidden and the waiting dialog
        // shown again. Dev mode appends the raw scanned data.
        dialogFailed.hide();
        dialogWaiting.show();
        dialogWaiting.setInstructionMain("Processing..." );
        dialogWaiting.setInstructionSecondary("Please wait." + (omd.isDevMode? " ["+ e.qr_code_data +"]" : "") );
    }

    private void onPantryQrSuccess(PantryQrCodeProcessor e) {
        dialogFailed.hide();
        dialogWaiting.show();
        // Builds four lines from the response: its message, the staff member's full name and
        // email, and the company name.
        String viewUser = e.pantryQrResponse.message + "\n"
                + e.pantryQrResponse.staff.fullname + "\n"
                + e.pantryQrResponse.staff.email + "\n"
                + e.pantryQrResponse.company.name ;

        Log.d(LOG_TAG, "viewUser = "+ viewUser);

        dialogWaiting.hideIcon();
        dialogWaiting.setInstructionMain(viewUser);
        dialogWaiting.setInstructionSecondary("");
        // The countdown display is zeroed and both timers are stopped, so no timer sends the user
        // back from the success view.
        dialogWaiting.setCountDown(0);

        if(null != autoCancelTimer) autoCancelTimer.cancel();
        if(null != autoCloseTimer) autoCloseTimer.cancel();
        autoCloseTimer = null;
    }

    private void onPantryQrFail(PantryQrCodeProcessor e) {
        dialogWaiting.hide();
        dialogFailed.show();
        // Shows a fixed headline with the processor's error as the detail, then starts a 60-second
        // countdown back to PaymentActivity.
        dialogFailed.setResultMain("Payment status failed." );
        dialogFailed.setResultSecondary(e.error );
        startAutoCancelTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Stopping both timers keeps them from navigating while the screen is in the
            // background. Any exception is printed and not rethrown.
            if(null != autoCloseTimer) autoCloseTimer.cancel();
            if(null != autoCancelTimer) autoCancelTimer.cancel();
            rx.pantryQrCode.get().onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }





    public void startAutoCloseTimer() {
        if(null != autoCloseTimer) autoCloseTimer.cancel();

        autoCloseTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                Log.d(LOG_TAG, "autoCloseTimer onTick() - "+ millisUntilFinished/1000);

                // The value is cast to int before dividing, so with 59600 ms left the dialog shows
                // 59.
                dialogWaiting.setCountDown((int)millisUntilFinished/1000);
            }

            public void onFinish() {
                // Sends a timeout progress record using omd, which onResume sets, before leaving.
                LogToI3d.progress(omd.order_id , "25","1","Pantry Payment timeout (pantry)");
                onBackToActivityListOrder();
            }
        }.start();
    }

    public void startAutoCancelTimer() {
        if(null != autoCancelTimer) autoCancelTimer.cancel();

        autoCancelTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                Log.d(LOG_TAG, "onTick() autoCancel == "+ millisUntilFinished/1000);
                dialogFailed.setAutoCancelTimer((int)millisUntilFinished/1000);
            }

            public void onFinish() {
                onBackToActivityListOrder();
            }
        }.start();
    }

    @Override
    public void onClickRetry() {
        if(null != autoCancelTimer) autoCancelTimer.cancel();
        Log.d(LOG_TAG, "onClickRetry() clicked try again" );
        // Relaunches this screen and finishes the current instance, so onCreate and onResume run
        // again with a fresh timer and cleared QR data.
        Intent intent = new Intent(this, PantryScanActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClickCancel() {
        // Both timers are stopped before leaving so neither fires after navigation.
        if(null != autoCloseTimer) autoCloseTimer.cancel();
        if(null != autoCancelTimer) autoCancelTimer.cancel();

        Log.d(LOG_TAG, "onClickCancel() clicked on cancel" );
        onBackToActivityListOrder();
    }

    @Override
    public void onWaitingCancel() {
        // Cancel from the waiting dialog follows the same path as the failure dialog's cancel.
        onClickCancel();
    }

    public void onBackToActivityListOrder()  {
        // Single quotes become double quotes to form JSON. For example, order 123 gives
        // {"code":"Cancel Payment","orderid":"123","payment_type":"GKASH_QRCODE"}.
        _LogToApp(
                "FINISH/GO BACK",
                "{'code':'Cancel Payment','orderid':'"+ omd.order_id +"','payment_type':'GKASH_QRCODE'}".replace("'","\"")
        );
        Intent intent = new Intent(PantryScanActivity.this, PaymentActivity.class);
        startActivity(intent);
        finish();
    }


    public void _LogToApp(String screen, String msg )  {
        // Sends the record under the PANTRY_QR tag with the order id and keycode from omd, and
        // empty strings for the last two fields. It needs onResume to have set omd.
        LogToApp.send("PANTRY_QR", screen, omd.order_id, omd.keycode, msg, "","");
    }
}
