/*
 * Runs the e-wallet QR payment screen. On resume it takes the shared Event hub from the App,
 * creates the GKash processor if none exists, hands it the current order and subscribes to its
 * success, failure and processing codes. Each code is relayed to the UI thread. A waiting dialog
 * counts down 60 seconds; if it reaches zero, a timeout record is sent and the screen returns to
 * PaymentActivity. A failure swaps in a failure dialog with its own 60-second auto-cancel
 * countdown, from which the user can retry or cancel. Leaving logs a cancel record and triggers a
 * payment status check, and onPause stops both timers and pauses the processor.
 */
package com.zentanor.i3sos.payewallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.WindowManager;

import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.comm.gkashewallet.GKashEWalletProcessor;
import com.lorrirex.vending.data.OrderMetaData;
import com.lorrirex.vending.log.LogToApp;
import com.lorrirex.vending.log.LogToI3d;
import com.lorrirex.vending.view.SimplePayInterface;
import com.lorrirex.vending.view.gkash_ewallet.DialogFailed;
import com.lorrirex.vending.view.gkash_ewallet.DialogWaiting;
import com.zentanor.i3sos.App;
import com.zentanor.i3sos.BlockStatusBar;
import com.zentanor.i3sos.PaymentActivity;
import com.zentanor.i3sos.R;

public class GKashEWalletActivity extends Activity implements SimplePayInterface {

    private final String LOG_TAG = "EWalletActivity";
    private OrderMetaData omd;
    private DialogWaiting dialogWaiting;
    private DialogFailed dialogFailed;

    /**
     * Shared event hub, set in onResume together with omd. Every handler, timer end and log call
     * that reads them relies on onResume having run first.
     */
    private Event rx;
    /**
     * autoCloseTimer limits the waiting screen and autoCancelTimer limits the failure screen. Each
     * start method cancels the old instance before replacing it, so at most one of each runs.
     */
    private CountDownTimer autoCloseTimer;
    private CountDownTimer autoCancelTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gkash_ewallet_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        dialogFailed =  findViewById(R.id.dialogFailed);
        dialogWaiting =  findViewById(R.id.dialogWaiting);

        dialogWaiting.init(this);
        dialogFailed.init(this);

        BlockStatusBar blockStatusBar = new BlockStatusBar(this,false);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Started here and again in onResume. The second call cancels this one, so the countdown
        // restarts from 60 on each resume.
        startAutoCloseTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume() ActivityGKashEWallet" );

        rx =  ((App)getApplication()).getEvent();
        omd = rx.orderMetaData.get();

        // The processor is kept in rx and reused across visits; only the first visit creates it.
        if(null == rx.gKashEWallet.get()) {
            rx.gKashEWallet.set(new GKashEWalletProcessor(rx, (App)getApplication()));
        }
        rx.orderMetaData.get().setPaymentProcessTimeOut(10);
        rx.gKashEWallet.get().onResume();
        rx.gKashEWallet.get().setEnabled();
        rx.gKashEWallet.get().resetLastRun();

        // 60 = success, 61 = fail, 22 = processing
        rx.gKashEWallet.once(60, o ->  runOnUiThread( ()-> onEWalletSuccess(o)));
        // Each handler switches to the UI thread with runOnUiThread, because the dialogs are views
        // and Android only allows changing them there.
        rx.gKashEWallet.once(61, o ->  runOnUiThread( ()-> onEWalletFail(o)));
        rx.gKashEWallet.once(22, o ->  runOnUiThread( ()-> onEWalletProcessing(o)));

        rx.gKashEWallet.get().setOrder(rx.orderMetaData.get());

