/*
 * Validates a scanned voucher QR code with a server and turns the reply into a payment. The
 * constructor registers validateVoucher as the serial controller's listener. Each completed scan
 * is then posted as a form, together with the current order's keycode. The asynchronous reply is
 * parsed into Response. On success, event 60 fires and a paid Payment is published five seconds
 * later. On a network failure, a rejected voucher or a parse error, event 61 fires. setOrder must
 * be called before any scan arrives.
 */
package com.lorrirex.vending.comm.qrcode_vouceher;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.comm.VendingEvents;
import com.lorrirex.vending.data.OrderMetaData;
import com.lorrirex.vending.data.Payment;
import com.lorrirex.vending.utils.SysPara;
import com.lorrirex.vending.utils.Utils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

public class VoucherQrCodeProcessor {
    /**
     * Empties the collector's buffer and cancels its pending submit, so the next scan starts from
     * an empty string.
     */
    public void clearQrData() {
        rsTerm.clearQrData();
    }

    /**
     * Jackson fills these public fields by name from the JSON reply, so they must keep the
     * server's snake_case keys.
     */
    public static class Response {
        public boolean isPaymentSuccess() {
            // Success only when payment_status is exactly "77". If the reply has no
            // payment_status, this throws a NullPointerException, which the catch in onResponse
            // turns into event 61.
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

        public String status;
        public String message;
        public String payment_id;
        public Boolean staff_verified;
        public Staff staff;
        public Company company;
        public String payment_status;
        public String transaction_id;
    }

    public static class Company {
        @Override
        public String toString() {
            return "Company{" +
                    "name='" + name + '\'' +
                    '}';
        }

        public String name;
    }

    public static class Staff {
        @Override
        public String toString() {
            return "Staff{" +
                    "fullname='" + fullname + '\'' +
                    ", email='" + email + '\'' +
                    '}';
        }

        public String fullname;
        public String email;
    }

    /**
     * Form values sent to the validate endpoint; they are also serialized to JSON for logging.
     */
    public static class Request {
        public String qr_code_data;
        public String keycode;
    }

    private static final String LOG = "VoucherQrCodeProcessor";
    /**
     * Replaced on every validateVoucher call; only used for logging.
     */
    Request request;
    public String response;
    /**
     * Holds the most recent failure text: an IOException message, the server's message, or a parse
     * exception's message.
     */
    public String error;
    String urlValidateVoucher = SysPara.ORDER_API_PATH + "../exp/api/vm/voucher/validate";
    private Event rx;
    private QrCodeRs232Ctrl rsTerm;
    private OrderMetaData order;

    /**
     * Written on the HTTP callback thread and replaced with each reply.
     */
    public Response pantryQrResponse;

    public void setOrder(OrderMetaData order) {
        this.order = order;
    }

    public VoucherQrCodeProcessor(VendingEvents.Interface vi) {
        this.rx = vi.getEvent();
        this.rsTerm = vi.getVendingDevices().getQrCodeCtrl();
        // Every completed scan string becomes the qr_code_data of a new validation request.
        rsTerm.setOnQrDataReady(qrCodeRs232Ctrl -> validateVoucher(qrCodeRs232Ctrl));
    }

    /**
     * Returns as soon as the call is queued; the outcome arrives later through rx events. The
     * order must already be set, or reading its keycode throws.
     */
    public void validateVoucher(String transaction_id) {
        request = new Request();
        request.qr_code_data = transaction_id;
        request.keycode = order.keycode;

        FormBody formBody = new FormBody.Builder()
                .add("qr_code_data", request.qr_code_data)
                .add("keycode", request.keycode)
                .build();

        // A fresh client is built for each scan, with 300-second connect, read and write timeouts.
        // A stalled server can therefore delay event 61 by minutes.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();

        // This local shadows the request field, so the logging below uses this.request to reach
        // the form values.
        okhttp3.Request request = new okhttp3.Request.Builder()
                .header("Content-Type", "application/x-www-form-urlencoded")
                .url(urlValidateVoucher).post(formBody).build();

        Log.i(LOG, "Voucher QR Req URL: " + request.url());
        // A JSON error while logging is only printed; the HTTP call is still made.
        try {
            Log.i(LOG, "Voucher QR POST:" + Utils.getJsonMapper().writeValueAsString(this.request));
            i3SOSLog("Voucher QR Request", Utils.getJsonMapper().writeValueAsString(this.request));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // OkHttp runs both callbacks on its own background thread, not the thread that called
        // validateVoucher.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(LOG, String.valueOf(e.getMessage()));
                Log.e(LOG, e.getStackTrace().toString());
                error = e.getMessage();
                // On a network or timeout failure, event 61 fires and no Payment is published.
                rx.pantryQrCode.trigger(61);
                i3SOSLog("Voucher QR Fail", error);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    // The body can be read only once, so it is stored before parsing and reused
                    // for logging.
                    VoucherQrCodeProcessor.this.response = response.body().string();
                    Log.i(LOG, VoucherQrCodeProcessor.this.response);
                    i3SOSLog("Voucher QR Response", VoucherQrCodeProcessor.this.response);
                    pantryQrResponse = Utils.getJsonMapper().readValue(VoucherQrCodeProcessor.this.response, Response.class);
                    Payment payment = new Payment();
                    payment.orderId = order.order_id;
                    payment.cartId = pantryQrResponse.payment_id; // payment ID is used as the cart ID
                    payment.method = "PANTRY_QRCODE";

                    // Any parse error or null field reached up to this point jumps to the catch,
                    // which fires 61 without publishing a Payment.
                    if (pantryQrResponse.isPaymentSuccess()) {
                        Log.i(LOG, "Voucher QR Result = SALE SUCCESS");
                        payment.poRemId = pantryQrResponse.transaction_id;
                        payment.isPaid = true;
                        rx.pantryQrCode.trigger(60);
                        // Event 60 fires at once. The paid Payment reaches rx.payment only after
                        // 5000 ms, on a one-shot Timer thread that cancels itself after running.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                rx.payment.set(payment);//Proceed Vending
                                timer.cancel();
                            }
                        }, 5000);
                        i3SOSLog("Voucher Sale Success", VoucherQrCodeProcessor.this.response);
                    } else {
                        Log.i(LOG, "GKash Result = E-Wallet SALE FAILED");
                        // A rejected voucher publishes an unpaid Payment before firing 61, so
                        // listeners on rx.payment also see the failure; error takes the server's
                        // message.
                        error = pantryQrResponse.message;
                        payment.isPaid = false;
                        rx.payment.set(payment);
                        rx.pantryQrCode.trigger(61);
                        i3SOSLog("Voucher QR Fail", VoucherQrCodeProcessor.this.response);
                    }
                } catch (Exception ex) {
                    // Event 61 is fired here without a Payment, unlike the rejected-voucher branch
                    // above.
                    Log.i(LOG, "Voucher Result = E-Wallet SALE FAILED");
                    error = ex.getMessage();
                    rx.pantryQrCode.trigger(61);
                    i3SOSLog("Voucher QR Fail", error);
                }
            }
        });

    }

    public void i3SOSLog(String key, String message) {
    }
}
