/*
 * Charges an e-wallet by sending a scanned customer QR code to the GKash payment API and recording
 * the result on the shared event hub. onResume hooks the QR reader to processQrCode, which drops
 * scans within 10 seconds of the last one and runs hostToHost on a new thread. hostToHost checks
 * the enabled flag, the payment and the order, then marks a payment as in progress. It builds a
 * signed form request, posts it synchronously, and stores a Payment with a success or failure
 * trigger. The static LAST_RUN and the in-progress flags are the state shared between scans.
 */
package com.lorrirex.vending.comm.gkashewallet;

import android.util.Log;

import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.comm.VendingEvents;
import com.lorrirex.vending.comm.qrcode.QrCodeRs232Ctrl;
import com.lorrirex.vending.data.OrderMetaData;
import com.lorrirex.vending.data.Payment;
import com.lorrirex.vending.log.LogToApp;
import com.lorrirex.vending.utils.Sha512;
import com.lorrirex.vending.utils.SysPara;
import com.lorrirex.vending.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class GKashEWalletProcessor {

  public static final String URL_PAY_GKASH_EWALLET = "https://api.gkash.my/api/payment/submit";
  public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
  private static final String LOG = "GKashEWalletProcessor";
  /**
   * Time of the last accepted scan in milliseconds; static, so shared by every instance, and 0
   * means none since start or reset.
   */
  private static long LAST_RUN = 0;
  private final Event rx;
  private final QrCodeRs232Ctrl rsTerm;
  public Request request;
  public String error;
  public String response;
  public GKashEWalletResponse gKashResp;
  private OrderMetaData order;
  /**
   * Starts false, so no charge happens until setEnabled; onPause clears it again.
   */
  private boolean isEnabled = false;
  public String qr_code_data = "";
  private boolean isOnGoingHostToHost = false;

  public GKashEWalletProcessor(Event rx, VendingEvents.Interface i) {
    this.rx = rx;
    this.rsTerm = i.getVendingDevices().getQrCodeCtrl();
  }

  public void onResume() {
    // Each reader callback goes through processQrCode, which debounces and hands off to a worker
    // thread.
    rsTerm.setOnQrDataReceived(qr_code_data -> { processQrCode(qr_code_data); });
  }

  public void onPause() {
    setDisabled();
    rsTerm.setOnQrDataReceived(null);
  }

  /**
   * Joins key, CID, cart id, amount and currency with semicolons, uppercases the whole string,
   * then hashes it; callers pass the amount without its decimal point.
   */
  public static String signatureSHA512 (String v_signature_key, String v_CID, String v_cartID, String v_amount, String v_currency) {
    String signatureData =
        v_signature_key +
        ";" +
        v_CID +
        ";" +
        v_cartID +
        ";" +
        v_amount +
        ";" +
        v_currency;

    String finalSignatureData = signatureData.toUpperCase();

    // the signature key is left out of the log
    Log.d(LOG, "Param = " + (v_CID + ";" + v_cartID + ";" + v_amount + ";" + v_currency).toUpperCase());
    String shaSignature = Sha512.generate(finalSignatureData);

    // left-pad the hex digest with zeros to 128 chars
    if (shaSignature.length() < 128) {
      for (int i = 0; i < 128; i++) {
        if (shaSignature.length() < 128)
          shaSignature = "0" + shaSignature;
      }
    }

    return shaSignature;
  }

  public boolean isLastRunLessThanSeconds(int second) {
    // False when LAST_RUN is 0; with second = 10 and the last run 4000 ms ago, 4000 < 10000 gives
    // true.
    boolean isSmallerThan_second = LAST_RUN > 0 && (System.currentTimeMillis() - LAST_RUN) < (second * 1000L);
    return isSmallerThan_second;
  }

  /**
   * Clears the debounce time and the in-progress flag so the next scan is accepted at once.
   */
  public void resetLastRun() {
    LAST_RUN = 0;
    isOnGoingHostToHost = false;
  }

  public void setOrder(OrderMetaData order) {
    this.order = order;
  }

  public static class Request {
    public String version; //E-Wallet Charging API Version
    public String CID; // Merchant ID
    public String v_currency;
    public String v_amount; // Transaction Amount
    public String v_cartid; // Merchant’s Cart ID
    public String signature; // SHA-512 Hashing algorithm
    public String wechatauthcode; // QR code data read
    public String terminalID; // Merchant Terminal ID

    @Override
    public String toString() {
      return "Request{" +
          "version='" + version + '\'' +
          ", CID='" + CID + '\'' +
          ", v_currency='" + v_currency + '\'' +
          ", v_amount='" + v_amount + '\'' +
          ", v_cartid='" + v_cartid + '\'' +
          ", signature='" + signature + '\'' +
          ", wechatauthcode='" + wechatauthcode + '\'' +
          ", terminalID='" + terminalID + '\'' +
          '}';
    }
  }

  private void setLastRun() {
    LAST_RUN = System.currentTimeMillis();
  }


  /**
   * Synchronized, so scans arriving on several threads run here one after another; each guard
   * returns before any state is marked, and the field qr_code_data is overwritten even when the
   * call is skipped.
   */
  public synchronized void hostToHost(String qr_code_data) {

    this.qr_code_data = qr_code_data;

    if (isOnGoingHostToHost) {
      Log.d(LOG, "E-Wallet skipped because isOnGoingHostToHost");
      return;
    }

    if (!isEnabled) {
      Log.d(LOG, "E-Wallet skipped because already disabled");
      return;
    }

    Payment bp = rx.payment.get();
    if (bp.isPaid()) {
      Log.d(LOG, "E-Wallet skipped because isPaid");
      return;
    }

    if (rx.orderMetaData.get().isPaymentHasCancelled()) {
      Log.d(LOG, "E-Wallet skipped because payment cancelled");
      return;
    }

    if (rx.gKashPaymentStatus.get().checkResultIsPaid()) {
      Log.d(LOG, "E-Wallet skipped because checkResultIsPaid()");
      return;
    }

    if (rx.orderMetaData.get() == null) {
      Log.d(LOG, "E-Wallet skipped because order meta data NULL");
      return;
    }

    OrderMetaData orderMetaData = rx.orderMetaData.get();
    if (rx.orderMetaData.get().isPaymentProcessIsOnGoing()) {
      Log.d(LOG, "E-Wallet skipped because other payment process is ongoing");
      return;
    }
    // Both marks are cleared in the finally block, so every path from here releases them.
    isOnGoingHostToHost = true;
    rx.orderMetaData.get().setPaymentProcessIsOnGoing();

    rx.gKashEWallet.trigger(22);
    // The sleep blocks this worker thread, not the caller of processQrCode, while holding the
    // lock.
    try {
      Thread.sleep(3000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // dev mode
    if (orderMetaData != null && orderMetaData.isDevMode) {
      // This overwrites the shared order's total, so later readers of the order also see 0.10.
      orderMetaData.total = "0.10";
    }

    request = new Request();
    request.version = "1.5.0";
    request.CID = SysPara.GKASH_CID_MERCHID;
    request.terminalID = rx.orderMetaData.get().vm.payment_terminal;
    request.v_currency = "MYR";
    request.v_amount = orderMetaData.total;

    // The signature uses the amount without its point ("12.50" becomes "1250"), while the form
    // sends "12.50".
    String v_amount = request.v_amount.replace(".", "");
    DateFormat s = new SimpleDateFormat("mmss");
    Date d = new Date();
    Log.d(LOG, "mmss = " + s.format(d));
    // Minutes and seconds are appended: order "A100" at 14:05:09 gives cart id "A1000509".
    request.v_cartid = orderMetaData.order_id + s.format(d);
    Log.d(LOG, "v_cartID == " + request.v_cartid);

    request.signature = signatureSHA512(
        SysPara.GKASH_SIGNATURE_KEY,
        SysPara.GKASH_CID_MERCHID,
        request.v_cartid,
        v_amount,
        request.v_currency);

    Log.d(LOG, "signatureSHA512 = " + request.signature + ", Length = " + request.signature.length());

    if (qr_code_data.length() > 64) {
      qr_code_data = qr_code_data.substring(0, 64);
    }

    request.wechatauthcode = qr_code_data;
    Log.d(LOG, "Final QR-Code ==> " + request.wechatauthcode);

    // This JSON-like text is only logged; the HTTP body is the form built below.
    String payload = "{'code':'Proceed Payment','orderid':'" +
        orderMetaData.order_id +
        "','v_cartID':'" +
        request.v_cartid +
        "','v_amount':'" +
        request.v_amount +
        "','signature':'" +
        request.signature +
        "','qrcode':'" +
        request.wechatauthcode +
        "','terminalID':'" +
        request.terminalID +
        "'}";

    _LogToApp("REQ TO GK", request.toString());
    Log.d(LOG, "Charging E-Wallet: " + payload);

    OkHttpClient client = null;
    FormBody formBody = null;
    okhttp3.Request req = null;

    try {
      formBody = new FormBody.Builder()
          .add("version", request.version)
          .add("CID", request.CID)
          .add("v_currency", request.v_currency)
          .add("v_amount", request.v_amount)
          .add("v_cartid", request.v_cartid)
          .add("signature", request.signature)
          .add("wechatauthcode", request.wechatauthcode)
          .add("terminalID", request.terminalID)
          .build();

      // Each timeout is 300 seconds, and execute blocks this thread for the whole exchange.
      client = new OkHttpClient().newBuilder()
          .connectTimeout(300, TimeUnit.SECONDS)
          .readTimeout(300, TimeUnit.SECONDS)
          .writeTimeout(300, TimeUnit.SECONDS)
          .build();

      req = new okhttp3.Request.Builder()
          .header("Content-Type", "application/x-www-form-urlencoded")
          .url(URL_PAY_GKASH_EWALLET)
          .post(formBody)
          .build();

      // The cart id is stored in the payment status before the call, so it is set even if the call
      // fails.
      rx.gKashPaymentStatus.get().setCartId(request.v_cartid);

      Log.i(LOG, req.url().toString());
      // Network failures, a null body or JSON that does not map to GKashEWalletResponse all land
      // in the catch block.
      response = client.newCall(req).execute().body().string();
      Log.i(LOG, response);
      gKashResp = Utils.getJsonMapper()
          .readValue(response, GKashEWalletResponse.class)
      ;
      Payment bill = new Payment();
      bill.orderId = orderMetaData.order_id;
      bill.cartId = gKashResp.cartid;
      bill.gKashEWalletResponse = gKashResp;
      bill.method = "GKASH_QRCODE";

      // Success is decided by the status check in GKashEWalletResponse; both branches replace
      // rx.payment, but only success sets isPaid and POID, and failure keeps the response
      // description in error.
      if (gKashResp.isPaymentSuccess()) {
        Log.i(LOG, "GKash Result = E-Wallet SALE SUCCESS");
        bill.poRemId = gKashResp.POID;
        bill.isPaid = true;
        rx.payment.set(bill);
        rx.gKashEWallet.trigger(60);

        _LogToApp("RESP/SUCCESS", response);
        _LogToApp("PAY/SUCCESS", bill.toString());
      } else {
        Log.i(LOG, "GKash Result = E-Wallet SALE FAILED");
        bill.isPaid = false;
        error = gKashResp.description;
        rx.payment.set(bill);
        rx.gKashEWallet.trigger(61);

        _LogToApp("RESP/FAILED", response);
        _LogToApp("PAY/FAIL", bill.toString());
      }

    } catch (Exception e) {
      e.printStackTrace();
      Log.i(LOG, "GKash Result = E-Wallet SALE FAILED with EXCEPTION");
      error = e.getMessage();
      rx.gKashEWallet.trigger(61);
      _LogToApp("RESP/EXCEPTION", response + "\n" + e.toString());
    } finally {
      // Runs on success, failure and exception alike, letting the next scan through.
      isOnGoingHostToHost = false;
      rx.orderMetaData.get().setPaymentProcessHasStopped();
    }
  }

  /**
   * Reads the order set by setOrder, so setOrder must be called before any charge or logging.
   */
  public void _LogToApp(String action, String msg) {
    LogToApp.send(
        "GKASH QRCODE",
        action,
        order.order_id,
        order.keycode,
        msg,
        order.temp_order_json,
        "GKASH_QRCODE"
    );
  }

  public void processQrCode(String qr_code_data) {
    // LAST_RUN is set before the thread starts, so any scan in the next 10 seconds is dropped here
    // even if hostToHost then skips its charge.
    if (isLastRunLessThanSeconds(10)) {
      Log.d(LOG, "E-Wallet skipped because isLastRunLessThanSeconds(10) = true, defer eWallet charging");
      return;
    }

    setLastRun();

    new Thread(() -> {
      hostToHost(qr_code_data);
    }).start();

  }

  public void setDisabled() {
    isEnabled = false;
  }

  public void setEnabled() {
    isEnabled = true;
  }

}
