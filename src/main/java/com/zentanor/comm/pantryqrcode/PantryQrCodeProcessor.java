/*
 * Verifies a scanned QR code with a remote sale endpoint and turns the reply into a Payment on the
 * shared Event object. processQrCode is the entry point: it starts a request only when the current
 * payment is unpaid and no other request is pending. hostToHost then builds the form from the
 * scanned text, the Order given through setOrder and values in shared preferences. The callback
 * parses the reply, fires pantryQrCode status events and logs each stage through LogToApp.
 * requestPending stays true until the request fails, is rejected, or succeeds and a delayed task
 * has published the payment.
 */
package com.zentanor.comm.pantryqrcode;

import android.app.Activity;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zentanor.comm.Event;
import com.zentanor.data.Order;
import com.zentanor.data.Payment;
import com.zentanor.i3sos.App;
import com.zentanor.log.LogToApp;
import com.valvoto.utils.UserPreference;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

public class PantryQrCodeProcessor {
    private static final String LOG = "GKashEWalletProcessor";
    private final Activity activity;
    private final Event rx;
    private final PantryQrCodeRs232Ctrl rsTerm;
    private final UserPreference UserPreference;

    String url_host_to_host = "https://pay.vendor.example/dgb/pantry/api/public/api/sale/verify_qr_code";
    private Order order;
    /**
     * Form values of the last call, serialized to JSON for logging; the local okhttp3 request in
     * hostToHost shadows this field.
     */
    Request request;
    /**
     * Raw body, error text and parsed reply of the last call, set on the OkHttp callback thread.
     */
    public String response;
    public String error;
    public Response pantryQrResponse;
    /**
     * volatile because it is set on the scanning thread and cleared on OkHttp or Timer threads;
     * while true, new scans are ignored.
     */
    private volatile boolean requestPending;

    public void clearQrData() {
        rsTerm.clearQrData();
    }

    public PantryQrCodeProcessor(Activity activity) {
        this.activity = activity;
        App app = (App) activity.getApplication();
        this.rx = app.getEv();
        this.rsTerm = app.getPantryQrCodeRs232Ctrl();

        this.UserPreference = new UserPreference();
        this.UserPreference.init(activity);
    }

    /**
     * Must be called before a scan is processed, since hostToHost reads order_id and total from
     * it; a null order makes hostToHost throw.
     */
    public void setOrder(Order order) {
        this.order = order;
    }

