/*
 * Posts the same payment form as the host-to-host request, but to the staging payment form
 * endpoint, and returns the raw reply body. Here the CID and terminal ID are fixed strings rather
 * than settings read from the terminal.
 */
package com.valvoto.gkash;

import android.content.Context;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequestWebToWeb {
    private static final String LOG_TAG = "HTTP-REQUEST";

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public static String post(Context context, String v_cartid, String v_amount, String signature, String wechatAuthCode) throws IOException {
        FormBody formBody = new FormBody.Builder()
                .add("version", "1.5.0")
                .add("CID", "YOUR_PAYASIA_CID")
                .add("v_currency", "MYR")
                .add("v_amount", v_amount)
                .add("v_cartid", v_cartid)
                .add("signature", signature)
                .add("wechatauthcode", wechatAuthCode)
                .add("terminalID", "YOUR_PAYASIA_TERMINAL_ID")
                .build();
        // A default OkHttpClient is used, so OkHttp's default timeouts apply instead of the
        // 300-second ones of the host-to-host request.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .header("Content-Type", "application/x-www-form-urlencoded")
                .url("https://api-staging.pay.asia/api/PaymentForm.aspx")
                .post(formBody)
                .build();
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
