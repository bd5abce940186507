/*
 * Serialises an order, its detail lines and their attributes with Gson and posts them as JSON to a
 * fixed order endpoint on a background thread, returning the response body or null. The payload is
 * a JSON array of three elements in a fixed order (the order object, the detail array and the
 * attribute array), so position identifies each part. Responses other than 200 and any I/O error
 * both yield null; onPostExecute only logs the result.
 */
package com.zentanor.i3sos.net;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.zentanor.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.OrderDetailAttribute;
import com.zentanor.i3sos.orm.Orders;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class HttpUploadOrder extends AsyncTask<Void, Void, String> {

    Orders order;
    ArrayList<OrderDetail> orderDetailList;
    ArrayList<OrderDetailAttribute> orderDetailAttributeList;
    String domain;

    public HttpUploadOrder(Orders order, ArrayList<OrderDetail> orderDetailList, ArrayList<OrderDetailAttribute> orderDetailAttributeList, String domain) {

        this.order = order;
        this.orderDetailList = orderDetailList;
        this.orderDetailAttributeList = orderDetailAttributeList;
        this.domain = domain;

    }

    @Override
    protected String doInBackground(Void... params) {

        Uri.Builder builder = new Uri.Builder();

        String myUrl = "";
        String result = null;

        myUrl = "https://orders.example/content/0149/api/order.php";

        Log.d("myUrl", myUrl);

        // For example, one order, two details and no attributes serialise as
        // [{...},[{...},{...}],[]].
        ArrayList <Object> allDataList = new ArrayList<Object>();
        allDataList.add(order);
        allDataList.add(orderDetailList);
        allDataList.add(orderDetailAttributeList);

        Gson gson = new Gson();
        String json = gson.toJson(allDataList);
        Log.e("JsonGson", json);

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(myUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);

            // Unlike the payment request, this one declares a JSON content type.
            urlConnection.setRequestProperty("Content-Type","application/json");

            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");

            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os,"UTF-8"));
            // Closing the writer flushes the UTF-8 body; getResponseCode then completes the
            // request and reads the status.
            writer.write(json);

            writer.close();
            os.close();

            int responseCode = urlConnection.getResponseCode();
            System.out.println("responseCode" + responseCode);
            switch (responseCode) {
                case 200:
                    reader = new BufferedReader(new InputStreamReader(
                            urlConnection.getInputStream()));

                    StringBuffer response = new StringBuffer();
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null)
                        response.append(inputLine);

                    reader.close();

                    result = response.toString();

                    break;

                default:
                    // Any status other than 200, including other 2xx codes such as 201, is treated
                    // as failure.
                    return null;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit path, including the early returns, so disconnect happens whenever
            // a connection was opened.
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

        Log.i("json", String.valueOf(result));
    }
}
