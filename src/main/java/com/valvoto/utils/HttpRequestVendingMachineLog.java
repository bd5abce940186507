/*
 * Sends one vending-machine log entry and returns the server's reply text, blocking the calling
 * thread until it arrives. All fields travel URL-encoded in the query string of a POST whose body
 * is empty.
 */
package com.valvoto.utils;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequestVendingMachineLog {
    private static final String LOG_TAG = "HTTP-REQUEST";

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public static String post(Context context, String orderid, String keycode, String content_data, String status, String command) throws IOException {

        String post_data = "order_id=" + encode(orderid);
        post_data += "&keycode=" + encode(keycode);
        post_data += "&content_data=" + encode(content_data);
        post_data += "&status=" + encode(status); //1=pending, 2=done
        post_data += "&command=" + encode(command);

        String post_url = "https://vmlog.example/content/0184/api/i3sos_vm_logs.php?" + post_data;

        // A new client is built for each call, with OkHttp's default timeouts.
        OkHttpClient client = new OkHttpClient();
        // OkHttp needs a body for a POST, so an empty one is sent; all the data is in the URL.
        RequestBody body = RequestBody.create("", JSON);
        Request request = new Request.Builder()
                .url(post_url)
                .post(body)
                .build();
        // try-with-resources closes the response after its body is read; network failures surface
        // as IOException.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }

    // Query values are URL-encoded so they cannot add or cut off parameters
    private static String encode(String value) throws IOException {
        // String.valueOf makes a null argument send the text "null" instead of throwing.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
}
