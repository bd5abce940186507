/*
 * Sends the completed order's machine order id and the customer's mobile number as a form post to
 * the order update endpoint, and only logs the outcome. The call is queued on OkHttp, so update
 * returns before the server answers and its callbacks run on OkHttp's thread.
 */
package com.lorrirex.vending.log;

import android.util.Log;

import com.lorrirex.vending.comm.VendingEvents;
import com.lorrirex.vending.data.Customer;
import com.lorrirex.vending.data.Order;
import com.lorrirex.vending.utils.SysPara;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The calling app's order API under ORDER_API_PATH (its domain), beside the voucher calls: update
 * posts the customer's e-receipt mobile number for the completed order.
 */
public class OrderApi {
    private static final String LOG_TAG = "OrderApi";

    public static void update(Customer customer, VendingEvents ev) {
        // The order metadata and its order must already be set on the events hub when this runs.
        Order order = ev.orderMetaData.get().order;
        FormBody form = new FormBody.Builder()
                .add("order_id", order.machine_order_id)
                .add("mobile", customer.mobile == null ? "" : customer.mobile)
                .build();
        Request request = new Request.Builder()
                .url(SysPara.ORDER_API_PATH + "../exp/api/vm/order/update")
                .post(form)
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only logged; nothing retries the update.
                Log.e(LOG_TAG, "update failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it, and a reply with an error status
                // still lands here.
                Log.i(LOG_TAG, "update: " + response.body().string());
            }
        });
    }
}
