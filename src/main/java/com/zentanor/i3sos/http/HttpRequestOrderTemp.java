/*
 * Submits an order-temp action to i3sos_order_temp.php, passing action, client and channel codes,
 * order and queue ids, queue data, data, grand total, status and pic as URL query parameters on a
 * POST. The method then returns the response body, or "ERROR" on protocol or I/O failure. The
 * client is obtained from SSL.getNewHttpClient(), and the request carries no body. Each response
 * line is appended with a trailing newline, so a two-line reply a, b returns "a\nb\n".
 */
package com.zentanor.i3sos.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

public class HttpRequestOrderTemp {
	
	private static final String LOG_TAG = "HTTP-REQUEST";
	
	public static String toHttpPostAPI(Context c, String action, String client_code, String channel_code, String channel_id, String order_id, String queue_id, String queue_data, String data, String status, String grand_total, String pic) {
		SSL ssl = new SSL(c);
		String result = "";
		String myUrl;
		Uri.Builder builder = new Uri.Builder();
		// grand_total is appended before status, unlike the parameter order of the method; query
		// parameters keep the order in which they are appended.
		builder.scheme("https").authority("api.host.example")
		.appendPath("staging")
		.appendPath("i3D_CMS_v12")
		.appendPath("api")
		.appendPath("i3sos_order_temp.php")
		.appendQueryParameter("action", action)
		.appendQueryParameter("client_code", client_code)
		.appendQueryParameter("channel_code", channel_code)
		.appendQueryParameter("channel_id", channel_id)
		.appendQueryParameter("order_id", order_id)
		.appendQueryParameter("queue_id", queue_id)
		.appendQueryParameter("queue_data", queue_data)
		.appendQueryParameter("data", data)
		.appendQueryParameter("grand_total", grand_total)
		.appendQueryParameter("status", status)
		.appendQueryParameter("pic", pic);
		
		// Every value, including queue_data and data, is percent-encoded into this single URL
		// string.
		myUrl = builder.build().toString();
		
		Log.d(LOG_TAG, "HttpRequestOrderTemp URL = " + myUrl);

        HttpPost httppost = new HttpPost(myUrl);
        try {
            HttpClient httpClient;
            httpClient = ssl.getNewHttpClient();
            // Only a header is set; no entity is attached, so the payload exists only in the query
            // string.
            httppost.setHeader("Content-Type", "application/json");
            HttpResponse httpResponse = httpClient.execute(httppost);
            HttpEntity resultentity = httpResponse.getEntity();
            
            BufferedReader reader = new BufferedReader(
            new InputStreamReader(resultentity.getContent()));
            try {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    result+=line+"\n";
                }
            } finally {
                // A close failure is ignored without logging, so a complete read is still
                // returned.
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            
            Log.d(LOG_TAG, "HttpRequestOrderTemp (result) = " + result);
         }
         catch (ClientProtocolException e) {
            // Partial text is dropped and the caller receives "ERROR".
            result = "ERROR";
         }
         catch (IOException e) {
        	 result = "ERROR";
         }
         return result;
	}

}
