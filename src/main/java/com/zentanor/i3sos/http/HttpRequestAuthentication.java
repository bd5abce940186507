/*
 * Sends module, channel and login credentials as query parameters in a POST to
 * i3sos_authentication.php and returns the server's reply as text. The URL is built with
 * Uri.Builder, the client comes from SSL.getNewHttpClient(), and the body is read line by line,
 * with a newline after each line. A ClientProtocolException or IOException makes the method return
 * "ERROR". The reader is closed in a finally block on both paths.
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

public class HttpRequestAuthentication {
	
	private static final String LOG_TAG = "HTTP-REQUEST";
	
	public static String toHttpPostAPI(Context c, String module_id, String channel_id, String username, String password) {
		SSL ssl = new SSL(c);
		String result = "";
		String myUrl;
		Uri.Builder builder = new Uri.Builder();
		// Uri.Builder percent-encodes each value, so symbols in the username or password keep
		// their meaning inside the query string.
		builder.scheme("https").authority("api.host.example")
		.appendPath("staging")
		.appendPath("i3D_CMS_v12")
		.appendPath("api")
		.appendPath("i3sos_authentication.php")
		.appendQueryParameter("module_id", module_id)
		.appendQueryParameter("channel_id", channel_id)
		.appendQueryParameter("username", username)
		.appendQueryParameter("password", password);
		
		myUrl = builder.build().toString();
		
		// Query is left out of the log so the password is not written there
		Log.d(LOG_TAG, "HttpRequestOrderTemp URL = " + Uri.parse(myUrl).buildUpon().clearQuery().build().toString());

        HttpPost httppost = new HttpPost(myUrl);
        // It is declared outside try so the finally block can reach it. It stays null when the
        // request fails before a response arrives, hence the null check there.
        BufferedReader reader = null;
        try {
            HttpClient httpClient;
            httpClient = ssl.getNewHttpClient();
            // No entity is attached, so the JSON content type goes with an empty body and the
            // credentials travel only in the URL.
            httppost.setHeader("Content-Type", "application/json");
            HttpResponse httpResponse = httpClient.execute(httppost);
            HttpEntity resultentity = httpResponse.getEntity();
            
            reader = new BufferedReader(
            new InputStreamReader(resultentity.getContent()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                result+=line+"\n";
            }            
            
            Log.d(LOG_TAG, "HttpRequestOrderTemp (result) = " + result);
         }
         catch (ClientProtocolException e) {
            // Text read before the failure is dropped; callers only see "ERROR".
            result = "ERROR";
         }
         catch (IOException e) {
        	 result = "ERROR";
         }
         finally {
        	 // Runs after success and after either catch. A close failure is logged and leaves
        	 // result as it was.
        	 if (reader != null) {
        		 try {
        			 reader.close();
        		 } catch (IOException e) {
        			 Log.d(LOG_TAG, "HttpRequestOrderTemp close failed");
        		 }
        	 }
         }
         return result;
	}

}