        dialogWaiting.show();
        startAutoCloseTimer();

    }

    private void fakeQr() {
        // Ticks once a second for 60 seconds. Each tick logs and passes a fixed code string to
        // processQrCode on a new thread, which keeps that call off the UI thread.
        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long l) {
                _LogToApp("FAKE QR","");
                new Thread(() -> {
                    rx.gKashEWallet.get().processQrCode("281011021543973078405955");
                }).start();
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    private void onEWalletProcessing(GKashEWalletProcessor o) {
        dialogWaiting.seInstructionMain("Please wait.");
        // The raw scanned data is appended only when the order is in dev mode.
        dialogWaiting.setInstructionSecondary("Processing your QR code... "  + (omd.isDevMode? " ["+ o.qr_code_data +"]" : "") );
        dialogWaiting.hideCancelButton();
        Log.d(LOG_TAG, "onEWalletProcessing()");
    }

    private void onEWalletSuccess(GKashEWalletProcessor o) {
        Log.d(LOG_TAG, "onEWalletSuccess()");

        // Stopping the timeout keeps the screen from returning to PaymentActivity after a success.
        // This method does not navigate by itself.
        if(null != autoCloseTimer) {
            autoCloseTimer.cancel();
        }

        dialogWaiting.hideCancelButton();
    }

    private void onEWalletFail(GKashEWalletProcessor o) {
        Log.d(LOG_TAG, "onEWalletFail()");

        if(null != autoCloseTimer) {
            autoCloseTimer.cancel();
        }

        // The waiting dialog is replaced by the failure dialog, which shows the processor's error
        // text and runs its own 60-second countdown.
        dialogWaiting.hide();

        dialogFailed.setResultMain(o.error);
        dialogFailed.show();

        startAutoCancelTimer();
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
                // Sends a timeout progress record for the order before leaving. It reads omd,
                // which onResume sets.
                LogToI3d.progress(omd.order_id , "25","1","EWallet Payment timeout (e-wallet)");
                onBackToActivityListOrder();
            }
        }.start();
    }

    /**
     * Retry first asks for the payment status; the screen is reopened only when a response exists
     * and says unpaid, otherwise the auto-cancel countdown starts again.
     */
    @Override
    public void onClickRetry() {
        if(null != autoCancelTimer) autoCancelTimer.cancel();
        Log.d(LOG_TAG, "onClickRetry() clicked try again" );
        // 69 = payment status check result
        rx.gKashPaymentStatus.once(
                69,
                (o)-> {
                    if(null != o.gKashPaidResponse) {
                        if( null != o.gKashPaidResponse.resp && !o.gKashPaidResponse.resp.isPaid()) {
                            Intent intent = new Intent(this, GKashEWalletActivity.class);
                            startActivity(intent);
                            finish();
                            return;
                        }
                    }
                    // Every other outcome, including a missing response, restarts the 60-second
                    // auto-cancel countdown. Going through runOnUiThread creates the new timer on
                    // the UI thread.
                    runOnUiThread(this::startAutoCancelTimer);
                }
        );

        rx.gKashPaymentStatus.get().check();
    }

    @Override
    public void onClickCancel() {
        if(null != autoCancelTimer) autoCancelTimer.cancel();

        Log.d(LOG_TAG, "onClickCancel() clicked on cancel" );
        onBackToActivityListOrder();
    }

    @Override
    public void onWaitingCancel() {
        // Cancel from the waiting dialog takes the same path as cancel from the failure dialog.
        onClickCancel();
    }

    public void startAutoCancelTimer() {
        if(null != autoCancelTimer) autoCancelTimer.cancel();

        autoCancelTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                Log.d(LOG_TAG, "reStartCancelTimer() == "+ millisUntilFinished/1000);
                dialogFailed.setAutoCancelTimer((int)millisUntilFinished/1000);
            }

            public void onFinish() {
                onBackToActivityListOrder();
            }
        }.start();
    }

    public void onBackToActivityListOrder()  {
        // Registers an empty handler for the status result and triggers a check before leaving, so
        // the answer is not used here.
        rx.gKashPaymentStatus.once(
                69,
                (o)-> {

                }
        );
        rx.gKashPaymentStatus.get().check();
        // Single quotes are swapped for double quotes to form JSON. For example, order 123 gives
        // {"code":"Cancel Payment","orderid":"123","payment_type":"GKASH_QRCODE"}.
        _LogToApp(
                "FINISH/GO BACK",
                "{'code':'Cancel Payment','orderid':'"+ omd.order_id +"','payment_type':'GKASH_QRCODE'}".replace("'","\"")
        );
        // Opens PaymentActivity and finishes this screen so it does not stay on the back stack.
        Intent intent = new Intent(this, PaymentActivity.class);
        startActivity(intent);
        finish();
    }

    public void _LogToApp(String screen, String msg )  {
        // Tags each record with the order id, keycode and temporary order JSON from omd, so it
        // needs onResume to have run.
        LogToApp.send("GKASH QRCODE", screen, omd.order_id, omd.keycode, msg, omd.temp_order_json,"GKASH_QRCODE");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops both countdowns so neither can navigate while the screen is in the background. Any
        // exception here is printed and not rethrown.
        try {
            if(null != autoCloseTimer) autoCloseTimer.cancel();
            if(null != autoCancelTimer) autoCancelTimer.cancel();
            rx.gKashEWallet.get().onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
