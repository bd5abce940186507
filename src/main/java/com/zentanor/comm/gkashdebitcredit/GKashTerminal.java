package com.zentanor.comm.gkashdebitcredit;

import android.util.Log;

import com.zentanor.comm.Event;
import com.zentanor.data.Payment;
import com.zentanor.i3sos.App;

import java.util.Random;

/**
 * Bridges the RS232 link to the app's event bus: commands go out through the shared controller,
 * and parsed replies come back through onTerminalResult.
 */
public class GKashTerminal {

  private static final String LOG_TAG = "GKash";
  private final GKashRs232Ctrl rsTerm;
  private final Event ev;
  public GKashRequest saleReq;
  public GKashResponse resp;
  public String saleCmd;
  public GKashCmd command;

  public GKashTerminal(App app) {
    rsTerm = app.getGKashRs232Ctrl();
    ev = app.getEv();
  }

  public void execReady() {
    rsTerm.send(GKashCmd.ready());
  }

  public void execSale(String saleCmd) {
    rsTerm.send(saleCmd);
  }

  public void execSaleCancel() {
    rsTerm.send(GKashCmd.cancelPayment());
  }

  /**
   * Stores the reply, then fires a gkTerm event by transaction type. Ready gives 10 or 11, and
   * cancel gives 18 then 15 whatever the response code. Any other type only logs.
   */
  public void onTerminalResult(GKashResponse resp) {

    Log.i(LOG_TAG, "GKash Result = " + resp.summarize());

    this.resp = resp;

    if (resp.isTransTypeReady()) {

      if (resp.isRespCodeSuccess()) {
        ev.gkTerm.trigger(10);
        Log.i(LOG_TAG, "GKash Result = GK_RESULT_READY_OK");
      } else {
        ev.gkTerm.trigger(11);
        Log.i(LOG_TAG, "GKash Result = GK_RESULT_READY_FAIL");
      }

    } else if (resp.isTransTypeSale()) {

      // Event 18 fires before the payment record is touched, for both sale and cancel replies.
      ev.gkTerm.trigger(18);

      // The payment is read, changed and set back, so subscribers to ev.payment see the terminal
      // response, method and cart id even when the sale fails.
      Payment payment = ev.payment.get();
      payment.gKashTerminalResp = resp;
      payment.method = "GKASH_TERMINAL";
      payment.cartId = resp.cartId;

      if (resp.isPaymentSuccess()) {
        ev.gkTerm.trigger(13);
        Log.i(LOG_TAG, "GKash Result = SALE SUCCESS");
        payment.isPaid = true;
        // poRemId is copied only on success, so a failed sale keeps whatever value the payment
        // already had.
        payment.poRemId = resp.poRemId;
      } else {
        ev.gkTerm.trigger(14);
        Log.e(LOG_TAG, "GKash Result = SALE FAIL");
        payment.isPaid = false;
      }

      ev.payment.set(payment);

    } else if (resp.isTransTypeCancel()) {

      ev.gkTerm.trigger(18);
      ev.gkTerm.trigger(15);

      if (resp.isRespCodeSuccess()) {
        Log.i(LOG_TAG, "GKash Result = CANCEL SALE 00");
      } else {
        Log.i(LOG_TAG, "GKash Result = CANCEL SALE NOT 00");
      }

    } else {
      Log.e(LOG_TAG, "GKash Result = Unhandled");
    }

  }

  public String getSaleCmd() {
    return saleCmd;
  }

  public String getSaleReq() {
    // Gives an empty string instead of failing when no sale request has been built yet.
    return saleReq != null ? saleReq.toString() : "";
  }

  /**
   * Gives one of ten prices from "1.00" to "1.09", e.g. nextInt 7 gives "1.07".
   */
  public static String devPrice() {
    Random r = new Random();
    int id = r.nextInt(10);
    return "1.0" + id;
  }

}
