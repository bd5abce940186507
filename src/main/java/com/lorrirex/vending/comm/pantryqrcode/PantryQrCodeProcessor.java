/*
 * Takes payment by QR code scanned on the machine's serial QR reader. onResume sends each scan to
 * processQrCode, which drops scans within 10 seconds of the last accepted one and runs hostToHost
 * on a new thread. hostToHost checks the shared payment and order state, then posts the scan with
 * the order given to setOrder and parses the JSON reply into Response. Progress goes out as events
 * on rx.pantryQrCode: 22 before the request, 60 on success and 61 on failure. A successful Payment
 * reaches rx.payment five seconds after 60.
 */
package com.lorrirex.vending.comm.pantryqrcode;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.comm.VendingEvents;
import com.lorrirex.vending.comm.qrcode.QrCodeRs232Ctrl;
import com.lorrirex.vending.data.OrderMetaData;
import com.lorrirex.vending.data.Payment;
import com.lorrirex.vending.log.LogToApp;
import com.lorrirex.vending.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;

public class PantryQrCodeProcessor {

    /**
     * JSON reply from the verify endpoint; staff and company arrive as nested objects.
     */
    public static class Response {
        public String status;
        public String message;

        public String payment_id;
        public Boolean staff_verified;
        public Staff staff;
        public Company company;

        public String payment_status;
        public String transaction_id;

        /**
         * Success only when payment_status is exactly "77". A null payment_status throws here, and
         * hostToHost's catch turns that into event 61.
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

    /**
     * Form fields of the verify request, also written as JSON to the logs.
     */
    public static class Request {
        public String qr_code_data;
        public String keycode;
        public String order_id;
        public String order_data;
        public String value;
    }

    private static final String LOG = "PantryQrCodeProcessor";
    Request request;
    String url_host_to_host = "https://vending-api.example/pantry/api/public/api/sale/verify_qr_code";

    public String qr_code_data = "";

    /**
     * Static, so the throttle is shared by every instance; 0 means no scan has been accepted yet.
     */
    private static long LAST_RUN = 0;

    /**
     * Example: a scan accepted at time t followed by one at t+4 s gives 4000 < 10000, so the
     * second is dropped. After resetLastRun, LAST_RUN is 0 and nothing is dropped.
     */
    public boolean isLastRunLessThanSeconds(int seconds) {
        return LAST_RUN > 0 && (System.currentTimeMillis() - LAST_RUN) < (seconds * 1000L);
    }

    /**
     * Also clears the in-progress flag so a new scan can start a request straight away, and drops
     * the scan handlers (22, 60, 61) that an earlier screen left waiting, so only the screen that
     * registers next takes the result.
     */
    public void resetLastRun() {
        LAST_RUN = 0;
        isOnGoingHostToHost = false;
        rx.pantryQrCode.clearOnce(22);
        rx.pantryQrCode.clearOnce(60);
        rx.pantryQrCode.clearOnce(61);
    }

    private void setLastRun() {
        LAST_RUN = System.currentTimeMillis();
    }

    /**
     * Set at the start of hostToHost and cleared in its finally block; while true, further calls
     * return without a request.
     */
    public boolean isOnGoingHostToHost = false;

    public Response pantryQrResponse;
    public String response;

    private final QrCodeRs232Ctrl rsTerm;
    private OrderMetaData order;
    /**
     * Message from a failed reply or from the caught exception, kept for the screen to show.
     */
    public String error;

    private final Event rx;
    public PantryQrCodeProcessor(Event ev, VendingEvents.Interface vendingInterface) {
        this.rx = ev;
        this.rsTerm = vendingInterface.getVendingDevices().getQrCodeCtrl();
    }

    /**
     * Scans reach this processor only between onResume and onPause; onPause removes the callback.
     */
    public void onResume() {
        rsTerm.setOnQrDataReceived(this::processQrCode);
    }

    public void onPause() {
        rsTerm.setOnQrDataReceived(null);
    }

    public void clearQrData() {
        rsTerm.clearQrData();
    }

    /**
     * Must be set before a scan arrives: hostToHost makes no request without it, and _LogToApp
     * reads it.
     */
    public void setOrder(OrderMetaData order) {
        this.order = order;
    }

