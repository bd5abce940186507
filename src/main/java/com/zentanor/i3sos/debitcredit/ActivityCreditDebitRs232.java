/*
 * Runs the card-terminal payment screen of a vending kiosk. On every resume it sends the terminal
 * a ready command, then starts a sale once the terminal answers. Results come back as numbered
 * events on an app-wide processor, and the handlers registered for them update the screen, log,
 * and return to the payment-method screen. Alongside the sale, a payment-status checker is polled
 * every 10 seconds while the screen is not paused. Several countdowns share this activity's state:
 * the overall screen timeout, the 6-second cancel delay and the 10-second return after a failure,
 * all of which stop or return once isPaused is set.
 */
package com.zentanor.i3sos.debitcredit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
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

import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.comm.Stateable;
import com.lorrirex.vending.comm.gkashdebitcredit.GKashCmd;
import com.lorrirex.vending.comm.gkashdebitcredit.GKashDbCrProcessor;
import com.lorrirex.vending.comm.gkashdebitcredit.GKashRequest;
import com.lorrirex.vending.data.OrderMetaData;
import com.lorrirex.vending.data.Vm;
import com.lorrirex.vending.log.LogToApp;
import com.lorrirex.vending.log.LogToI3d;
import com.zentanor.i3sos.App;
import com.zentanor.i3sos.BlockStatusBar;
import com.zentanor.i3sos.PaymentActivity;
import com.zentanor.i3sos.R;
import com.zentanor.i3sos.UserPreference;

import java.util.Calendar;

import org.acra.ACRA;

public class ActivityCreditDebitRs232 extends Activity {

  public static final String LOG_TAG = "ActCrDbRs232";
  /**
   * Overall screen countdown created by setActivityTimeout; it is replaced on each resume, and
   * when it finishes it runs cancelPayment.
   */
  private CountDownTimer autoDestroy;
  /**
   * 10-second countdown started only when a failure is shown; it returns to the payment-method
   * screen unless the screen pauses first.
   */
  private CountDownTimer timerAutoCancelPayment;
  private TextView tvRespMsg;
  LinearLayout layout_response_failed;           // LinearLayout
  LinearLayout view_waiting_payment;
  LinearLayout view_xox_transaction;

  public UserPreference UserPreference = new UserPreference();
  Context context;

  Button btn_cancel;
  Button btn_generate_cmd;
  /**
   * True between events 67 and 68 on the processor; cancelPayment sends the terminal a cancel
   * command only while this is true.
   */
  boolean STATUS_WAVE_NOW = false;
  Button btn_ready;
  Button btn_proceed;
  TextView txt_order_id;
  TextView txt_total;
  TextView txt_progress;
  Button btn_retry;
  /**
   * Cart id as built by getCartID before dots are stripped; it stays empty in log lines written
   * before a sale starts.
   */
  String V_CART_ID = "";
  private Event rx;
  private String orderid;
  private CountDownTimer cancelTimer;
  private Stateable.Runnable<Vm> closeOnVm;
  /**
   * Kept in fields so onDestroy can remove these exact handlers from the shared processor.
   */
  private Stateable.Runnable<GKashDbCrProcessor> waveOn, waveOff;

  Button btn_getlog;
  /**
   * Set in onPause and cleared in onResume; the polling loop and the countdown timers check it so
   * they stop once the screen is left.
   */
  boolean isPaused = false;
  boolean paymentError = false;
  boolean isRestart = false;
  boolean isCancel = false;

  private final boolean paymentStatusSuccess = false;

