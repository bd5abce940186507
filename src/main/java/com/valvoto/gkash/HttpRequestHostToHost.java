/*
 * Posts a card payment request to the GKash payment API and returns the raw reply body. The
 * terminal ID is read from the terminal settings on each call and sent with fixed version, CID and
 * currency fields plus the caller's cart ID, amount, signature and auth code as a URL-encoded
 * form.
 */
package com.valvoto.gkash;

import android.content.Context;
import android.util.Log;

import com.zentanor.i3sos.settings.UserPreferenceTerminal;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequestHostToHost {
    private static final String LOG_TAG = "HTTP-REQUEST";

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static String post(Context context, String v_cartid, String v_amount, String signature, String wechatAuthCode) throws IOException {
        UserPreferenceTerminal userPreferenceTerminal = new UserPreferenceTerminal();
        userPreferenceTerminal.init(context);
        String terminalId = userPreferenceTerminal.getStringShared("SETTINGS_TERMINAL_ID");
        Log.d(LOG_TAG,"Config Terminal ID - " + terminalId);
        FormBody formBody = new FormBody.Builder()
                .add("version", "1.5.0")
                .add("CID", "YOUR_GKASH_CID")
                .add("v_currency", "MYR")
                .add("v_amount", v_amount)
                .add("v_cartid", v_cartid)
                .add("signature", signature)
                .add("wechatauthcode", wechatAuthCode)
                .add("terminalID", terminalId)
                .build();
        // A new client is built per call with 300-second connect, read and write timeouts, and
        // execute below is synchronous, so a slow reply can block the calling thread for up to
        // five minutes per phase.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout( 300, TimeUnit.SECONDS)
                .readTimeout( 300, TimeUnit.SECONDS)
                .writeTimeout( 300, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .header("Content-Type", "application/x-www-form-urlencoded")
                .url("https://api.gkash.my/api/payment/submit")
                .post(formBody)
                .build();
        // Try-with-resources closes the response and frees the connection; an HTTP error status
        // does not throw here, its body is returned like any other.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
