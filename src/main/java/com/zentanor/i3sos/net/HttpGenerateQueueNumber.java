/*
 * A one-shot task: the constructor stores the ids and base address, and doInBackground runs the
 * POST on a worker thread and returns the reply lines joined as the task's result. A non-200
 * status or any I/O error gives null, and a connection, once opened, is disconnected in the
 * finally block on every path.
 */
package com.zentanor.i3sos.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks domain plus "queue.php" for the next queue number off the main thread. The result is the
 * server's reply, {"status":"OK","queue":{"id","data","current"}}, or null when the request fails.
 */
public class HttpGenerateQueueNumber extends AsyncTask<Void, Void, String> {

    String clientId;
    String channelId;
    String domain;

    public HttpGenerateQueueNumber(String clientId, String channelId, String domain) {
        this.clientId = clientId;
        this.channelId = channelId;
        this.domain = domain;
    }

    @Override
    protected String doInBackground(Void... params) {
        // domain is joined as it stands, so it must end with "/"; without one, "queue.php" is
        // glued onto its last path segment.
        String myUrl = domain + "queue.php";
        String body = "action=generate&client_id=" + clientId + "&channel_id=" + channelId;
        Log.d("myUrl", myUrl);

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(myUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Both values are milliseconds: 10 s to read, 15 s to connect. A timeout throws
            // SocketTimeoutException, an IOException, so the task returns null.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");

            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(body);
            // Closing the writer flushes the body. getResponseCode then completes the request and
            // waits for the status.
            writer.close();
            os.close();

            // Only exactly 200 counts. Any other status, including other 2xx codes, returns null
            // without reading the body.
            if (urlConnection.getResponseCode() != 200) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String inputLine;
            // readLine drops the line breaks, so a reply sent as "{" then "}" on two lines comes
            // back as "{}".
            while ((inputLine = reader.readLine()) != null)
                response.append(inputLine);
            reader.close();
            return response.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