  private final Handler handler = new Handler();
  private final boolean autoStopKiller = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_terminalrs232);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    new BlockStatusBar(this, false);
    getWindow()
        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // The event hub comes from the application, so the processor and payment-status state outlive
    // this activity.
    this.rx = ((App) getApplication()).getEvent();

    // The processor is created only once per app; later instances of this screen reuse it together
    // with any handlers still attached.
    if (rx.gKashDbCr.get() == null) {
      rx.gKashDbCr.set(new GKashDbCrProcessor(rx, (App) getApplication()));
    }

    context = this;
    UserPreference.init(this);

    // Finds the buttons and attaches the wave handlers; the layouts below must also be found
    // before onResume, because setReaderToRestartSaleMode shows and hides them.
    setControls();

    // (Debit Credit (RS232))
    view_waiting_payment = findViewById(R.id.view_waiting_payment);
    view_xox_transaction = findViewById(R.id.view_xox_transaction);
    layout_response_failed = findViewById(R.id.layout_response_failed);
    tvRespMsg = findViewById(R.id.tvRespMsg);

  }

  @Override
  protected void onResume() {
    super.onResume();

    isPaused = false;
    // The order id is read on each resume, so log lines pick up an order changed while the screen
    // was away.
    orderid = UserPreference.getStringShared("ORDER_ID");

    // Each resume starts the terminal handshake again from its reset state.
    setReaderToRestartSaleMode();

    // Event 91 from the vending machine closes this screen. The listener is registered on every
    // resume and dropped on pause.
    rx.vm.on(91, closeOnVm = ev -> {
      finish();
    });

    OrderMetaData setOrderMetaData = rx.orderMetaData.get();
    // Every payment attempt from this screen gets a fresh payment-process timeout of 60.
    setOrderMetaData.setPaymentProcessTimeOut(60);

    // The first status check comes 10 seconds after resume, and only if the screen is still
    // showing.
    new Handler().postDelayed(() -> {
      if (!isPaused) {
        keepChecking();
        rx.gKashPaymentStatus.get().check();
      }
    }, 10000);

  }

  @Override
  public void onPause() {

    // These flags stop the polling loop and both countdowns on their next run.
    isCancel = true;
    isRestart = true;
    isPaused = true;
    rx.vm.off(91, closeOnVm);

    super.onPause();

    // A pending cancel must not fire after the screen is left, since it would start the
    // payment-method screen again.
    if (cancelTimer != null) {
      cancelTimer.cancel();
    }

  }

  @Override
  protected void onDestroy() {
    // The wave handlers sit on the app's shared processor; a screen that is gone drops them.
    rx.gKashDbCr.off(67, waveOn);
    rx.gKashDbCr.off(68, waveOff);
    super.onDestroy();
  }

  private void setControls() {

    initTemplateCommand();
    viewButtonCancel();

    // wave on
    rx.gKashDbCr.on(67, waveOn = e -> {
      STATUS_WAVE_NOW = true;
    });

    // wave off
    rx.gKashDbCr.on(68, waveOff = e -> {
      STATUS_WAVE_NOW = false;
    });

    // Starts from no wave in progress, even if an earlier screen left the shared processor between
    // events 67 and 68.
    STATUS_WAVE_NOW = false;

  }

  public void initTemplateCommand() {

    txt_order_id = (TextView) findViewById(R.id.txt_order_id);
    txt_total = (TextView) findViewById(R.id.txt_total);
    txt_progress = (TextView) findViewById(R.id.txt_progress);
    btn_generate_cmd = (Button) findViewById(R.id.btn_generate_cmd);
    btn_ready = (Button) findViewById(R.id.btn_ready);
    btn_cancel = (Button) findViewById(R.id.btn_cancel);
    btn_proceed = (Button) findViewById(R.id.btn_proceed);
    btn_getlog = (Button) findViewById(R.id.btn_getlog);
    btn_retry = (Button) findViewById(R.id.btn_retry);

    // Retry first asks the status checker; only a response that says the order is unpaid brings
    // back the waiting view and starts a new sale through the proceed button.
    btn_retry.setOnClickListener(v -> {
          if (isNetworkAvailable()) {
            // The listener is registered before check() so it is in place when the status event
            // arrives.
            rx.gKashPaymentStatus.once(69, e -> {
              if (e.gKashPaidResponse != null && e.gKashPaidResponse.resp != null
                  && !e.gKashPaidResponse.resp.isPaid()) {
                runOnUiThread(() -> showPaymentStatusFail(false, null));
                btn_proceed.performClick();
              }
            });
            rx.gKashPaymentStatus.get().check();
          } else {
            Toast.makeText(context, getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT)
                .show();
          }
        }
    );

    // Logs the tap as JSON, with the single quotes turned into double quotes, then starts the
    // delayed cancel.
    btn_cancel.setOnClickListener(view -> {
      String description =
          "{'code':'User click Cancel Payment','orderid':'"
              + orderid
              + "','payment_type':'GKASH_TERMINAL','Cart ID':'"
              + V_CART_ID
              + "','command':'','response':''}";

      i3SOSLog(description.replace("'", "\""));
      cancelPayment();
    });

    btn_proceed.setOnClickListener(view -> onShowWaveNow()
    );

  }

  @SuppressLint("SetTextI18n")
  public void onShowWaveNow() {
    // The sale starts one second later on the shared handler; if the order was cancelled in the
    // meantime, the screen just closes.
    rx.handler.postDelayed(() -> {
      if (rx.orderMetaData.get().isNotCancelledYet()) {

        // Event 67 sets STATUS_WAVE_NOW, which lets a cancel from here on send the terminal a
        // cancel command.
        rx.gKashDbCr.trigger(67);
        rx.orderMetaData.get().setPaymentProcessIsOnGoing();

        GKashDbCrProcessor gkash = rx.gKashDbCr.get();

        String ACTION = "Wave and hold your debit/credit card\n at the payment terminal.";
        txt_progress.setText(ACTION);
        txt_progress.setTextColor(Color.BLACK);

        //= Prepare Request Req ==========
        String xox_cust_email = UserPreference.getStringShared("XOX_CUST_EMAIL");
        String xox_cust_mobile_no = UserPreference.getStringShared("XOX_CUST_MOBILE_NO");

        // The sale request carries the amount without its dot and a newly generated cart id;
        // getCartID also passes that id to the status checker and the crash reporter.
        gkash.saleReq = GKashRequest.createForSale(
            GKashCmd.TRX_SALE
            , this.getCMDGrandTotal()
            , this.getCartID()
            , xox_cust_email
            , xox_cust_mobile_no
        );

        gkash.saleCmd = GKashCmd.genSaleReq( gkash.saleReq );

        //=================================

        rx.gKashDbCr.once(64, this::onPaymentSuccess);
        // Both result listeners are attached before execSale, so a quick reply from the terminal
        // still reaches them; a failure is moved to the UI thread because it changes views.
        rx.gKashDbCr.once(65,
            e -> runOnUiThread(() -> onPaymentFailed(e)));


        rx.orderMetaData.get().setPaymentProcessIsOnGoing();

        rx.gKashDbCr.get().execSale(gkash.saleCmd);
        rx.gKashDbCr.trigger(67);
        this.i3SOSLog(gkash.saleReq.toString());

      } else {
        finish();
      }
    }, 1000);
  }

  public void cancelPayment() {

    // Hiding the button stops a second tap from restarting the 6-second countdown in
    // setCancelTimer.
    isCancel = true;

    GKashDbCrProcessor gkash = rx.gKashDbCr.get();

    btn_cancel.setVisibility(View.INVISIBLE);

    txt_progress.setText(
        "Cancel in progress... \n "
            + "Please remove your debit/credit card\n"
            + "away from the payment terminal. ");
    txt_progress.setTextColor(Color.RED);

    // The cancel waits 6 seconds, giving time to remove the card, and then leaves the screen
    // whether or not a sale was running.
    setCancelTimer(
        6, () -> {
          //Cancel Payment.
          if (STATUS_WAVE_NOW) {


            // Send Cancel cmd
            rx.gKashDbCr.once(66,
                e -> Log.d("RS232",
                    "Resp/Cancel btn_cancel" + e.gKashTerminalResp.summarize()));
            // A cancel command goes to the terminal only while a wave is in progress; otherwise no
            // sale was started and the screen just leaves.
            rx.gKashDbCr.get().execSaleCancel();
            rx.orderMetaData.get().setPaymentProcessHasStopped();
            // onBackToActivityListOrder runs once below for both cases.


            i3SOSLog(
                ("{'code':'Execute command cancel payment','orderid':'"
                    + orderid
                    + "','payment_type':'GKASH_TERMINAL','Cart ID':'"
                    + V_CART_ID
                    + "','command':'','response':''}")
                    .replace("'", "\""));
          }


          // saleCmd and saleReq stay null until a sale has been built, so the request text falls
          // back to an empty string.
          PaymentLog("GKASH_TERMINAL", V_CART_ID, gkash.saleCmd,
              gkash.saleReq != null ? gkash.saleReq.toString() : "", "", "", false, "",
              "");
          LogToI3d.progress(orderid, "25",
              "1", "Payment cancelled");
          onBackToActivityListOrder();

        });
  }

  public void setReaderToRestartSaleMode() {

    // 70 seconds for the whole screen; the title shows 10 seconds less, so the visible count
    // reaches zero before the timeout runs cancelPayment.
    setActivityTimeout(70);
    showPaymentStatusFail(false, null);

    txt_progress.setTextColor(Color.DKGRAY);
    txt_order_id.setText(": " + UserPreference.getStringShared("ORDER_ID"));
    txt_total.setText(": RM" + UserPreference.getStringShared("ORDER_GRAND_TOTAL"));

    Log.i(LOG_TAG, "Send: Ready");

    // The mode is reset and both reply listeners are attached before the ready command is sent, so
    // neither reply is missed.
    rx.gKashDbCr.get().resetMode();
    rx.gKashDbCr.once(62, e -> runOnUiThread(this::onShowWaveNow));
    rx.gKashDbCr.once(63,
        e -> runOnUiThread(() -> showPaymentStatusFail(true,
            "Payment device not ready.")));
    rx.gKashDbCr.get().execReady();

  }


  public String getCMDGrandTotal() {

    String orderGrandTotal = UserPreference.getStringShared("ORDER_GRAND_TOTAL");

    if (rx.orderMetaData.get().isDevMode) {
      orderGrandTotal = GKashDbCrProcessor.devPrice();
    }

    // The amount is sent without its decimal point, for example "12.50" becomes "1250"; this gives
    // minor units only when the stored total has exactly two decimals.
    return orderGrandTotal.replace(".", "");

  }

  /**
   * Builds the id from the order id plus the current minute and second, without zero padding;
   * order "A1" at minute 5, second 7 gives "A157".
   */
  public String getCartID() {

    String minute = String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
    String second = String.valueOf(Calendar.getInstance().get(Calendar.SECOND));
    String cart_id = rx.orderMetaData.get().order_id + minute + second;
    // V_CART_ID keeps the unstripped id for logs, while the returned id and the one given to the
    // status checker have the dots removed.
    this.V_CART_ID = cart_id;
    cart_id = cart_id.replace(".", "");
    Log.d(LOG_TAG, "cart_id = " + cart_id);

    rx.gKashPaymentStatus.get().setCartId(cart_id);

    ACRA.getErrorReporter()
        .putCustomData("CARTID", cart_id);

    return cart_id;

  }


  /**
   * Each round registers one listener and the next check follows 10 seconds later only if the
   * order is still unpaid, so a paid result ends the loop.
   */
  private void keepChecking() {
    if (!isPaused) {
      rx.gKashPaymentStatus.once(69, e -> {
        if (!e.isPaid()) {
          // The delay is posted from the UI thread because a Handler created with no arguments
          // binds to the current thread's looper.
          runOnUiThread(() -> new Handler().postDelayed(() -> {
            rx.gKashPaymentStatus.get().check();

            if (!isPaused) {
              keepChecking();
            }
          }, 10000));
        }
      });
    }
  }


