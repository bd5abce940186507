package com.lorrirex.vending.comm.gkashdebitcredit;

import android.util.Log;

import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.comm.State;
import com.lorrirex.vending.data.Payment;
import com.zentanor.i3sos.App;

import java.util.Random;

/**
 * Bridges the RS232 link to the app's event bus: commands go out through the shared controller,
 * and parsed replies come back through onTerminalResult.
 */
public class GKashDbCrProcessor {

  private static final String LOG_TAG = "GKash";
  private final GKashRs232Ctrl rsTerm;
  private final Event ev;
  public GKashRequest saleReq;
  public GKashResponse gKashTerminalResp;
  public String saleCmd;

  public GKashDbCrProcessor(Event ev, App app) {
    rsTerm = app.getVendingDevices().getGKashRs232Ctrl();
    this.ev = ev;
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
   * Starts a new round with the terminal: the last terminal reply is dropped, and so are the
   * ready step's handlers (62, 63) left by an earlier round, so that one ready reply starts one
   * sale.
   */
  public void resetMode() {
    gKashTerminalResp = null;
    ev.gKashDbCr.clearOnce(State.GK_RESULT_READY_OK);
    ev.gKashDbCr.clearOnce(State.GK_RESULT_READY_FAIL);
  }

  /**
   * Stores the reply, then fires a gKashDbCr event by transaction type. Ready gives 62 or 63, and
   * cancel gives 68 then 66 whatever the response code. Any other type only logs.
   */
  public void onTerminalResult(GKashResponse resp) {

    Log.i(LOG_TAG, "GKash Result = " + resp.summarize());

    this.gKashTerminalResp = resp;

    if (resp.isTransTypeReady()) {

      if (resp.isRespCodeSuccess()) {
        ev.gKashDbCr.trigger(62);
        Log.i(LOG_TAG, "GKash Result = GK_RESULT_READY_OK");
      } else {
        ev.gKashDbCr.trigger(63);
        Log.i(LOG_TAG, "GKash Result = GK_RESULT_READY_FAIL");
      }

    } else if (resp.isTransTypeSale()) {

      // Event 68 fires before the payment record is touched, for both sale and cancel replies.
      ev.gKashDbCr.trigger(68);

      // The payment is read, changed and set back, so subscribers to ev.payment see the terminal
      // response, method and cart id even when the sale fails.
      Payment payment = ev.payment.get();
      payment.gKashTerminalResp = resp;
      payment.method = "GKASH_TERMINAL";
      payment.cartId = resp.cartId;

      if (resp.isPaymentSuccess()) {
        ev.gKashDbCr.trigger(64);
        Log.i(LOG_TAG, "GKash Result = SALE SUCCESS");
        payment.isPaid = true;
        // poRemId is copied only on success, so a failed sale keeps whatever value the payment
        // already had.
        payment.poRemId = resp.poRemId;
      } else {
        ev.gKashDbCr.trigger(65);
        Log.e(LOG_TAG, "GKash Result = SALE FAIL");
        payment.isPaid = false;
      }

      ev.payment.set(payment);

    } else if (resp.isTransTypeCancel()) {

      ev.gKashDbCr.trigger(68);
      ev.gKashDbCr.trigger(66);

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

  public GKashResponse getResponse() {
    return gKashTerminalResp;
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
