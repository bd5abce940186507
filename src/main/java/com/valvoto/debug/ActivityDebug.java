/*
 * Debug screen that, when created, sends one QR-code verification request with fixed test values
 * and the stored ORDER_DATA. It then parses the reply and writes what it finds (payment id, staff
 * and company details, or a status message) only to the log. onCreate must run first, because it
 * sets context and initializes the preferences the request reads. isNetworkAvailable is a separate
 * check built on the same context.
 */
package com.valvoto.debug;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.WindowManager;

import com.zentanor.i3sos.R;
import com.valvoto.pantry.HttpRequestVendingMachineVerifyQrcode;
import com.zentanor.i3sos.UserPreference;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityDebug extends Activity{

    String LOG_TAG = "ActivityDebug";
    Context context;
    /**
     * The field shares its class's name; in expressions the simple name UserPreference resolves to
     * this field, so init and getStringShared are instance calls on it.
     */
    public UserPreference UserPreference = new UserPreference();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.validate);
        context = this;
        // Keeps the display on while this screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // permitAll turns off StrictMode's thread checks, so disk or network work on the main
        // thread is neither flagged nor stopped.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Must come before the request, which reads ORDER_DATA from these preferences.
        UserPreference.init(context);


        try {
            // Parse and I/O errors end up in the catches below and are only printed; the screen
            // stays open.
            isHttpRequestVendingMachineVerifyQrcode("ed046870afe530108c22b80846db22a50f6215c67a6ee1b9c5050bb188bb5689", "1111111111111111111");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void isHttpRequestVendingMachineVerifyQrcode(String qrcode, String keycode) throws JSONException, IOException {
        String ORDER_DATA = UserPreference.getStringShared("ORDER_DATA");
        // String.valueOf turns a null reply into "null", which passes the length check and parses
        // as [null]; isNull(0) is then true and the default description is logged.
        String responbody = String.valueOf(HttpRequestVendingMachineVerifyQrcode.post(context, qrcode, keycode, "order-id-testing-debug", ORDER_DATA, "1.00"));
        Log.d(LOG_TAG, "HttpRequestVendingMachineVerifyQrcode responbody : " + responbody);

        String payment_id = "0";
        String responbody_desc = "Put your QR-Code on the scanner terminal.";
        if (responbody.length() > 0) {
            // Wrapping the reply in brackets lets one JSON object parse as a one-element array, so
            // the loop runs once; a reply that is itself an array becomes nested, and
            // getJSONObject throws JSONException to the caller.
            JSONArray jsonArray = new JSONArray("["+ responbody +"]");
            if (!jsonArray.isNull(0)) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // payment_id keeps its default of "0" when the reply has no such key.
                    if(jsonArray.getJSONObject(i).has("payment_id")){
                        payment_id = jsonArray.getJSONObject(i).getString("payment_id");
                    }

                    if(jsonArray.getJSONObject(i).has("staff_verified")){
                        boolean staff_value = jsonArray.getJSONObject(i).getBoolean("staff_verified");
                        if(staff_value){
                            String status = jsonArray.getJSONObject(i).getString("status");
                            String staff = jsonArray.getJSONObject(i).getString("staff");
                            String company = jsonArray.getJSONObject(i).getString("company");
                            Log.d(LOG_TAG, "staff = " + staff);
                            Log.d(LOG_TAG, "company = " + company);

                            // getString returns staff and company as JSON text, so each is wrapped
                            // and parsed again to reach nested fields such as fullname and name;
                            // any missing key throws JSONException.
                            JSONArray jsonArray_staff = new JSONArray("["+ staff +"]");
                            String fullname = jsonArray_staff.getJSONObject(0).getString("fullname");
                            String email = jsonArray_staff.getJSONObject(0).getString("email");

                            JSONArray jsonArray_company = new JSONArray("["+ company +"]");
                            String company_name = jsonArray_company.getJSONObject(0).getString("name");

                            // The summary goes only to the log, not to the screen.
                            String viewUser = "Staff Name : "+fullname+"\n Email : "+email+"\n Company : "+company_name;
                            Log.d(LOG_TAG, "viewUser = " + viewUser);
                        }else{
                            String status = jsonArray.getJSONObject(i).getString("status");
                            String message = jsonArray.getJSONObject(i).getString("message");
                            responbody_desc = status + " - " + message;
                            Log.d(LOG_TAG, responbody_desc);
                        }
                        Log.d(LOG_TAG, " payment_id - " + payment_id);
                    }else{
                        // Without staff_verified the reply must hold status and message; status
                        // "error" with message "expired" gives "error - expired".
                        String status = jsonArray.getJSONObject(i).getString("status");
                        String message = jsonArray.getJSONObject(i).getString("message");
                        responbody_desc = status + " - " + message;
                        Log.d(LOG_TAG, responbody_desc);
                    }

                }
            }else{
                Log.d(LOG_TAG, responbody_desc);
            }
        }



    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check yields
        // false before isConnected is called; context is null until onCreate runs.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
