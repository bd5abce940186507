/*
 * Submits a scanned e-wallet QR code as a form POST to the payment host and turns the JSON reply
 * into a Payment published on the shared Event hub. processQrCode is the entry point: it claims
 * the paymentInFlight guard, then hostToHost builds a Request, signs it with signatureSHA512 and
 * enqueues the call on OkHttp. setOrder must be called first, since hostToHost reads the order's
 * total, ID and terminal ID. The asynchronous callback fills response, gKashResp and error,
 * releases the guard and fires a trigger on rx.gKashEWallet for each outcome, while i3SOSLog
 * reports each stage to the app log.
 */
package com.zentanor.comm.gkashewallet;

import android.app.Activity;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zentanor.comm.Event;
import com.zentanor.data.Order;
import com.zentanor.data.Payment;
import com.zentanor.i3sos.App;
import com.zentanor.log.LogToApp;
import com.zentanor.utils.Sha512;
import com.valvoto.settings.UserPreferenceTerminal;
import com.valvoto.utils.UserPreference;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class GKashEWalletProcessor {

    private static final String LOG = "GKashEWalletProcessor";

    private final Activity activity;
    private final Event rx;
    private final GKashQrCodeRs232Ctrl rsTerm;
    /**
     * Initialised with the activity in the constructor and read by i3SOSLog for the stored order
     * ID, keycode and temporary order JSON.
     */
    private final UserPreference UserPreference;

    private Order order;
    /**
     * Claimed by processQrCode through compareAndSet and released by onFailure, by the finally
     * block of onResponse, or when hostToHost throws a RuntimeException synchronously; while it is
     * true, further scans are dropped.
     */
    private final AtomicBoolean paymentInFlight = new AtomicBoolean(false);
    /**
     * These public results describe the latest attempt only: hostToHost overwrites request, and
     * the callback writes response, gKashResp and error from OkHttp's thread.
     */
    public Request request;
    public String response;
    public GKashEWalletResponse gKashResp;

    /**
     * Holds the exception message on transport or parse failure, or the host's description when
     * the sale is declined.
     */
    public String error;

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    String url_host_to_host = "https://api.gkash.my/api/payment/submit";

    /**
     * Takes the event hub and the QR serial controller from the App instance, so the activity's
     * application must be an App or the casts throw ClassCastException.
     */
    public GKashEWalletProcessor(Activity activity) {
        this.activity = activity;
        this.rx = ((App) activity.getApplication()).getEv();
        this.rsTerm = ((App) activity.getApplication()).getGKashQrCodeCtrl();
        this.UserPreference = new UserPreference();
        this.UserPreference.init(activity);
    }

    /**
     * Must be called before any scan reaches hostToHost, which dereferences order without a null
     * check.
     */
    public void setOrder(Order order) {
        this.order = order;
    }

    /**
     * Builds and signs the request from the current order and posts it asynchronously; it returns
     * once the call is enqueued, and the outcome arrives only in the callback.
     */
    public void hostToHost(String qrCode) {

        // The Order itself is changed here, so the reduced total stays on the object after this
        // call and is signed as 010.
        if (order.isDevMode) {
            order.total = "0.10";
        }

        new UserPreferenceTerminal().init(activity);
        String key = "YOUR_API_KEY";
        String cID = "YOUR_CID";

        this.request = new Request();
        String v_currency = "MYR";
        this.request.version = "1.5.0";
        this.request.CID = cID;
        this.request.terminalID = this.order.payment_terminal_id;
        this.request.v_currency = v_currency;
        this.request.v_amount = this.order.total;
        // The signature uses the amount without its dot while the form field keeps the dot: a
        // total of 12.50 is sent as 12.50 but signed as 1250.
        String v_amountTemp = this.request.v_amount.replace(".", "");

        // For order ID 1234 at minute 07, second 42, the cart ID becomes 12340742.
        DateFormat dtfmt = new SimpleDateFormat("mmss");
        Date dateValue = new Date();
        Log.d(LOG, "mmss = " + dtfmt.format(dateValue));

        // Cart ID is the order ID followed by the current minutes and seconds
        this.request.v_cartid = this.order.order_id + dtfmt.format(dateValue);
        Log.d(LOG, "v_cartID == " + this.request.v_cartid);
        // The field order here (key, CID, cart ID, dotless amount, currency) must match the order
        // signatureSHA512 joins them in.
        String hash = signatureSHA512(key, cID, this.request.v_cartid, v_amountTemp, v_currency);
        this.request.signature = hash;
        Log.d(LOG, "signatureSHA512 = " + hash + ", Length = " + hash.length());

        String qrCodeTemp = qrCode;

        // Only the first 64 characters of the QR code are sent
        int lengthProduct = qrCode.length();
        // An 80-character code keeps its first 64 characters; codes of 64 or fewer pass through
        // unchanged.
        if (lengthProduct > 64) {
            qrCodeTemp = qrCode.substring(0, 64);
        }

        this.request.wechatauthcode = qrCodeTemp;
        Log.d(LOG, "Final QR-Code ==> " + this.request.wechatauthcode);

        // Written with single quotes and logged before the network call, so the attempt appears in
        // the app log even when no callback runs.
        String code = "'Proceed Payment','orderid':'" +
                this.order.order_id +
                "','v_cartID':'" +
                this.request.v_cartid +
                "','v_amount':'" +
                this.request.v_amount +
                "','signature':'" +
                this.request.signature +
                "','qrcode':'" +
                this.request.wechatauthcode +
                "','terminalID':'" +
                this.request.terminalID +
                "'";

        i3SOSLog("{'code':" + code + "}");

        Log.d(LOG, "Config Terminal ID - " + this.request.terminalID );

        // Values must be the same ones that were signed, apart from v_amount, which keeps its dot
        // here.
        FormBody requestBody = new FormBody.Builder()
                .add("version", this.request.version)
                .add("CID", this.request.CID)
                .add("v_currency", this.request.v_currency)
                .add("v_amount", this.request.v_amount)
                .add("v_cartid", this.request.v_cartid)
                .add("signature", this.request.signature)
                .add("wechatauthcode", this.request.wechatauthcode)
                .add("terminalID", this.request.terminalID)
                .build();

        // A new client is built for each payment; with 300-second limits a stalled host can delay
        // onFailure by up to five minutes, and paymentInFlight stays set meanwhile.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();

        okhttp3.Request httpRequest = new okhttp3.Request.Builder()
                .header("Content-Type", "application/x-www-form-urlencoded")
                .url(url_host_to_host)
                .post(requestBody)
                .build();

        // Published before enqueueing, so the cart ID is already set when either callback fires.
        rx.gKashPaymentStatus.get().setCartId(this.request.v_cartid);

        Log.i(LOG, httpRequest.url().toString());
        // Both callbacks run on an OkHttp worker thread rather than the UI thread, so the fields
        // and rx values below are written off the main thread.
        client.newCall(httpRequest).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(LOG, e.getMessage());
                Log.e(LOG, e.getStackTrace().toString());
                error = e.getMessage();
                paymentInFlight.set(false);
                rx.gKashEWallet.trigger(21);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // OkHttp also delivers HTTP error statuses here, and the body is parsed whatever
                // the status code; a body that cannot be parsed lands in the catch block.
                try {
                    // Stored before parsing, so the catch block can still log the raw body.
                    GKashEWalletProcessor.this.response = response.body().string();
                    Log.i(LOG, GKashEWalletProcessor.this.response);

                    ObjectMapper mapper = App.getJsonMapper();
                    gKashResp = mapper.readValue(GKashEWalletProcessor.this.response, GKashEWalletResponse.class);

                    // Built in both the success and decline branches, carrying the order and cart
                    // IDs so listeners can match it to the request.
                    Payment payment = new Payment();
                    payment.orderId = order.order_id;
                    payment.cartId = request.v_cartid;
                    payment.gKashEWalletResponse = gKashResp;
                    payment.method = "GKASH_QRCODE";

                    // Only on success are poRemId taken from the host's POID and isPaid set true,
                    // which makes processQrCode ignore later scans for this payment.
                    if (gKashResp.isPaymentSuccess()) {
                        Log.i(LOG, "GKash Result = E-Wallet SALE SUCCESS");
                        payment.poRemId = gKashResp.POID;
                        payment.isPaid = true;
                        // rx.payment is set before the trigger, so listeners reacting to trigger 5
                        // read the new payment.
                        rx.payment.set(payment);
                        rx.gKashEWallet.trigger(5);
                        // This appends the body text kept in the outer response field, which the
                        // local parameter shadows.
                        String code = "'Payment Success','orderid':'" +
                                    payment.orderId +
                                    "','payment_type':'" +
                                    "GKASH_QRCODE" +
                                    "','v_cartID':'" +
                                    request.v_cartid +
                                    "','total_price':'" +
                                    request.v_amount +
                                    "','signature':'" +
                                    request.signature +
                                    "','qrcode':'" +
                                    request.wechatauthcode +
                                    "','response':" + GKashEWalletProcessor.this.response;
                        // The replace turns every single quote into a double quote, including any
                        // inside the raw response or QR text.
                        i3SOSLog(("{'code':" + code + "}").replace("'","\""));
                    } else {
                        // Declined by the host: the Payment is still published, but isPaid stays
                        // false so the next scan is accepted.
                        Log.i(LOG, "GKash Result = E-Wallet SALE FAILED");
                        error = gKashResp.description;
                        payment.isPaid = false;
                        rx.payment.set(payment);
                        rx.gKashEWallet.trigger(6);
                        String code = "'Payment Failed','orderid':'" +
                                payment.orderId +
                                "','payment_type':'" +
                                "GKASH_QRCODE" +
                                "','v_cartID':'" +
                                request.v_cartid +
                                "','total_price':'" +
                                request.v_amount +
                                "','signature':'" +
                                request.signature +
                                "','qrcode':'" +
                                request.wechatauthcode +
                                "','response':" + GKashEWalletProcessor.this.response;
                        i3SOSLog(("{'code':" + code + "}").replace("'","\""));
                    }
                } catch (Exception e) {
                    // Reached on a parse failure or a null body; unlike the decline branch,
                    // rx.payment is not updated, and trigger 21 is the same one onFailure fires.
                    Log.i(LOG, "GKash Result = E-Wallet SALE FAILED");
                    error = e.getMessage();
                    rx.gKashEWallet.trigger(21);
                    String code = "'Payment Failed','orderid':'" +
                            order.order_id +
                            "','payment_type':'" +
                            "GKASH_QRCODE" +
                            "','v_cartID':'" +
                            request.v_cartid +
                            "','total_price':'" +
                            request.v_amount +
                            "','signature':'" +
                            request.signature +
                            "','qrcode':'" +
                            request.wechatauthcode +
                            "','response':" + GKashEWalletProcessor.this.response;
                    i3SOSLog(("{'code':" + code + "}").replace("'","\""));
                } finally {
                    // Runs after every outcome of onResponse, so the next scan can start a
                    // request.
                    paymentInFlight.set(false);
                }
            }
        });
    }

    /*
    version = 1.5.0
    CID = <Your CID>
    v_currency = MYR
    v_cartid = <Unique Cart ID from merchant>
    v_amount = <Total amount without dot>
    signature = SHA512(API key;cid;cart id;total amount without dot;currency with Upper Casing)
    wechatauthcode = Scan and passed in all value.
    terminalID = <Terminal ID from merchant>
     */
    public static String signatureSHA512(String key, String cid, String cartid, String amount, String currency) {
        // Joins the five parts with semicolons and uppercases the whole string, key included,
        // before hashing; the debug log below leaves the key out.
        String param = key + ";" + cid + ";" + cartid + ";" + amount + ";" + currency;
        Log.d(LOG, "Param = " + (cid + ";" + cartid + ";" + amount + ";" + currency).toUpperCase());
        String hash = Sha512.generate(param.toUpperCase());
        // Pad with leading zeros up to 128 hex characters
        if (hash.length() < 128) {
            for (int i = 0; i < 128; i++) {
                if (hash.length() < 128) {
                    hash = "0" + hash;
                }
            }
        }
        return hash;
    }

    /**
     * Sends content to the remote app log together with the order ID, keycode and temporary order
     * JSON read from shared preferences rather than from the Order object.
     */
    public void i3SOSLog(String content) {

        LogToApp.send(
                "i3DVMGKash",
                "Payment",
                UserPreference.getStringShared("ORDER_ID") ,
                UserPreference.getStringShared("ORDER_KEYCODE") , content,
                UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON"), "GKASH_QRCODE");
    }

    /**
     * Called for each scan by the serial controller; rx.payment must already hold a Payment.
     * compareAndSet checks and claims the guard in one step, so two scans racing in cannot both
     * start a request, and trigger 22 fires before the request is built.
     */
    public void processQrCode(String qrCode) {
        // Scans are ignored once the current payment is marked paid, and while a request is still
        // in flight.
        if (rx.payment.get().isPaid == false && paymentInFlight.compareAndSet(false, true)) {
            rx.gKashEWallet.trigger(22);
            try {
                hostToHost(qrCode);
            } catch (RuntimeException e) {
                paymentInFlight.set(false);
                throw e;
            }
        }
    }

    /**
     * Holds the form fields sent to the host; toString includes the signature and the QR text.
     */
    public static class Request {
        public String version;
        public String CID;
        public String v_currency;
        public String v_amount;
        public String v_cartid;
        public String signature;
        public String wechatauthcode;
        public String terminalID;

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

}