    //Host-to-Host Transaction
    public void hostToHost(String qr_code_data) {
        request = new Request();
        request.qr_code_data = qr_code_data;
        request.keycode = UserPreference.getStringShared("ORDER_KEYCODE");
        request.order_id = order.order_id;
        request.order_data = UserPreference.getStringShared("ORDER_DATA");
        request.value = order.total;

        FormBody formBody = new FormBody.Builder()
                .add("qr_code_data", request.qr_code_data)
                .add("keycode", request.keycode)
                .add("order_id", request.order_id)
                .add("order_data", request.order_data)
                .add("value", request.value)
                .build();

        // Connect, read and write each get 300 seconds, so a slow verification can wait up to five
        // minutes per phase.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300,TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();

        okhttp3.Request request = new okhttp3.Request.Builder()
                .header("Content-Type","application/x-www-form-urlencoded")
                .url(url_host_to_host)
                .post(formBody)
                .build();
        // Hands the order id to the GKash status checker as its cart id, so its check queries this
        // order.
        rx.gKashPaymentStatus.get().setCartId(this.request.order_id);
        Log.i(LOG, "Pantry QR Req URL: "+request.url());

        // A serialization failure only skips the logging; the request is still sent.
        try {
            Log.i(LOG, "Pantry QR POST:"+ App.getJsonMapper().writeValueAsString(this.request));
            i3SOSLog("Pantry QR Request", App.getJsonMapper().writeValueAsString(this.request));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        final Call call = client.newCall(request);

        // Async call
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Log.e(LOG, e.getMessage());
                Log.e(LOG, e.getStackTrace().toString());

                // Clearing the flag lets the next scan retry.
                requestPending = false;
                error = e.getMessage();
                rx.pantryQrCode.trigger(6);
                i3SOSLog("Pantry QR Fail", error);
            }
            @Override public void onResponse(Call call, okhttp3.Response _response) {
                try {
                    response = _response.body().string();
                    Log.i(LOG, response);
                    i3SOSLog("Pantry QR Response", response);

                    pantryQrResponse = App.getJsonMapper().readValue(response, Response.class);

                    Payment p = new Payment();
                    p.orderId = order.order_id;
                    // The reply's payment_id is stored as cartId whether the sale succeeds or not.
                    p.cartId = pantryQrResponse.payment_id;
                    p.method = "PANTRY_QRCODE";
                    if (pantryQrResponse.isPaymentSuccess()) {
                        Log.i(LOG, "Pantry QR Result = SALE SUCCESS");
                        p.poRemId = pantryQrResponse.transaction_id;
                        p.isPaid = true;

                        // The success event fires at once, but the payment is published five
                        // seconds later on a Timer thread. requestPending stays true during that
                        // delay, so a rescan cannot start another sale.
                        rx.pantryQrCode.trigger(5);
                        Timer t = new Timer();
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    rx.payment.set(p);
                                } finally {
                                    requestPending = false;
                                    // Cancelling ends the Timer thread after its single run.
                                    t.cancel();
                                }
                            }
                        }, 5000);
                        i3SOSLog("Pantry Sale Success", response);

                    } else {
                        Log.i(LOG, "GKash Result = E-Wallet SALE FAILED");
                        error = pantryQrResponse.message;
                        p.isPaid = false;
                        requestPending = false;
                        // A rejected sale still publishes an unpaid Payment before the failure
                        // event.
                        rx.payment.set(p);
                        rx.pantryQrCode.trigger(6);
                        i3SOSLog("Pantry QR Fail", response);
                    }
                } catch (Exception e) {
                    Log.i(LOG, "Pantry Result = E-Wallet SALE FAILED");
                    requestPending = false;
                    error = e.getMessage();
                    rx.pantryQrCode.trigger(6);
                    i3SOSLog("Pantry QR Fail", e.getMessage());
                }
            }
        });

    }
    /**
     * Appends the intent to the "Payment / " category and sends the message with the order id,
     * keycode and order JSON from preferences under the PANTRY_QRCODE tag.
     */
    public void i3SOSLog(String mIntent, String message) {

        String sOrderId = UserPreference.getStringShared("ORDER_ID");
        String sKeycode = UserPreference.getStringShared("ORDER_KEYCODE");
        String sOrderJSON = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        LogToApp.send("i3DVMGKash", "Payment / "+mIntent, sOrderId, sKeycode,  message,sOrderJSON, "PANTRY_QRCODE");
    }

    public void processQrCode(String qrCodeContent) {
        Payment payment = rx.payment.get();
        // Scans that arrive while the payment is already paid or a request is running are dropped
        // without any event.
        if (!payment.isPaid && !requestPending) {
            requestPending = true;
            rx.pantryQrCode.trigger(22);
            try {
                this.hostToHost(qrCodeContent);
            } catch (RuntimeException e) {
                requestPending = false;
                throw e;
            }
        }
    }

    /**
     * Outgoing form fields, also serialized as they are for the request log.
     */
    public static class Request {
        public String qr_code_data;
        public String keycode;
        public String order_id;
        public String order_data;
        public String value;
    }

    /**
     * Only payment_status, transaction_id, payment_id and message feed the Payment or error; the
     * other fields serve toString and logging.
     */
    public static class Response {
        public String status;
        public String message;
        public String payment_id;
        public Boolean staff_verified;
        public Staff staff;
        public Company company;
        public String payment_status;   // "77" means payment successful
        public String transaction_id;

        /**
         * A null payment_status throws here, and onResponse catches it as a failure.
         */
        public boolean isPaymentSuccess() {
            return payment_status.equals("77");
        }

        @Override
        public String toString() {
            return "Response{" +
                    "status='" + status + '\'' +
                    ", message='" + message + '\'' +
                    ", payment_id='" + payment_id + '\'' +
                    ", staff_verified=" + staff_verified +
                    ", staff=" + staff +
                    ", company=" + company +
                    ", payment_status='" + payment_status + '\'' +
                    ", transaction_id='" + transaction_id + '\'' +
                    '}';
        }
    }

    public static class Staff {
        public String fullname;
        public String email;

        @Override
        public String toString() {
            return "Staff{" +
                    "fullname='" + fullname + '\'' +
                    ", email='" + email + '\'' +
                    '}';
        }
    }

    public static class Company {
        public String name;

        @Override
        public String toString() {
            return "Company{" +
                    "name='" + name + '\'' +
                    '}';
        }
    }
}
