/*
 * Posts an order's current process ID and status as query parameters on an empty POST to the
 * progress log URL from the terminal settings, and returns the reply text.
 */
package com.valvoto.log;

import android.content.Context;
import android.util.Log;

import com.zentanor.i3sos.settings.UserPreferenceTerminal;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequestProgress {
    private static final String TAG = "API";

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static String post(Context context, String orderId, String status, String processId) throws IOException {
        UserPreferenceTerminal userPreferenceTerminal = new UserPreferenceTerminal();
        userPreferenceTerminal.init(context);
        String progressLogURL = userPreferenceTerminal.getStringShared("SETTINGS_PROGRESS_LOG");
        // None of these values are URL-encoded, so they must already be plain query text such as
        // digits or letters; a space or '&' in any of them would change the parsed parameters.
        String url = "order_id=" + orderId + "&curr_process_id=" + processId + "&status=" + status;
        String fullUrl = progressLogURL + url;
        Log.d(TAG, "url = " + fullUrl);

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
