/*
 * Runs one card payment for the stored order on a serial payment terminal and then returns to the
 * order list. Each resume starts a 60-second countdown and sends a ready command. A ready reply
 * (event 10) builds and sends the sale, and events 13 and 14 report its result. The terminal, the
 * order and the payment-status checker all come from the event object kept by the Application, and
 * this screen registers handlers on it. STATUS_WAVE_NOW follows events 17 and 18 and decides
 * whether a delayed cancel also sends a cancel command. The cancel, timeout and failure paths all
 * end in onBackToActivityListOrder.
 */
package com.valvoto.terminal.rs232;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentanor.comm.Event;
import com.zentanor.comm.gkashdebitcredit.GKashCmd;
import com.zentanor.comm.gkashdebitcredit.GKashRequest;
import com.zentanor.comm.gkashdebitcredit.GKashTerminal;
import com.zentanor.data.Order;
import com.zentanor.i3sos.ActivityListOrder;
import com.zentanor.i3sos.App;
import com.zentanor.i3sos.BlockStatusBar;
import com.zentanor.i3sos.R;
import com.zentanor.log.LogToApp;
import com.zentanor.log.LogToI3d;
import com.valvoto.utils.UserPreference;

import java.util.Calendar;

public class ActivityCreditDebitRs232 extends Activity {

 Button  btn_generate_cmd,btn_ready,btn_retry,btn_cancel,btn_proceed, btn_getlog
 ;

 TextView txt_progress,txt_order_id,txt_total;

 String V_CART_ID = "";

 public static final String LOG_TAG = "ActCrDbRs232";
 Context context;
 private String orderid;

 LinearLayout view_waiting_payment,view_xox_transaction,layout_response_failed;
 private TextView tvRespMsg;

 /**
  * STATUS_WAVE_NOW is set by the event 17 and 18 handlers and read when the delayed cancel runs.
  * isPaused and paymentError make the countdown timers cancel themselves on their next tick.
  */
 boolean STATUS_WAVE_NOW = false, isPaused = false, paymentError = false;
 boolean isRestart = false, isCancel = false;

 private Handler handler;
 private CountDownTimer timerAutoCancelPayment;
 public UserPreference UserPreference = new UserPreference();

 /**
  * Passed to BlockStatusBar in onCreate and always false.
  */
 private final boolean autoStopKiller = false;

 private boolean paymentStatusSuccess = false;

 /**
  * autoDestroy is the page countdown from setActivityTimeout, and cancelTimer runs the delayed
  * cancel from setCancelTimer. Each setter cancels the timer it replaces, so at most one of each
  * runs.
  */
 private CountDownTimer autoDestroy, cancelTimer;

 /**
  * Taken from the Application in onCreate, so the terminal stored in it outlives this screen.
  */
 private Event rx;

 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.activity_terminalrs232);
  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  BlockStatusBar bsb = new BlockStatusBar(this, autoStopKiller);
  getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

  rx = ((App) getApplication()).getEv();
  // The terminal is created only when none is stored yet; later instances of this screen reuse it.
  if (rx.gkTerm.get() == null)
   rx.gkTerm.set(new GKashTerminal((App) getApplication()));

  context = this;
  UserPreference.init(this);

  // Binds the views and buttons and registers the 17/18 handlers. It must run before onResume,
  // which writes to txt_progress and the order fields.
  setControls();

  view_waiting_payment = findViewById(R.id.view_waiting_payment);
  view_xox_transaction = findViewById(R.id.view_xox_transaction);
  layout_response_failed = findViewById(R.id.layout_response_failed);
  tvRespMsg = findViewById(R.id.tvRespMsg);
 }

 @Override
 protected void onResume() {
  super.onResume();

  isPaused = false;

  // Read again on each resume; the log messages built later use this copy.
  orderid = UserPreference.getStringShared("ORDER_ID");
  // Every return to the screen, including after a pause, restarts the ready-then-sale sequence and
  // the 60-second countdown.
  setReaderToRestartSaleMode();

  // Event 9 on vm closes this screen without any logging.
  rx.vm.on(9, vm -> finish());

 }

 @Override
 public void onPause() {
  // isPaused stops autoDestroy and the failure timer at their next tick. cancelTimer does not
  // check it, so a delayed cancel still runs after a pause.
  isCancel = true;
  isRestart = true;
  isPaused = true;

  super.onPause();
 }

 private void setControls() {

  // The title becomes the app name plus the installed version of that package. If the package is
  // not found, the trace is printed and the title is left unset.
  String title = getString(android.serialport.R.string.app_name);
  try {
   PackageInfo pInfo = getPackageManager().getPackageInfo("com.zentanor.i3sos", PackageManager.GET_CONFIGURATIONS);
   title += " v" + pInfo.versionName;
   setTitle(title);
  } catch (PackageManager.NameNotFoundException e) {
   e.printStackTrace();
  }

  initTemplateCommand();

  viewButtonCancel();

  // 17: card wave in progress, 18: card wave finished
  rx.gkTerm.on(17, terminal -> STATUS_WAVE_NOW = true);
  rx.gkTerm.on(18, terminal -> STATUS_WAVE_NOW = false);

  // Cleared after the handlers are registered, so the screen starts with no wave in progress.
  STATUS_WAVE_NOW = false;
 }

