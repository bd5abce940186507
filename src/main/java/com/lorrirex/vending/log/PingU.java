/*
 * Reports a keycode and page name to a remote beacon endpoint as a form POST that also carries a
 * fixed key. The call runs in the background on one shared OkHttp client, and the reply or failure
 * is only written to the log, so nothing is returned to the caller.
 */
package com.lorrirex.vending.log;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PingU {
    private static final String LOG = "LogPingU";
    private static final String API_URL = "https://monitor.example/api/beacon";
    private static final String KEY = "c3BhY2UteA==";
    /**
     * One client serves every call, so connections are pooled; it waits up to 30 s to connect and
     * 60 s between reads.
     */
    private static final OkHttpClient client = new OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    public static void send(String keycode, String page) {
        FormBody body = new FormBody.Builder()
                .add("key", KEY)
                .add("keycode", keycode)
                .add("page", page)
                .build();
        Request request = new Request.Builder()
                .url(API_URL)
                .post(body)
                .build();

        // enqueue hands the call to OkHttp's background threads, so send returns at once and never
        // throws for network errors.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // getMessage can be null; String.valueOf logs the text "null" then instead of
                // passing null to Log.e.
                Log.e(LOG, String.valueOf(e.getMessage()));
                Log.e(LOG, Log.getStackTraceString(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Log.i(LOG, response.body().string());
                } finally {
                    // Closing in finally frees the connection even when reading the body throws.
                    response.close();
                }
            }
        });
    }

}
