/*
 * Reports one dispense event to a logging server. Order, command, status and product fields become
 * a query string appended to the dispense log URL from the terminal settings, sent as a POST with
 * an empty body, and the server's reply text is returned.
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

public class HttpDispenseLog {
    private static final String LOG_TAG = "HttpVendingMachineLog";

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static String post(Context context, String orderId, String keycode, String contentData, String status, String command, String commandDesc, String productId, String productName, String productPrice, String commandSlot) throws IOException {
        UserPreferenceTerminal userPreferenceTerminal = new UserPreferenceTerminal();
        userPreferenceTerminal.init(context);
        String dispESnackLog = userPreferenceTerminal.getStringShared("SETTINGS_DISPENSE_LOG");
        // The product fields are built first and placed after the core fields; each begins with
        // '&' so it can be appended directly.
        String urlParam = "";
        urlParam += "&product_id=" + productId;
        // Form encoding keeps reserved characters inside one value, e.g. "Tea & Milk" becomes
        // "Tea+%26+Milk".
        urlParam += "&product_name=" + URLEncoder.encode(productName);
        urlParam += "&product_price=" + URLEncoder.encode(productPrice);
        urlParam += "&command_slot=" + URLEncoder.encode(commandSlot);
        // orderId, keycode, command, status, contentData and commandDesc are all encoded here,
        // so they may contain any characters.
        String url = "order_id=" + URLEncoder.encode(orderId) + "&keycode=" + URLEncoder.encode(keycode) + "&command=" + URLEncoder.encode(command) + "&status=" + URLEncoder.encode(status) + "&content_data=" + URLEncoder.encode(contentData) + "&command_desc=" + URLEncoder.encode(commandDesc) + urlParam;
        // The stored setting is used verbatim as the prefix, so it must already end where the
        // query can begin, such as with '?'.
        String fullUrl = dispESnackLog + url;
        Log.d(LOG_TAG, "url = " + fullUrl);

        OkHttpClient client = new OkHttpClient();
        // OkHttp needs a body for a POST, so an empty one is sent and all data travels in the URL.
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
