/*
 * Asks the payment gateway again whether any cart id recorded for the current order was paid.
 * Callers add ids with setCartId, then call check(), which runs checkResultIsPaid on a background
 * thread unless the shared order already reads paid. Each id is queried with a signed form POST
 * and the reply is parsed into a GKashPaidResponse. The first paid reply for an unpaid order
 * becomes ev.payment. Event 69 on ev.gKashPaymentStatus fires at least once per check, so
 * listeners can then read isPaid() and the stored reply.
 */
package com.lorrirex.vending.comm.gkashrevalidate;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.comm.gkashewallet.GKashEWalletProcessor;
import com.lorrirex.vending.data.OrderMetaData;
import com.lorrirex.vending.data.Payment;
import com.lorrirex.vending.log.LogToApp;
import com.lorrirex.vending.utils.SysPara;
import com.lorrirex.vending.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GKashPaidStatus {

    private static final String LOG = "GKashPaidStatus";

    /**
     * Raw body of the most recent query, overwritten for each cart id tried.
     */
    public String response;
    /**
     * Reply of the most recent parsed query; only resp is filled, and the wrapper's own status
     * stays null.
     */
    public GKashPaidResponse gKashPaidResponse;

    /**
     * Once any reply reads paid this stays true; it is reset to false only when a check runs with
     * no cart ids recorded.
     */
    private boolean isPaid = false;
    /**
     * Every id passed to setCartId is kept in call order, duplicates included, and none are ever
     * removed.
     */
    private List<String> cartIds = new ArrayList<>();
    private final Event ev;

    public GKashPaidStatus(Event ev) {
        this.ev = ev;
    }

    /**
     * Appends without checking for duplicates, so an id given twice is queried twice.
     */
    public void setCartId(String cartId) {
        this.cartIds.add(cartId);
    }

    public boolean isPaid() {
        return isPaid;
    }

    /**
     * Returns at once, and the result arrives later through event 69. No query is made when the
     * current order is already marked paid.
     */
    public void check() {
        new Thread(() -> {
            OrderMetaData orderMetaData = ev.orderMetaData.get();
            if (orderMetaData == null || !orderMetaData.isPaid)
                checkResultIsPaid();
        }).start();
    }

    public boolean checkResultIsPaid() {

        try {

            // With no cart ids there is nothing to query, so listeners are told right away and
            // isPaid is cleared.
            if (cartIds.size() < 1) {
                isPaid = false;
                ev.gKashPaymentStatus.trigger(69);
                return false;
            }

            OrderMetaData orderMetaData = ev.orderMetaData.get();
            if (orderMetaData == null) {
                ev.gKashPaymentStatus.trigger(69);
                return false;
            }
            String CID = SysPara.GKASH_CID_MERCHID;
            String currency = "MYR";
            // A missing total is sent as "0", and that same value goes into the signature.
            String total = orderMetaData.total != null ? orderMetaData.total : "0";

            // Newest cart id first
            for (int i = cartIds.size() - 1; i >= 0; i--) {
                try {

                    String cartId = cartIds.get(i);
                    // The signature uses the amount with its dot removed while the form sends it
                    // unchanged; for example "12.50" is signed as "1250" but posted as "12.50".
                    String signature = GKashEWalletProcessor.signatureSHA512(
                            SysPara.GKASH_SIGNATURE_KEY,
                            CID,
                            cartId,
                            total.replace(".", ""),
                            currency);

                    Log.d(LOG, "signatureSHA512 = " + signature + ", Length = " + signature.length());

                    // A new client is built for every cart id tried.
                    OkHttpClient client = new OkHttpClient();

                    FormBody formBody = new FormBody.Builder()
                            .add("version", "1.3.0")
                            .add("CID", SysPara.GKASH_CID_MERCHID)
                            .add("cartid", cartId)
                            .add("amount", total)
                            .add("currency", "MYR")
                            .add("signature", signature)
                            .build();

                    Request request = new Request.Builder()
                            .url("https://api.gkash.my/api/payment/query")
                            .post(formBody)
                            .build();

                    Response response = client.newCall(request).execute();

                    this.response = response.body().string();

                    Log.i(LOG, "Payment cross check response:");
                    Log.i(LOG, this.response);

                    ObjectMapper objectMapper = Utils.getJsonMapper();

                    gKashPaidResponse = new GKashPaidResponse();
                    // The whole body maps onto Result, so the reply's top-level fields fill Result
                    // directly.
                    gKashPaidResponse.resp = objectMapper.readValue(this.response, GKashPaidResponse.Result.class);
                    // A paid reply sets the flag, and a later unpaid reply never clears it.
                    if (gKashPaidResponse.resp.isPaid()) isPaid = true;
                    ev.gKashPaymentStatus.trigger(69);

                    // A paid reply only becomes a Payment while the order is still unpaid.
                    // Returning here stops the loop, so older cart ids are not queried; otherwise
                    // the miss is logged and the next older id is tried.
                    if (!ev.orderMetaData.get().isPaid && gKashPaidResponse.resp.isPaid()) {
                        _LogToApp("FOUND", this.response);

                        Payment payment = new Payment();
                        payment.orderId = ev.orderMetaData.get().order_id;
                        payment.cartId = cartId;
                        payment.isPaid = gKashPaidResponse.resp.isPaid();
                        payment.poRemId = gKashPaidResponse.resp.POID;
                        payment.gKashPaidResponse = gKashPaidResponse.resp;
                        ev.payment.set(payment);

                        _LogToApp("PAY/SUCCESS", payment.toString());

                        return true;
                    } else
                        _LogToApp("NOT FOUND", ("{'code':'Payment not found.','orderid':'" + ev.orderMetaData.get().order_id + "','payment_type':'GKASH_TERMINAL','Cart ID':'" + gKashPaidResponse.resp.cartid + "','command':'','response':'" + this.response + "'}").replace("'", "\""));

                } catch (Exception ex) {
                    // A failure for one cart id, such as a network or parse error, is logged and
                    // the loop moves on to the next older id.
                    Log.e(LOG, String.valueOf(ex.getMessage()));
                    ex.printStackTrace();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached when no paid reply was accepted, so listeners still get a final notice.
        ev.gKashPaymentStatus.trigger(69);
        return false;
    }

    /**
     * Reads order_id and keycode from the order current at logging time, not from the order that
     * was queried.
     */
    public void _LogToApp(String category, String message) {
        OrderMetaData orderMetaData = ev.orderMetaData.get();
        LogToApp.send("GKASH/REVALIDATE", category, orderMetaData.order_id, orderMetaData.keycode, message, "", "");
    }

}