//==GKASH DEBIT CREDIT TERMINAL onEvent setPaymentResultFailTimeout  [BEGIN]
//===========================================================================================

  //======================SUCCESS PAYMENT========================
  private void onPaymentSuccess(GKashDbCrProcessor gkash) {
    // Event 68 clears STATUS_WAVE_NOW, so a later cancel no longer sends the terminal a cancel
    // command.
    rx.gKashDbCr.trigger(68);
    i3SOSLog(gkash.gKashTerminalResp.toString());
  }

  //======================FAIL PAYMENT========================
  private void onPaymentFailed(GKashDbCrProcessor gkash) {

    rx.gKashDbCr.trigger(68);

    // The failure view starts its own 10-second return, and the terminal's response text is shown
    // to the customer.
    showPaymentStatusFail(true, gkash.gKashTerminalResp.respText);
    btn_retry.setEnabled(true);
    i3SOSLog(gkash.gKashTerminalResp.toString());

  }

  public void PaymentLog(
      String log_payment_type
      , String log_payment_key
      , String log_request_command
      , String log_request
      , String log_response
      , String log_reference_code
      , boolean isDevMode, String table_function_remark,
      String log_cardno) {

    // Errors from the remote log are written to the logcat and dropped, so a failed upload cannot
    // end the cancel path.
    try {
      LogToI3d.payment_full(
          UserPreference.getStringShared("ORDER_ID")
          , UserPreference.getStringShared("ORDER_KEYCODE")
          , log_payment_type
          , log_payment_key
          , log_request_command
          , log_request
          , log_response
          , log_reference_code
          , "GKASH"
          , table_function_remark
          , ""
          , UserPreference.getStringShared("XOX_CUST_EMAIL")
          , UserPreference.getStringShared("XOX_CUST_MOBILE_NO")
          , UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON")
          , isDevMode
          , log_cardno
      );
    } catch (Exception e) {
      Log.d(LOG_TAG, e.getMessage());
    }

  }

  public void setPaymentResultFailTimeout (
      final Long timeout
      ,final String log_payment_key
      ,final String receipt_id
  ) {

    // Only one fail countdown runs at a time; a new failure restarts the 10 seconds.
    if(this.timerAutoCancelPayment != null){
      this.timerAutoCancelPayment.cancel();
    }

    this.timerAutoCancelPayment = new CountDownTimer(timeout, 1000)
    {
      public void onTick(long millisUntilFinished) {

        // Timeout with GKash Terminal
        if (isPaused) {
          // Cancelling inside onTick also stops onFinish, so a paused screen never jumps back to
          // the payment-method screen.
          this.cancel();
        }

      }

      public void onFinish() {

        LogToI3d.progress(
            UserPreference.getStringShared("ORDER_ID")
            , "25"
            , "1"
            , "Payment timeout (Card/rs232)"
        );

        // Cleared so a later cancel from another path does not send the terminal a cancel command.
        STATUS_WAVE_NOW = false;

        onBackToActivityListOrder();

      }

    }.start();

  }

  public void setActivityTimeout(int timeout) {

    isCancel = false;

    TextView title_view_waiting_payment = (TextView) findViewById(R.id.title_view_waiting_payment);
    // For example, 70 becomes 70000 ms; the long literal keeps the multiplication in long
    // arithmetic.
    final long milliSec = (timeout * 1000L);

    if (autoDestroy != null) {
      autoDestroy.cancel();
    }

    autoDestroy = new CountDownTimer(milliSec, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {

        // Timeout with GKash Terminal
        if (isPaused) {
          this.cancel();
        }

        if (paymentError) {
          this.cancel();
        }

        long timeOutInt = millisUntilFinished / 1000;
        Log.d(LOG_TAG, "payment timeout: " + timeOutInt);

        // With 45 seconds left the title shows "Payment (35)"; in the last 10 seconds it shows
        // just "Payment".
        int timeOut = (int) timeOutInt - 10;

        if (timeOut > 0) {
          title_view_waiting_payment.setText("Payment (" + timeOut + ")");
        } else {
          title_view_waiting_payment.setText("Payment");
        }
      }

      @Override
      public void onFinish() {

        OrderMetaData orderMetaData = rx.orderMetaData.get();

        // A last status check is fired before cancelling; its result goes to a listener that does
        // nothing.
        rx.gKashPaymentStatus.once(69, e -> {
        });
        rx.gKashPaymentStatus.get().check();

        String description = "{'code':'Payment timeout. Cancel payment.','orderid':'" + orderid + "','payment_type':'GKASH_TERMINAL','Cart ID':'" + V_CART_ID + "','command':'','response':''}";
        i3SOSLog(description.replace("'", "\""));

        // The timeout goes through the same 6-second cancel as the cancel button.
        cancelPayment();
      }
    }.start();

  }

  public void showPaymentStatusFail(final boolean isFail, final String msg) {

    // Any earlier fail countdown is stopped first, so going back to the waiting view also stops
    // the return to the payment-method screen.
    if (timerAutoCancelPayment != null) {
      timerAutoCancelPayment.cancel();
    }


    if (isFail) {
      setPaymentResultFailTimeout( 10000L,"NULL", "NULL"); //10sec
      if (msg != null) {
        tvRespMsg.setText(msg);
      }
      layout_response_failed.setVisibility(View.VISIBLE);
      view_waiting_payment.setVisibility(View.GONE);
    } else {
      layout_response_failed.setVisibility(View.GONE);
      view_waiting_payment.setVisibility(View.VISIBLE);
    }

  }

  /**
   * Takes a View so it matches the signature of a click handler. It restarts this screen only when
   * the status checker reports the order unpaid; otherwise nothing happens.
   */
  public void tryagain(View v) {

    isRestart = true;
    isCancel = true;

    if (cancelTimer != null) {
      cancelTimer.cancel();
    }

    // try to call Inquiry Status.
    OrderMetaData orderMetaData = rx.orderMetaData.get();

    rx.gKashPaymentStatus.once(69, e -> {

      if (e.gKashPaidResponse != null) {
        if (e.gKashPaidResponse.resp != null) {

          // finish() and then startActivity open a new instance of this screen, which runs the
          // ready handshake again in onResume.
          if (!e.gKashPaidResponse.resp.isPaid()) {
            finish();
            startActivity(new Intent(context, ActivityCreditDebitRs232.class));
          }

        }
      }

    });
    rx.gKashPaymentStatus.get().check();

    Log.d(LOG_TAG, "tryagain ....");
  }

  /**
   * Unlike cancelPayment, this leaves at once, with no delay and no cancel command to the
   * terminal.
   */
  public void oncancel(View v) {
    //Cancel and back screen select payment method
    isCancel = true;
    Log.d(LOG_TAG, "oncancel ....");
    String description = "{'code':'User click Cancel Payment','orderid':'" + orderid + "','payment_type':'GKASH_TERMINAL','Cart ID':'" + V_CART_ID + "','command':'','response':''}";
    i3SOSLog(description.replace("'", "\""));

    onBackToActivityListOrder();
  }

  public void onBackToActivityListOrder() {
    OrderMetaData orderMetaData = rx.orderMetaData.get();
    // A no-op listener takes this status result, so the check is fired only for its side effects
    // on the status checker.
    rx.gKashPaymentStatus.once(69, e -> {
    });
    rx.gKashPaymentStatus.get().check();

    String description = "{'code':'Cancel credit/debit Payment'," +
        "'orderid':'" + UserPreference.getStringShared("ORDER_ID")
        + "','payment_type':'GKASH_TERMINAL'}";

    i3SOSLog(description.replace("'", "\""));

    // The payment-method screen is started before this one finishes, so the kiosk always has a
    // screen in front.
    context.startActivity(new Intent(context, PaymentActivity.class));
    finish();
  }

  public void i3SOSLog(String description) {

    // Without a network the log line is dropped, not queued.
    if (isNetworkAvailable()) {
      LogToApp.send(
          "i3DVMGKash"
          , "Payment"
          , UserPreference.getStringShared("ORDER_ID")
          , UserPreference.getStringShared("ORDER_KEYCODE")
          , description
          , UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON")
          , "GKASH_TERMINAL"
      );
      Log.d(LOG_TAG, "i3SosLog = " + "");
    }
  }

  public void viewButtonCancel() {
    // The cancel button becomes visible only 3 seconds after the controls are set up.
    new CountDownTimer(3000, 1000) {
      @Override
      public void onTick(final long millisUntilFinished) {
      }

      @Override
      public void onFinish() {
        btn_cancel.setVisibility(View.VISIBLE);
      }
    }.start();
  }

  public boolean isNetworkAvailable() {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // This only tests that an active network exists, not that it actually reaches the internet.
    return (cm.getActiveNetworkInfo() != null);
  }

  public void setCancelTimer(final int timeout, final Runnable onTimeout) {
    // Seconds to milliseconds; the 6 used by cancelPayment gives a 6000 ms countdown with one tick
    // per second.
    final long milliSec = (timeout * 1000);

    if (cancelTimer != null) {
      cancelTimer.cancel();
    }

    // Starting a new cancel countdown drops the earlier one, so only the latest onTimeout runs.
    cancelTimer = new CountDownTimer(milliSec, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        long timeOutInt = millisUntilFinished / 1000;
        Log.d(LOG_TAG, "cancel timeout: " + timeOutInt);

        if (!STATUS_WAVE_NOW) {

        }
      }

      @Override
      public void onFinish() {
        onTimeout.run();
      }
    }.start();

  }
//==GKASH DEBIT CREDIT TERMINAL onEvent setPaymentResultFailTimeout  [END]
//===========================================================================================

}