    /**
     * Synchronized, so scans that overlap run one after another and never two requests at once.
     */
    public synchronized void hostToHost(String qr_code_data) {
        // No request once rx.payment already holds a paid payment, or once the order's payment was
        // cancelled.
        if (rx.payment.get().isPaid()) {
            Log.d(LOG, "Pantry-Wallet skipped because isPaid");
            return;
        }

        if (rx.orderMetaData.get().isPaymentHasCancelled()) {
            Log.d(LOG, "Pantry-Wallet skipped because payment cancelled");
            return;
        }

        if (isOnGoingHostToHost) {
            Log.d(LOG, "E-Wallet skipped because isOnGoingHostToHost");
            return;
        }

        isOnGoingHostToHost = true;

        if (order == null)
            return;

        this.qr_code_data = qr_code_data;

        // Listeners are told of the scan first, then the request waits three seconds.
        rx.pantryQrCode.trigger(22);

        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        request = new Request();
        request.qr_code_data = qr_code_data;
        request.keycode = order.keycode;
        request.order_id = order.order_id;
        request.order_data = order.order_data;
        request.value = order.total;


        try {
            FormBody formBody = new FormBody.Builder()
                    .add("qr_code_data", request.qr_code_data)
                    .add("keycode", request.keycode)
                    .add("order_id", request.order_id)
                    .add("order_data", request.order_data)
                    .add("value", request.value)
                    .build();

            // Timeouts of 300 seconds let one slow verification hold this thread for minutes.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(300, TimeUnit.SECONDS)
                    .readTimeout(300, TimeUnit.SECONDS)
                    .writeTimeout(300, TimeUnit.SECONDS)
                    .build();

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .url(url_host_to_host)
                    .post(formBody)
                    .build();

            Log.i(LOG, "Pantry QR Req URL: " + request.url());

            try {
                // this.request is the form-data object; the local okhttp request declared above
                // shadows the field name.
                Log.i(LOG, "Pantry QR POST:" + Utils.getJsonMapper().writeValueAsString(this.request));
                _LogToApp("REQ", Utils.getJsonMapper().writeValueAsString(this.request));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

            okhttp3.Response response = client.newCall(request).execute();

            this.response = response.body().string();

            Log.i(LOG, this.response);

            ObjectMapper objectMapper = Utils.getJsonMapper();

            pantryQrResponse = objectMapper.readValue(this.response, Response.class);

            // A Payment is built for both outcomes, with the reply's payment_id as its cart id.
            Payment p = new Payment();
            p.orderId = order.order_id;
            p.cartId = pantryQrResponse.payment_id;
            p.method = "PANTRY_QRCODE";

            if (pantryQrResponse.isPaymentSuccess()) {
                Log.i(LOG, "Pantry QR Result = SALE SUCCESS");
                p.poRemId = pantryQrResponse.transaction_id;
                p.isPaid = true;
                // Event 60 fires at once, but rx.payment changes only five seconds later through
                // the timer, so success listeners run before the payment is stored.
                rx.pantryQrCode.trigger(60);

                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        rx.payment.set(p);
                    }
                }, 5000);

                _LogToApp("RESP/SUCCESS", this.response);
                _LogToApp("PAY/SUCCESS", p.toString());

            } else {
                Log.i(LOG, "Pantry Result = QR Response SALE FAILED");
                error = pantryQrResponse.message;
                p.isPaid = false;
                // On a declined reply the unpaid Payment is stored before event 61 fires.
                rx.payment.set(p);
                rx.pantryQrCode.trigger(61);
                _LogToApp("RESP/FAIL", this.response);
                _LogToApp("PAY/FAIL", p.toString());

            }

        } catch (Exception ex) {
            // On an exception no Payment is stored; only error and event 61 report the failure.
            ex.printStackTrace();
            Log.i(LOG, "Pantry Result = E-Wallet FAILED / Exception");
            error = ex.getMessage();
            rx.pantryQrCode.trigger(61);
            _LogToApp("RESP/EXCEPTION", ex.getMessage());

        } finally {
            isOnGoingHostToHost = false;
        }
    }

    /**
     * Uses the order from setOrder, so it needs that order to be set.
     */
    public void _LogToApp(String category, String message) {
        LogToApp.send("PANTRY_QR", category, order.order_id, order.keycode, message, "", "");
    }

    /**
     * Registered as the reader callback. LAST_RUN is stamped when a scan is accepted, not when the
     * request ends, so the 10-second window counts from the scan.
     */
    public void processQrCode(String qrData) {

        if (isLastRunLessThanSeconds(10)) {
            Log.d(LOG, "Pantry skipped because isLastRunLessThanSeconds(10) = true, defer charging");
            return;
        }

        setLastRun();

        // Runs on its own thread so the reader callback does not block during the three-second
        // wait and the network call.
        new Thread(() -> hostToHost(qrData)).start();
    }
}