public void initTemplateCommand() {
    txt_order_id=findViewById(R.id.txt_order_id);
    txt_total=findViewById(R.id.txt_total) ;
    txt_progress=findViewById(R.id.txt_progress) ;
    btn_generate_cmd=findViewById(R.id.btn_generate_cmd) ;
    btn_ready=findViewById(R.id.btn_ready) ;
    btn_cancel=findViewById(R.id.btn_cancel) ;
    btn_proceed=findViewById(R.id.btn_proceed);
    btn_getlog=findViewById(R.id.btn_getlog) ;
    btn_retry=findViewById(R.id.btn_retry);

    // Retry asks the payment-status checker about the current total. Only a reply that exists and
    // reports not paid resends the sale, through the proceed button. Without a network, only a
    // toast is shown.
    btn_retry.setOnClickListener(v -> {
        if (isNetworkAvailable()) {
            rx.gKashPaymentStatus.once(19, status -> {
                if (status.gKashPaidResponse != null && status.gKashPaidResponse.resp != null
                        && !status.gKashPaidResponse.resp.isPaid()) btn_proceed.performClick();
            });
            rx.gKashPaymentStatus.get().check(getCMDGrandTotal());
        } else {
            Toast.makeText(context, getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
        }

    });


    btn_cancel.setOnClickListener(v -> {
        // The JSON is written with single quotes, which are then all replaced by double quotes.
        // The same pattern is used for the other log messages.
        i3SOSLog(("{'code':'User click Cancel Payment','orderid':'" + orderid + "','payment_type':'GKASH_TERMINAL','Cart ID':'" + V_CART_ID + "','command':'','response':''}").replace("'", "\""));
        cancelPayment();
    });
    btn_proceed.setOnClickListener(v -> onShowWaveNow());
}


    /**
     * Builds the sale request and command and stores both on the shared terminal, where
     * cancelPayment later reads them for the payment log. Success (13) and failure (14) handlers
     * are registered before execSale is sent, so an early reply is not missed.
     */
    public void onShowWaveNow() {
        // Event 17 is triggered before and after the sale is sent, so STATUS_WAVE_NOW is true
        // while the terminal waits for a card.
        rx.gkTerm.trigger(17);

        GKashTerminal terminal = rx.gkTerm.get();

        txt_progress.setText("Wave and hold your debit/credit card\n at the payment terminal.");
        txt_progress.setTextColor(android.graphics.Color.BLACK);

        String custEmail = UserPreference.getStringShared("XOX_CUST_EMAIL");
        String custHp = UserPreference.getStringShared("XOX_CUST_MOBILE_NO");
        // getCartID also updates V_CART_ID and the checker's cart id, so later status checks and
        // logs refer to this sale.
        terminal.saleReq = GKashRequest.createForSale(GKashCmd.TRX_SALE, getCMDGrandTotal(), getCartID(), custEmail, custHp);
        terminal.saleCmd = GKashCmd.genSaleReq(terminal.saleReq);

        rx.gkTerm.once(13, this::onPaymentSuccess);
        rx.gkTerm.once(14, terminal1 -> runOnUiThread(() -> onPaymentFailed(terminal1)));
        rx.gkTerm.get().execSale(terminal.saleCmd);
        rx.gkTerm.trigger(17);
        i3SOSLog(terminal.saleReq.toString());
    }

    /**
     * Hides the cancel button at once and defers the real work. A second call replaces the pending
     * cancel timer rather than adding one.
     */
    public void cancelPayment() {
        isCancel = true;

        GKashTerminal terminal = rx.gkTerm.get();

        btn_cancel.setVisibility(View.INVISIBLE);

        txt_progress.setText("Cancel in progress... \n Please remove your debit/credit card\naway from the payment terminal. ");
        txt_progress.setTextColor(android.graphics.Color.RED);

        // The cancel work is deferred 23 seconds. The cancel command is sent only if a card wave
        // is still in progress then; either way the payment is logged and the screen is left.
        setCancelTimer(23, () -> {
            if (STATUS_WAVE_NOW) {
                rx.gkTerm.once(15, terminal2 -> Log.d("RS232", "Resp/Cancel btn_cancel" + terminal2.resp.summarize()));
                rx.gkTerm.get().execSaleCancel();
                // onBackToActivityListOrder runs once below for both cases.
                i3SOSLog(("{'code':'Execute command cancel payment','orderid':'" + orderid + "','payment_type':'GKASH_TERMINAL','Cart ID':'" + V_CART_ID + "','command':'','response':''}").replace("'", "\""));
            }

            // Logged with an empty response and status and confirmed false, whether or not a
            // cancel command was sent.
            PaymentLog("GKASH_TERMINAL", V_CART_ID, terminal.saleCmd, terminal.saleReq.toString(),
                    "", "", false, "", "");

            LogToI3d.progress(orderid, "25", "1", "Payment cancelled");

            onBackToActivityListOrder();
        });
    }

    public void setReaderToRestartSaleMode() {
        // Restarting the countdown also cancels any countdown left from an earlier resume.
        setActivityTimeout(60);

        // Shows the waiting panel and stops any pending failure timeout.
        showPaymentStatusFail(false, null);

        txt_progress.setTextColor(android.graphics.Color.DKGRAY);

        txt_order_id.setText(": " + UserPreference.getStringShared("ORDER_ID"));
        txt_total.setText(": RM" + UserPreference.getStringShared("ORDER_GRAND_TOTAL"));

        Log.i(LOG_TAG, "Send: Ready");
        // A ready reply (10) starts the sale and a not-ready reply (11) shows the failure panel.
        // Both handlers are registered once, before execReady is sent, after those of an earlier
        // resume or screen are dropped, so a ready reply sends one sale.
        rx.gkTerm.clearOnce(10);
        rx.gkTerm.clearOnce(11);
        rx.gkTerm.once(10, terminal -> runOnUiThread(this::onShowWaveNow));
        rx.gkTerm.once(11, terminal -> runOnUiThread(() -> showPaymentStatusFail(true, "Payment device not ready.")));

        rx.gkTerm.get().execReady();
    }

    /**
     * In dev mode the stored total is replaced by GKashTerminal.devPrice(). Removing the dot turns
     * "12.50" into "1250".
     */
    public String getCMDGrandTotal() {
        String grandTotal = UserPreference.getStringShared("ORDER_GRAND_TOTAL");
        if (rx.order.get().isDevMode)
            grandTotal = GKashTerminal.devPrice();
        grandTotal = grandTotal.replace(".", "");
        return grandTotal;
    }

    /**
     * The id is the order id followed by the current minute and second, without zero padding.
     * Order "A1.2" at minute 7, second 5 gives "A1.275", and the returned value drops the dot:
     * "A1275". V_CART_ID keeps the dot.
     */
    public String getCartID() {
        String process = "";
        String minute = String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
        String second = String.valueOf(Calendar.getInstance().get(Calendar.SECOND));
        V_CART_ID = UserPreference.getStringShared("ORDER_ID") + minute + second;
        process = V_CART_ID.replace(".", "");
        Log.d(LOG_TAG, "cart_id = " + process);
        rx.gKashPaymentStatus.get().setCartId(process);
        return process;
    }

    /**
     * Ends the wave state and logs the reply. Nothing here leaves the screen; that comes from the
     * countdown or event 9.
     */
    private void onPaymentSuccess(GKashTerminal terminal) {
        rx.gkTerm.trigger(18);
        i3SOSLog(terminal.resp.toString());
    }

    /**
     * Shows the terminal's reply text, which starts the 10-second return to the list, and enables
     * retry.
     */
    private void onPaymentFailed(GKashTerminal terminal) {
        rx.gkTerm.trigger(18);
        showPaymentStatusFail(true, terminal.resp.respText);
        btn_retry.setEnabled(true);
        i3SOSLog(terminal.resp.toString());
    }

    /**
     * Wraps LogToI3d.payment_full. Order id, keycode, customer contact and order JSON come from
     * preferences, and the provider is fixed as "GKASH". Any exception is only logged, so a failed
     * log never interrupts the payment flow.
     */
    public void PaymentLog(String TYPE, String TRANSACTION_ID, String cmd, String request, String response, String STATUS, boolean confirmed, String remark, String notes) {
        try {
            LogToI3d.payment_full(
                    UserPreference.getStringShared("ORDER_ID"),
                    UserPreference.getStringShared("ORDER_KEYCODE"),
                    TYPE,
                    TRANSACTION_ID,
                    cmd,
                    request,
                    response,
                    STATUS,
                    "GKASH",
                    remark,
                    "",
                    UserPreference.getStringShared("XOX_CUST_EMAIL"),
                    UserPreference.getStringShared("XOX_CUST_MOBILE_NO"),
                    UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON"),
                    confirmed,
                    notes
            );
        } catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        }
    }

    public void setPaymentResultFailTimeout(final Long millisInFuture, final String catTransId, final String receiptId) {

        if (timerAutoCancelPayment != null) {
            timerAutoCancelPayment.cancel();
        }

        // Ticks every 1000 ms only to notice a pause. On finish it logs the timeout, clears the
        // wave flag and leaves for the order list.
        timerAutoCancelPayment = new CountDownTimer(millisInFuture, 1000) {
            public void onTick(long millisUntilFinished) {
                if (isPaused) {
                    cancel();
                }
            }

            public void onFinish() {

                LogToI3d.progress(UserPreference.getStringShared("ORDER_ID"), "25", "1", "Payment timeout (Card/rs232)");
                STATUS_WAVE_NOW = false;
                onBackToActivityListOrder();
            }

        }.start();
    }

    public void setActivityTimeout(int second) {

        isCancel = true;
        isCancel = false;
        final TextView title_view_waiting_payment = findViewById(R.id.title_view_waiting_payment);

        // Multiplies as a long, so 60 becomes 60000 ms.
        long millis = second * 1000L;

        if (this.autoDestroy != null) {
            this.autoDestroy.cancel();
        }

        autoDestroy = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isPaused) {
                    cancel();
                }

                if (paymentError)
                    cancel();

                // Integer division rounds down, so 59,999 ms shows as 59 in the title.
                long seconds = millisUntilFinished / 1000;

                Log.d(LOG_TAG, "payment timeout: " + seconds);

                title_view_waiting_payment.setText("Payment (" + seconds + ")");
            }

            @Override
            public void onFinish() {

                // When the countdown ends, the payment status is checked with an empty handler and
                // the timeout is logged. cancelPayment then waits a further 23 seconds before
                // leaving.
                Order o = rx.order.get();
                rx.gKashPaymentStatus.once(19, status -> {
                });
                rx.gKashPaymentStatus.get().check(o.total);

                String CMD_KILL = ("{'code':'Payment timeout. Cancel payment.','orderid':'" + orderid + "','payment_type':'GKASH_TERMINAL','Cart ID':'" + V_CART_ID + "','command':'','response':''}").replace("'", "\"");
                i3SOSLog(CMD_KILL);

                cancelPayment();
            }

        }.start();
    }

    /**
     * true shows the failure panel with statusText, if given, and arms a 10-second return to the
     * list. false shows the waiting panel. The earlier failure timer is cancelled first in both
     * cases.
     */
    public void showPaymentStatusFail(boolean status, String statusText) {

        if (timerAutoCancelPayment != null) {
            timerAutoCancelPayment.cancel();
        }

        if (status) {
            setPaymentResultFailTimeout(10 * 1000L, "NULL", "NULL");

            if (statusText != null)
                tvRespMsg.setText(statusText);

            layout_response_failed.setVisibility(View.VISIBLE);
            view_waiting_payment.setVisibility(View.GONE);
        } else {
            layout_response_failed.setVisibility(View.GONE);
            view_waiting_payment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops any pending delayed cancel so it cannot leave the screen. If the status reply reports
     * not paid, this instance finishes and a new one starts. With a paid or missing reply the
     * screen stays as it is.
     */
    public void tryagain(View v) {
        isRestart = true;
        isCancel = true;

        if (cancelTimer != null) {
            cancelTimer.cancel();
        }

        Order o = rx.order.get();

        rx.gKashPaymentStatus.once(19, status -> {

            if (status.gKashPaidResponse == null || status.gKashPaidResponse.resp == null)
                return;

            if (!status.gKashPaidResponse.resp.isPaid()) {
                finish();

                startActivity(new Intent(context, ActivityCreditDebitRs232.class));
            }
        });
        rx.gKashPaymentStatus.get().check(o.total);

        Log.d(LOG_TAG, "tryagain ....");
    }

    /**
     * Leaves right away; no cancel command is sent to the terminal.
     */
    public void oncancel(View v) {
        isCancel = true;
        Log.d(LOG_TAG, "oncancel ....");
        onBackToActivityListOrder();
    }

    /**
     * Every exit path ends here: the status is checked with an empty handler, the exit is logged,
     * the order list opens and this screen finishes.
     */
    public void onBackToActivityListOrder() {

        Order o = rx.order.get();
        rx.gKashPaymentStatus.once(19, status -> {});
        rx.gKashPaymentStatus.get().check(o.total);

        String CMD_KILL = ("{'code':'Cancel credit/debit Payment','orderid':'" + UserPreference.getStringShared("ORDER_ID") + "','payment_type':'GKASH_TERMINAL'}").replace("'", "\"");
        i3SOSLog(CMD_KILL);

        startActivity(new Intent(context, ActivityListOrder.class));

        finish();
    }

    /**
     * Sends only when isNetworkAvailable is true; otherwise the message is dropped.
     */
    public void i3SOSLog(String command) {
        if (isNetworkAvailable()) {
            String messageLog = "";
            LogToApp.send("i3DVMGKash", "Payment", UserPreference.getStringShared("ORDER_ID"), UserPreference.getStringShared("ORDER_KEYCODE"),
                    command, UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON"),
                    "GKASH_TERMINAL");
            Log.d(LOG_TAG, "i3SosLog = " + messageLog);
        }

    }

    public void viewButtonCancel() {
        // Shows the cancel button once, 6 seconds after it is called; the ticks do nothing.
        new CountDownTimer(6000, 3000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                btn_cancel.setVisibility(View.VISIBLE);
            }

        }.start();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Any active network counts here, whether or not it is connected.
        return activeNetworkInfo != null;
    }

    public void setCancelTimer(int sec, Runnable r) {

        // 23 seconds gives 23000 ms.
        long millis = sec * 1000;

        if (this.cancelTimer != null) {
            this.cancelTimer.cancel();
        }

        cancelTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;

                Log.d(LOG_TAG, "cancel timeout: " + seconds);
            }

            @Override
            public void onFinish() {
                // Only the finish runs the work; the ticks just log the seconds left, and
                // cancelling this timer drops the work.
                r.run();
            }

        }.start();
    }

}
