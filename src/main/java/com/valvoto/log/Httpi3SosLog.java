/*
 * Sends one application log entry as query parameters of an empty POST to the log URL from the
 * terminal settings, and returns the server's reply text.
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

public class Httpi3SosLog {
    private static final String LOG_TAG = "Httpi3SosLog";

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static String post(Context context, String datetime, String appType, String logType, String orderId, String keycode, String contentData, String tempOrderJson, String paymentType) throws IOException {
        UserPreferenceTerminal userPreferenceTerminal = new UserPreferenceTerminal();
        userPreferenceTerminal.init(context);
        String i3SosLog = userPreferenceTerminal.getStringShared("SETTINGS_I3SOS_LOG");
        // Only log type, content data and temporary order JSON pass through URLEncoder; datetime,
        // app type, order ID, keycode and payment type are inserted raw, so they must hold no '&',
        // '=', space or other reserved characters.
        String urlParam = "datetime=" + datetime + "&app_type=" + appType + "&log_type=" + URLEncoder.encode(logType) + "&order_id=" + orderId + "&keycode=" + keycode + "&content_data=" + URLEncoder.encode(contentData) + "&temp_order_json=" + URLEncoder.encode(tempOrderJson) + "&payment_type=" + paymentType;
        String fullUrl = i3SosLog + urlParam;
        Log.d(LOG_TAG, "url = " + fullUrl);

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create("", JSON);
        Request request = new Request.Builder()
                .url(fullUrl)
                .post(body)
                .build();

        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
