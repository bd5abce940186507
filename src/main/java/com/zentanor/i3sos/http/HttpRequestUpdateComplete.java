/*
 * Marks an order as completed by posting client, channel, keycode, orderid and current process id
 * to i3sos_orderid.php, with the action parameter fixed to "completed". It returns the response
 * body as newline-terminated lines, or "ERROR" when the request or the reading throws. The client
 * is obtained from SSL.getNewHttpClient(), and the POST has no body.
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

public class HttpRequestUpdateComplete {
	private static final String LOG_TAG = "HTTP-REQUEST";
	
	public static String toHttpPostAPI(Context c, String client_id, String channel_id, String keycode, String orderid, String curr_process_id) {
		SSL ssl = new SSL(c);
		String result = "";
		String myUrl;
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https").authority("api.host.example")
		.appendPath("staging")
		.appendPath("i3D_CMS_v12")
		.appendPath("api")
		.appendPath("i3sos_orderid.php")
		.appendQueryParameter("client_id", client_id)
		.appendQueryParameter("channel_id", channel_id)
		.appendQueryParameter("keycode", keycode)
		.appendQueryParameter("action", "completed")
		.appendQueryParameter("orderid", orderid)
		.appendQueryParameter("curr_process_id", curr_process_id);
		
		myUrl = builder.build().toString();
		
		// Only orderid is logged, not the URL, so the keycode does not appear in the log.
		Log.d(LOG_TAG, "HttpRequestUpdateSequenceNo orderid = " + orderid);

        HttpPost httppost = new HttpPost(myUrl);
        try {
            HttpClient httpClient;
            httpClient = ssl.getNewHttpClient();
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
                // This close is unguarded. An IOException from it reaches the outer catch and
                // turns an already complete result into "ERROR".
                reader.close();
            }
            
            Log.d(LOG_TAG, "HttpRequestUpdateSequenceNo (result) = " + result);
         }
         catch (ClientProtocolException e) {
            // Any text read so far is discarded in favour of the error marker.
            result = "ERROR";
         }
         catch (IOException e) {
        	 result = "ERROR";
         }
         return result;
	}
}
