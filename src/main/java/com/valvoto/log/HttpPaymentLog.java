/*
 * Reports a payment event to a logging server by URL-encoding every field into a query string,
 * appending it to the payment log URL from the terminal settings and POSTing an empty body; the
 * reply text is returned.
 */
package com.valvoto.log;

import android.content.Context;
import android.util.Log;

import com.zentanor.i3sos.settings.UserPreferenceTerminal;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpPaymentLog {
    private static final String LOG_TAG = "API";

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * String.valueOf turns a null argument into the text "null", so a null field is sent as "null"
     * instead of failing. Naming UTF-8 avoids the platform default charset, and its checked
     * UnsupportedEncodingException is an IOException, which the throws clause covers.
     */
    private static String enc(String value) throws IOException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    public static String post(Context context, String orderId, String keycode, String paymentTrxId, String reserved, String command, String response, String paymentMethod, String paymentStatus, String readStatus, String email, String mobile, String tempOrderJson) throws IOException {
        UserPreferenceTerminal userPreferenceTerminal = new UserPreferenceTerminal();
        userPreferenceTerminal.init(context);
        String paymentLog = userPreferenceTerminal.getStringShared("SETTINGS_PAYMENT_LOG");
        // keycode is sent as both keycode and message, and response as both response and
        // content_data; every value is URL-encoded.
        String url = "order_id=" + enc(orderId) + "&keycode=" + enc(keycode) + "&message=" + enc(keycode) + "&payment_trx_id=" + enc(paymentTrxId) + "&command=" + enc(command) + "&response=" + enc(response) + "&payment_method=" + enc(paymentMethod) + "&payment_status=" + enc(paymentStatus) + "&read_status=" + enc(readStatus) + "&content_data=" + enc(response) + "&mobile=" + enc(mobile) + "&email=" + enc(email) + "&temp_order_json=" + enc(tempOrderJson);
        // The prefix setting is concatenated as-is, so it must end with '?' or '&' for order_id to
        // be read as a parameter.
        String fullUrl = paymentLog + url;
        Log.d(LOG_TAG, "url = " + fullUrl);

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create("", JSON);
        Request request = new Request.Builder()
                .url(fullUrl)
                .post(body)
                .build();

        // Named httpResponse because the parameter response is already in scope.
        try (Response httpResponse = client.newCall(request).execute()) {
            return httpResponse.body().string();
        }
    }
}
