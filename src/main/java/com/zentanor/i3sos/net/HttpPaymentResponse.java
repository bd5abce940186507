package com.zentanor.i3sos.net;

import android.net.Uri;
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

public class HttpPaymentResponse extends AsyncTask<Void, Void, String> {

    String json;
    String domain;

    public HttpPaymentResponse(String json, String domain) {

        this.json = json;
        this.domain = domain;

    }

    @Override
    protected String doInBackground(Void... params) {

        Uri.Builder builder = new Uri.Builder();

        String myUrl = "";
        String result = null;

        myUrl = domain + "payment.php";

        Log.d("myUrl", myUrl);
        Log.e("ewallet_payment_json", json);

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(myUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            // Waits up to 15 s to connect and 10 s per read; a timeout surfaces as an IOException
            // and yields null.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);

            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");

            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os,"UTF-8"));
            // Writes the JSON as UTF-8; closing the writer flushes it, and getResponseCode then
            // sends the request and reads the status.
            writer.write(json);

            writer.close();
            os.close();

            int responseCode = urlConnection.getResponseCode();
            System.out.println("responseCode PayRes" + responseCode);
            switch (responseCode) {
                case 200:
                    reader = new BufferedReader(new InputStreamReader(
                            urlConnection.getInputStream()));

                    StringBuffer response = new StringBuffer();
                    String inputLine;
                    // Lines are joined without their line breaks, so a multi-line response comes
                    // back as a single line.
                    while ((inputLine = reader.readLine()) != null)
                        response.append(inputLine);

                    reader.close();

                    result = response.toString();

                    break;

                default:
                    return null;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit, including the early returns; closing the reader again after the
            // 200 branch has already closed it does nothing.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.e("BufferedReader", "Error closing stream", e);
                }
            }
        }


        return result;
    }

    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);

        Log.i("json PayRes", String.valueOf(result));
    }
}
