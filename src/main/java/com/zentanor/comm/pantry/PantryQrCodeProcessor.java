/*
 * Verifies a scanned pantry QR code with a remote service and records the outcome as a payment.
 * processQrCode raises status 22 and calls hostToHost. hostToHost posts the code with the keycode
 * and order data from UserPreference and the id and total of the Order given to setOrder, so
 * setOrder must come first. The OkHttp callback parses the JSON reply into Response, builds a
 * Payment, stores it in rx.payment and triggers 5 on success or 6 on any failure, logging through
 * i3SOSLog. The response, error and pantryQrResponse fields are rewritten on the callback thread
 * for each request.
 */
package com.zentanor.comm.pantry;

import android.app.Activity;
import android.util.Log;

import com.zentanor.comm.Event;
import com.zentanor.data.Order;
import com.zentanor.data.Payment;
import com.zentanor.i3sos.App;
import com.valvoto.log.LogToApp;
import com.valvoto.utils.UserPreference;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

public class PantryQrCodeProcessor {

    private final Activity activity;
    private final Event rx;
    private final PantryQrCodeRs232Ctrl rsTerm;
    private final UserPreference UserPreference;
    private Order order;

    /**
     * Takes the shared Event and the QR serial controller from the App instance. UserPreference is
     * initialised with the activity before any shared value is read.
     */
    public PantryQrCodeProcessor(Activity activity){
        super();
        this.activity=activity;
        this.rx = ((App)this.activity.getApplication()).getEv();
        this.rsTerm = ((App)this.activity.getApplication()).getPantryQrCodeRs232Ctrl();
        this.UserPreference = new UserPreference();
        this.UserPreference.init(activity);
    }

    public void setOrder(Order order){
        this.order=order;
    }

    String url_host_to_host = "https://pantry.example/dgb/pantry/api/public/api/sale/verify_qr_code";
    public String response;

    Request request;
    public String error;


    /**
     * Returns as soon as the request is enqueued. The outcome arrives later through
     * rx.pantryQrCode and the response, error and pantryQrResponse fields.
     */
    public void hostToHost(String qr_code_data){

        request = new Request();
        request.qr_code_data = qr_code_data;
        request.keycode = UserPreference.getStringShared("ORDER_KEYCODE");
        request.order_id = order.orderId;
        request.order_data = UserPreference.getStringShared("ORDER_DATA");
        request.value=order.total;

        // FormBody.Builder.add rejects null, so a missing preference or order value throws here,
        // before any request is sent or any callback runs.
        FormBody body = new FormBody.Builder()
                .add("qr_code_data",request.qr_code_data)
                .add("keycode",request.keycode)
                .add("order_id",request.order_id)
                .add("order_data",request.order_data)
                .add("value",request.value)
                .build();

        // A new client is built for each call. Each of the three timeouts is 300 seconds, so a
        // stalled server can delay onFailure by minutes.
        OkHttpClient okHttp = new OkHttpClient().newBuilder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();

        okhttp3.Request call = new okhttp3.Request.Builder()
                .header("Content-Type", "application/x-www-form-urlencoded")
                .url(url_host_to_host)
                .post(body)
                .build();

        // The cart id is set to the order id before sending, so it is in place even if the request
        // later fails.
        rx.gKashPaymentStatus.get().setCartId(request.order_id);



        Log.i(LOG,call.url().toString());

        // Both callbacks run on an OkHttp worker thread, not the caller's thread.
        okHttp.newCall(call).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Log.e(LOG,e.getMessage());
                Log.e(LOG,e.getStackTrace().toString());
                error = e.getMessage();
                rx.pantryQrCode.trigger(6);
                i3SOSLog("Pantry QR Fail",error);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response httpResponse) {
                try {
                    // The HTTP status code is not checked, so any body that parses is judged only
                    // by payment_status. A missing body or unparsable JSON goes to the catch
                    // below, which triggers 6 without setting rx.payment.
                    response = httpResponse.body().string();
                    Log.i(LOG,response);
                    pantryQrResponse = App.getJsonMapper().readValue(response, PantryQrCodeProcessor.Response.class);

                    // The server's payment_id becomes cartId in both outcomes. Only a success adds
                    // transaction_id as poRemId.
                    var ret = new Payment();
                    ret.orderId = order.orderId;
                    ret.cartId = pantryQrResponse.payment_id;
                    ret.method = "PANTRY_QRCODE";

                    // Only the exact payment_status "77" counts as paid. A null payment_status
                    // throws and ends in the catch path.
                    if(pantryQrResponse.isPaymentSuccess()){
                        Log.i(LOG,"Pantry QR Result = SALE SUCCESS");
                        ret.poRemId = pantryQrResponse.transaction_id;
                        ret.isPaid = true;
                        rx.payment.set(ret);
                        rx.pantryQrCode.trigger(5);
                        i3SOSLog("Pantry Sale Success",response);
                    }else{
                        Log.i(LOG,"GKash Result = E-Wallet SALE FAILED");
                        error = pantryQrResponse.message;
                        ret.isPaid = false;
                        rx.payment.set(ret);
                        rx.pantryQrCode.trigger(6);
                        i3SOSLog("Pantry QR Fail",response);
                    }
                }catch(Exception e){
                    Log.i(LOG,"Pantry Result = E-Wallet SALE FAILED");
                    error = e.getMessage();
                    rx.pantryQrCode.trigger(6);
                    i3SOSLog("Pantry QR Fail",e.getMessage());
                }
            }
        });

    }



    /**
     * Sends a log entry with fixed source and method names. It adds the order id, keycode and
     * temporary order JSON read from UserPreference at the time of the call.
     */
    public void i3SOSLog(String title, String detail){
        LogToApp.send("i3DVMGKash", "Payment / "+title, UserPreference.getStringShared("ORDER_ID"), UserPreference.getStringShared("ORDER_KEYCODE"), detail, UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON"), "PANTRY_QRCODE");
    }



    public Response pantryQrResponse;


    /**
     * Holds the form values of the latest hostToHost call and stays in the request field until the
     * next call.
     */
    public static class Request {
        public String qr_code_data;
        public String keycode;
        public String order_id;
        public String order_data;
        public String value;
    }

    /**
     * Filled by App.getJsonMapper() from the reply by field name, with the nested staff and
     * company objects mapped to Staff and Company.
     */
    public static class Response {

        public String status;
        public String message;
        public String payment_id;
        public Boolean staff_verified;
        public PantryQrCodeProcessor.Staff staff;
        public PantryQrCodeProcessor.Company company;
        public String payment_status;
        public String transaction_id;

        public boolean isPaymentSuccess(){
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




    private static final String LOG = "GKashEWalletProcessor";

    /**
     * Status 22 is raised before the request is built, so listeners see it even when hostToHost
     * throws before sending.
     */
    public void processQrCode(String qr){
        rx.pantryQrCode.trigger(22);
        hostToHost(qr);
    }



}
