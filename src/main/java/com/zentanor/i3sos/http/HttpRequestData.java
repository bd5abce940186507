/*
 * Posts channel_id and orderid to i3sos.php and returns the response body as newline-terminated
 * lines, or "ERROR" when the request or the reading fails. The client is obtained from
 * SSL.getNewHttpClient(), and the POST carries only a JSON content-type header with no body. An
 * empty response yields an empty string.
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

public class HttpRequestData {
	
	private static final String LOG_TAG = "HTTP-REQUEST";
	
	public static String toHttpPostAPI(Context c, String channel_id, String orderid) {
		SSL ssl = new SSL(c);
		String result = "";
		String myUrl;
		Uri.Builder builder = new Uri.Builder();
		// Uri.Builder encodes both parameters, so an orderid containing & or spaces stays a single
		// value.
		builder.scheme("https").authority("api.host.example")
		.appendPath("staging")
		.appendPath("i3D_CMS_v12")
		.appendPath("api")
		.appendPath("i3sos.php")		
		.appendQueryParameter("channel_id", channel_id)
		.appendQueryParameter("orderid", orderid);
		
		myUrl = builder.build().toString();
		
		Log.d(LOG_TAG, "HttpRequestData URL = " + myUrl);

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
                // Each line loses its terminator in readLine and gets "\n" back, so two lines a
                // and b become "a\nb\n".
                result+=line+"\n";
            }            
            
            } finally {
                // This close is unguarded. An IOException from it reaches the outer catch, so even
                // a fully read response then returns "ERROR".
                reader.close();
            }
            Log.d(LOG_TAG, "HttpRequestData (result) = " + result);
         }
         catch (ClientProtocolException e) {
            result = "ERROR";
         }
         catch (IOException e) {
        	 result = "ERROR";
         }
         return result;
	}

}
