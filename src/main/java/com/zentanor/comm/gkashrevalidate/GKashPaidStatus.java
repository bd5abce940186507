/*
 * Asks a remote status endpoint about the cart set through setCartId and, when the reply says paid
 * while the current order is not, builds a Payment and publishes it on the shared Event object.
 * check posts the cart id and total asynchronously. Its callback stores the raw body and the
 * parsed reply in public fields, fires the payment status event and writes a log entry through
 * LogToApp, using order details kept in shared preferences. setCartId must be called before check;
 * otherwise check only fires the status event and returns.
 */
package com.zentanor.comm.gkashrevalidate;

import android.util.Log;

import com.zentanor.comm.Event;
import com.zentanor.data.Payment;
import com.zentanor.i3sos.App;
import com.zentanor.log.LogToApp;
import com.valvoto.utils.UserPreference;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GKashPaidStatus {

    private static final String LOG = "GKashPaidStatus";
    private final Event ev;
    /**
     * Cart id sent to the server; while it is null, check sends no request.
     */
    private String lastCartId = null;
    private boolean isPaid = false;
    /**
     * Raw body and parsed form of the latest reply, written on the OkHttp callback thread.
     */
    public String response;
    public GKashPaidResponse gKashPaidResponse;
    UserPreference UserPreference;

    public GKashPaidStatus(App app) {
        this.ev = app.getEv();

        UserPreference = new UserPreference();
        UserPreference.init(app);
    }

    public void setCartId(String lastCartId) {
        this.lastCartId = lastCartId;
    }

    public boolean isPaid() {
        return isPaid;
    }

    /**
     * cartTotal goes out as the amount form field next to the cart id; the result arrives later
     * through the callback, not as a return value.
     */
    public void check(String cartTotal) {
        if (lastCartId == null) {
            isPaid = false;
            this.ev.gKashPaymentStatus.trigger(19);
            return;
        }
        OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("cartid", lastCartId)
                .add("amount", cartTotal)
                .build();

        Request request = new Request.Builder()
                .url("https://pay.vendor.example/content/0184/api/vm_gkash_status.php")
                .post(formBody)
                .build();

        final Call call = client.newCall(request);

        // Async call
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Log.e(LOG, e.getMessage());
                Log.e(LOG, e.getStackTrace().toString());
            }

            @Override public void onResponse(Call call, Response response) {
                try {
                    GKashPaidStatus.this.response = response.body().string();
                    Log.i(LOG, GKashPaidStatus.this.response);
                    gKashPaidResponse = App.getJsonMapper().readValue(GKashPaidStatus.this.response, GKashPaidResponse.class);

                    // Fires for every reply that parses, paid or not, before the payment check; a
                    // reply that fails to parse skips it.
                    ev.gKashPaymentStatus.trigger(19);

                    // Record the payment if the server reports it paid but the order isn't yet
                    if (!ev.order.get().isPaid && gKashPaidResponse.resp.isPaid()) {
                        // The log line is built with single quotes and all of them are then
                        // swapped for double quotes, so single quotes inside the raw reply are
                        // converted too.
                        String s = ("{'code':'Payment found.','orderid':'" + ev.order.get().order_id + "','payment_type':'GKASH_TERMINAL','Cart ID':'" + gKashPaidResponse.resp.cartid + "','command':'','response':'" + GKashPaidStatus.this.response + "'}").replace("'", "\"");
                        i3SOSLog(s);
                        Payment payment = new Payment();
                        payment.orderId = ev.order.get().order_id;
                        payment.cartId = lastCartId;
                        payment.isPaid = gKashPaidResponse.resp.isPaid();
                        payment.poRemId = gKashPaidResponse.resp.POID;
                        payment.gKashPaidResponse = gKashPaidResponse.resp;
                        // Setting ev.payment publishes the payment; the order isPaid guard above
                        // keeps an order that is already paid from getting a second record.
                        ev.payment.set(payment);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Reads the order id, keycode and order JSON from shared preferences and sends them with data
     * to LogToApp under the GKASH_QRCODE tag.
     */
    public void i3SOSLog(String data) {
        UserPreference.getStringShared("ORDER_DATETIME");
        String sOrderId = UserPreference.getStringShared("ORDER_ID");
        String sKeycode = UserPreference.getStringShared("ORDER_KEYCODE");
        String sOrderJSON = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        LogToApp.send("i3DVMGKash", "Payment", sOrderId, sKeycode, data, sOrderJSON, "GKASH_QRCODE");
    }

}
