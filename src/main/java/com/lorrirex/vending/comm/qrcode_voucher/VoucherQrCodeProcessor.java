/*
 * Sends scanned voucher codes to a validate endpoint and, when asked, redeems a voucher through a
 * redeem endpoint, using asynchronous OkHttp calls for both. onResume registers validateVoucher as
 * the QR controller's listener, and onPause or close removes it, so scans are handled only between
 * those calls. Each step reports progress by triggering numbered events on rx.voucherQrCode. It
 * leaves its parsed response, raw body and error text in public fields. A successful PRODUCT_SKU
 * redeem stores a paid Payment in rx.payment.
 */
package com.lorrirex.vending.comm.qrcode_voucher;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.comm.VendingEvents;
import com.lorrirex.vending.comm.qrcode.QrCodeRs232Ctrl;
import com.lorrirex.vending.comm.qrcode_voucher.response.VoucherRedeemResponse;
import com.lorrirex.vending.comm.qrcode_voucher.response.VoucherValidateResponse;
import com.lorrirex.vending.data.Order;
import com.lorrirex.vending.data.OrderMetaData;
import com.lorrirex.vending.data.Payment;
import com.lorrirex.vending.log.LogToApp;
import com.lorrirex.vending.log.LogToI3d;
import com.lorrirex.vending.utils.SysPara;
import com.lorrirex.vending.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VoucherQrCodeProcessor {

    private static final String LOG = "VoucherQrCodeProcessor";
    private final QrCodeRs232Ctrl rsTerm;
    private final Event rx;
    private final OkHttpClient okHttpClient;
    /**
     * Results of the latest calls, written from OkHttp callback threads; each call overwrites the
     * values left by the one before.
     */
    public String error;
    public VoucherValidateResponse validateResponse;
    public VoucherRedeemResponse redeemResponse;
    public String validateResponseRaw;
    public String redeemResponseRaw;

    String urlValidateVoucher = SysPara.ORDER_API_PATH + "../exp/api/vm/voucher/validate";
    String urlRedeemVoucher = SysPara.ORDER_API_PATH + "../exp/api/vm/voucher/redeem";
    ValidateRequest request;
    /**
     * Set to true when a validate or redeem request fails to reach the server; no method here sets
     * it back to false.
     */
    public boolean isShouldRetry = false;

    /**
     * Epoch milliseconds of the last accepted scan; it stays 0 until the first scan, so that scan
     * is never dropped.
     */
    private long LAST_RUN = 0;

    public VoucherQrCodeProcessor(VendingEvents.Interface refs) {
        rx = refs.getEvent();
        okHttpClient = refs.getOkHttpClient();
        rsTerm = refs.getVendingDevices().getQrCodeCtrl();
    }

    public void onResume() {
        // Scans arrive on the Receiver's worker thread, so validateVoucher runs there.
        rsTerm.setOnQrDataReceived(this::validateVoucher);
    }

    public void onPause() {
        rsTerm.setOnQrDataReceived(null);
    }

    public void clearQrData() {
        this.rsTerm.clearQrData();
    }

    public void close() {
        clearQrData();
        this.rsTerm.setOnQrDataReceived(null);
        // Clears the buffer and drops the listener before closing, so a submit that runs afterward
        // finds no listener.
        this.rsTerm.close();
    }

    /**
     * Keeps the text before the first '.', e.g. "AB12.xyz" gives "AB12". Without a '.', indexOf
     * returns -1 and substring throws StringIndexOutOfBoundsException.
     */
    public static String trimInput(String code) {
        return code.substring(0, code.indexOf("."));
    }


    public void validateVoucher(String voucherCode) {

        // ignore repeated scans within 10 seconds of the last one
        if (LAST_RUN > 0 && System.currentTimeMillis() - LAST_RUN < 1000 * 10) {
            return;
        }

        // Only accepted scans update this, so dropped ones don't extend the window. For example, a
        // scan 4000 ms after the last accepted one is dropped, and one 12000 ms after is accepted.
        LAST_RUN = System.currentTimeMillis();

        // Fired for each accepted scan before the request is built; the callback later fires 22 or
        // 23.
        rx.voucherQrCode.trigger(21);

        request = new ValidateRequest();
        request.code = voucherCode;
        // Needs orderMetaData with vm set; otherwise this throws on the scanning thread before any
        // request is sent.
        request.keycode = rx.orderMetaData.get().vm.keycode;

        HttpUrl.Builder httpBuider =
            HttpUrl.parse(urlValidateVoucher).newBuilder();
        // The builder percent-encodes the values, so codes with spaces or '&' reach the server
        // intact.
        httpBuider.addQueryParameter("code", request.code);
        httpBuider.addQueryParameter("keycode", request.keycode);
        String url = httpBuider.build().toString();
        Request validateReq = new Request.Builder().url(url).build();


        Log.i(LOG, "Voucher QR Req URL: " + validateReq.url());

        try {
            _LogToApp("Validate/Request", Utils.getJsonMapper().writeValueAsString(request));
        }
        catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // Both callbacks run on OkHttp's threads, not on the caller's thread.
        okHttpClient.newCall(validateReq).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                error = e.getMessage();
                Log.e(LOG, String.valueOf(error));
                Log.e(LOG, Log.getStackTraceString(e));

                error = e.getMessage();

                isShouldRetry = true;

                _LogToApp("Validate/Fail", error);
                rx.voucherQrCode.trigger(23);
            }

            @Override
            public void onResponse(Call call, Response response) {

                // The HTTP status is not checked: any body that parses as VoucherValidateResponse
                // leads to 22. A read or parse error leads to 23 without setting isShouldRetry.
                try {

                    validateResponseRaw = response.body().string();
                    Log.i(LOG, validateResponseRaw);

                    _LogToApp("Voucher QR Response", validateResponseRaw);

                    ObjectMapper jsonMapper = Utils.getJsonMapper();
                    validateResponse = jsonMapper
                        .readValue(validateResponseRaw, VoucherValidateResponse.class);

                    rx.voucherQrCode.trigger(22);

                    _LogToApp("Validate/Response", validateResponseRaw);

                    // Drops any bytes buffered since this scan so they are not submitted as a new
                    // code.
                    clearQrData();

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(LOG, "Voucher Result = Voucher Validate FAILED");
                    error = e.getMessage();
                    rx.voucherQrCode.trigger(23);

                    _LogToApp("Validate/Fail", error);
                }
            }
        });
    }

    public void redeemVoucher(OrderMetaData.Voucher voucher) {

        // Fired before the request. The callback follows with 25, 26 or 27, or with no event when
        // the status is OK but the type is neither PRODUCT_SKU nor SALE_DISCOUNT.
        rx.voucherQrCode.trigger(24);

        OrderMetaData data = rx.orderMetaData.get();

        RedeemRequest request = new RedeemRequest();
        request.code = voucher.code;
        request.order_id = data.order.machine_order_id;
        request.vm_id = data.vm.id.toString();

        FormBody formBody = new FormBody.Builder()
            .add("code", request.code)
            .add("order_id", request.order_id)
            .add("vm_id", request.vm_id)
            .build();

        Request redeemReq = new Request.Builder()
            .header("Content-Type", "application/x-www-form-urlencoded")
            .url(urlRedeemVoucher)
            .post(formBody)
            .build();

        Log.i(LOG, "Redeem Voucher QR:" + request.code + " Req URL: " + redeemReq.url());

        try {
            _LogToApp("Redeem/Request", Utils.getJsonMapper().writeValueAsString(request));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        okHttpClient.newCall(redeemReq).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(LOG, String.valueOf(e.getMessage()));
                Log.e(LOG, e.getStackTrace().toString());
                error = e.getMessage();
                // The server was not reached: the failure dialog offers Retry, as for validate.
                isShouldRetry = true;
                rx.voucherQrCode.trigger(26);

                _LogToApp("Redeem/Fail", error);
            }

            @Override
            public void onResponse(Call call, Response response) {


                try {

                    // Read again at response time, so the payment uses the order held then, not
                    // necessarily the one held when the request was sent.
                    OrderMetaData data = rx.orderMetaData.get();

                    redeemResponseRaw = response.body().string();
                    Log.i(LOG, redeemResponseRaw);
                    _LogToApp("Voucher QR Response", redeemResponseRaw);
                    redeemResponse = Utils.getJsonMapper().readValue(redeemResponseRaw, VoucherRedeemResponse.class);

                    // A missing status makes equals throw, and the catch below then fires 26.
                    if (redeemResponse.status.equals("OK")) {

                        if (voucher.type.equals("PRODUCT_SKU")) {

                            LogToI3d.progress(
                                data.order.machine_order_id, "25", "2", "Mark payment done"
                            );

                            Payment payment = new Payment();
                            payment.orderId = data.order.machine_order_id;
                            payment.cartId = redeemResponse.voucher.id;
                            payment.poRemId = redeemResponse.voucher.code;
                            payment.method = "VOUCHER_REDEEM";
                            payment.isPaid = true;

                            // Set before event 25 fires, so anything reacting to that event
                            // already sees the paid payment.
                            rx.payment.set(payment); // mark as payment done
                            rx.voucherQrCode.trigger(25);

                            _LogToApp("PAY/SUCCESS", payment.toString());

                            // stage_2 is optional; without it, setVoucherStage2 is not called and
                            // the metadata keeps whatever stage it had.
                            if (redeemResponse.stage_2 != null) {
                                rx.orderMetaData.get().setVoucherStage2(redeemResponse.stage_2);
                            }
                        }
                        else if (voucher.type.equals("SALE_DISCOUNT")) {
                            rx.voucherQrCode.trigger(27);
                        }

                        _LogToApp("Redeem/Success", Utils.getJsonMapper()
                            .writeValueAsString(redeemResponseRaw));
                    }
                    else {

                         _LogToApp("Redeem/Fail", Utils.getJsonMapper()
                            .writeValueAsString(redeemResponseRaw));

                        // The server's message, possibly null, becomes the error text before 26
                        // fires.
                        error = redeemResponse.message;
                        rx.voucherQrCode.trigger(26);
                    }

                } catch (Exception e) {

                    _LogToApp("Redeem/Exception", e.getMessage());
                    Log.i(LOG, "Voucher Redeem Result: FAILED");
                    e.printStackTrace();

                    // Wrapped again because serializing the request could itself throw inside this
                    // catch block.
                    try {
                        _LogToApp("Redeem/Fail", Utils.getJsonMapper()
                            .writeValueAsString(request) + "\n" + e.getMessage()
                        );
                    }
                    catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    error = e.getMessage();
                    rx.voucherQrCode.trigger(26);
                }
            }
        });
    }

    public void _LogToApp(String subscope, String log) {

        // Validation can run before an order exists; in that case the log carries an empty order
        // id and the machine's keycode.
        Order order = rx.orderMetaData.get().order;

        if (order == null) {
            LogToApp.send(
                "i3D_VOUCHER", subscope, "", rx.orderMetaData.get().vm.keycode,
                log, "", ""
            );
        }
        else {
            LogToApp.send(
                "i3D_VOUCHER", subscope, order.machine_order_id, order.keycode, log,
                "", ""
            );
        }
    }

    /**
     * Serialized to JSON only for logging; the same two values go out as query parameters.
     */
    public static class ValidateRequest {
        public String code;
        public String keycode;
    }

    /**
     * Logged as JSON; the same three values are sent as form fields.
     */
    public static class RedeemRequest {
        public String code;
        public String order_id;
        public String vm_id;
    }
}
