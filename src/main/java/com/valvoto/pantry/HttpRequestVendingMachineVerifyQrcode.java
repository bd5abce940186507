/*
 * Sends an order's QR code data to the sale verify endpoint as a form-encoded POST and returns the
 * raw response body as text. The call blocks the calling thread until the server replies or a
 * timeout fires.
 */
package com.valvoto.pantry;

import android.content.Context;

import com.zentanor.i3sos.settings.UserPreferenceTerminal;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequestVendingMachineVerifyQrcode {
    private static final String LOG_TAG = "HTTP-REQUEST";

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public static String post(Context context, String qr_code_data, String keycode, String order_id, String order_data, String value) throws IOException {
        UserPreferenceTerminal UserPreferenceTerminal = new UserPreferenceTerminal();
        UserPreferenceTerminal.init(context);
        String url = "https://api.vending.example/dgb/pantry/api/public/api/sale/verify_qr_code";

        FormBody data = new FormBody.Builder()
                .add("qr_code_data", qr_code_data)
                .add("keycode", keycode)
                .add("order_id", order_id)
                .add("order_data", order_data)
                .add("value", value)
                .build();

        // A new client is built per call, with 300-second connect, read and write timeouts, so one
        // request can wait up to that long in each phase.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();

        // The header matches the form body's encoding.
        Request request = new Request.Builder()
                .header("Content-Type", "application/x-www-form-urlencoded")
                .url(url)
                .post(data)
                .build();

        //execute the request
        try (Response response = client.newCall(request).execute()) {
            // The body is read before try-with-resources closes the response; the status code is
            // not checked, so an error response's body is returned the same way, and network
            // failures surface as IOException.
            return response.body().string();
        }
    }
}
