/*
 * Shows an order passed in by intent extras, copies its fields into UserPreference, and lets the
 * user leave for ActivityPayment, ActivityGkasheWallet or ActivityUSB, or cancel. When the extras
 * carry PROCESS equal to DISPENSE, it goes straight to ActivityVMachine instead. Cancel, back and
 * a 30-second idle timer all call UpdateProgress, which posts progress on a background task and
 * then calls toIntent. toIntent relaunches the package stored as RETURN_PACKAGE with the result,
 * or ends the process. The two button flags are shared with the timer so that it stops once a
 * payment screen has been chosen.
 */
package com.valvoto.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentanor.i3sos.R;
import com.valvoto.ewallet.ActivityGkasheWallet;
import com.valvoto.r2.ActivityPayment;
import com.valvoto.usb.ActivityUSB;
import com.valvoto.vm.ActivityVMachine;

import log.HttpRequestProgress;

import org.json.JSONArray;

import utils.UserPreference;

public class ActivityListOrder27102020 extends Activity {

    Context context;
    public UserPreference UserPreference = new UserPreference();
    String RETURN_CALLBACK, PROCESS;
    String RETURN_PACKAGE = "";

    // CallBack
    String DATA, DISPENSE_STATUS;

    private String LOG_TAG = "LISTORDER";
    private String CURRENT_PROCESS_ID = "23";
    private String CURRENT_STATUS_CANCEL_PAYMENT = "2";
    Button btn_paywave;
    Button btn_cancel;

    /**
     * Set to true by the payment button listeners just before they leave; the timer's onTick
     * checks them and cancels itself. onResume resets both to false for each new visit.
     */
    boolean buttonDebitCredit = false;
    boolean buttonEwallet = false;
    CountDownTimer timer;

    /**
     * YES is the status sent with CURRENT_PROCESS_CANCEL_PAYMENT on every cancel path: the cancel
     * button, back, and timer expiry.
     */
    private String YES = "2";
    private String NO = "1";
    private String CURRENT_PROCESS_CANCEL_PAYMENT = "23";
    private String CURRENT_PROCESS_REQUEST_PAYMENT = "25";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_order);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Relaxes the thread policy so StrictMode does not flag disk or network access made on the
        // main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();

        // context is first assigned here rather than in onCreate, and isNetworkAvailable and the
        // listeners use it, so they depend on onResume having run.
        context = this;
        buttonDebitCredit = false;
        buttonEwallet = false;


        UserPreference.init(this);
        // Clears the stored order session before refilling it, so values from a previous order do
        // not mix with this intent's extras.
        UserPreference.removeAllOrderSession();

        btn_paywave = findViewById(R.id.btn_paywave);
        btn_cancel = findViewById(R.id.btn_cancel);

        // Payment method labels
        TextView txt_payment_method_fnb = findViewById(R.id.txt_payment_method_fnb);
        TextView txt_payment_method_xox = findViewById(R.id.txt_payment_method_xox);

        Intent intent = getIntent();

        // The screen is set up only when the intent carries order_id; otherwise the session is
        // cleared, no listeners are bound and no timer starts.
        if (intent.hasExtra("order_id")) {

            // Get All From intent (FnB)

            String client_id = intent.getStringExtra("client_id");
            String order_id = intent.getStringExtra("order_id");
            String keycode = intent.getStringExtra("keycode");
            String currency = intent.getStringExtra("currency");
            String integrationCode = intent.getStringExtra("integrationCode");
            String clientCode = intent.getStringExtra("clientCode");
            String subtotal = intent.getStringExtra("subtotal");
            String grandTotal = intent.getStringExtra("grandTotal");
            String totalTax = intent.getStringExtra("totalTax");
            String round = intent.getStringExtra("round");
            String domain = intent.getStringExtra("domain");
            String tempOrderJson = intent.getStringExtra("tempOrderJson");

            Toast.makeText(context, tempOrderJson, Toast.LENGTH_LONG).show();

            // Each amount is parsed and reformatted to two decimals in the default locale, e.g.
            // "12.5" becomes "12.50". A missing or non-numeric extra makes parseDouble throw,
            // since nothing here catches it.
            Double gt = Double.parseDouble(grandTotal);
            grandTotal = String.format("%.2f", gt);

            Double st = Double.parseDouble(subtotal);
            subtotal = String.format("%.2f", st);

            Double tt = Double.parseDouble(totalTax);
            totalTax = String.format("%.2f", tt);

            // These ORDER_* keys let later screens read the order back; toIntent and
            // UpdateProgress read ORDER_ID from here.
            UserPreference.putString("ORDER_CLIENT_ID", client_id);
            UserPreference.putString("ORDER_ID", order_id);
            UserPreference.putString("ORDER_KEYCODE", keycode);
            UserPreference.putString("ORDER_CURRENCY", currency);
            UserPreference.putString("ORDER_INTEGRATION_CODE", integrationCode);
            UserPreference.putString("ORDER_CLIENT_CODE", clientCode);
            UserPreference.putString("ORDER_SUB_TOTAL", subtotal);
            UserPreference.putString("ORDER_GRAND_TOTAL", grandTotal);
            UserPreference.putString("ORDER_TOTAL_TAX", totalTax);
            UserPreference.putString("ORDER_ROUND", round);
            UserPreference.putString("ORDER_DOMAIN", domain);
            UserPreference.putString("ORDER_TEMP_ORDER_JSON", tempOrderJson);
            Log.d(LOG_TAG, "tempOrderJson = " + tempOrderJson);

            // Get From intent (XoX)
            if (intent.hasExtra("email")) {
                String email = intent.getStringExtra("email");
                UserPreference.putString("XOX_CUST_EMAIL", email);
            }

            if (intent.hasExtra("mobile")) {
                String mobile = intent.getStringExtra("mobile");
                UserPreference.putString("XOX_CUST_MOBILE_NO", mobile);
            }

            // Priority - (XOX CALLBACK)
            if (intent.hasExtra("PROCESS")) {

                String RETURN_PACKAGE = getIntent().getStringExtra("RETURN_PACKAGE");
                String RETURN_CALLBACK = getIntent().getStringExtra("RETURN_CALLBACK");
                String PROCESS = getIntent().getStringExtra("PROCESS");
                String DATA = getIntent().getStringExtra("DATA");
                String DISPENSE_STATUS = getIntent().getStringExtra("DISPENSE_STATUS");

                Toast.makeText(context, "RETURN_PACKAGE - " + RETURN_PACKAGE, Toast.LENGTH_LONG).show();

                UserPreference.putString("RETURN_PACKAGE", RETURN_PACKAGE);
                UserPreference.putString("RETURN_CALLBACK", RETURN_CALLBACK);
                UserPreference.putString("PROCESS", PROCESS);
                UserPreference.putString("DATA", DATA);
                UserPreference.putString("DISPENSE_STATUS", DISPENSE_STATUS);

                Log.d(LOG_TAG, "RETURN_PACKAGE = " + RETURN_PACKAGE);
                Log.d(LOG_TAG, "RETURN_CALLBACK = " + RETURN_CALLBACK);
                Log.d(LOG_TAG, "PROCESS = " + PROCESS);
                Log.d(LOG_TAG, "DATA = " + DATA);
                Log.d(LOG_TAG, "DISPENSE_STATUS = " + DISPENSE_STATUS);

                txt_payment_method_xox.setVisibility(View.VISIBLE);
                txt_payment_method_fnb.setVisibility(View.GONE);


                // DISPENSE skips the order list, the buttons and the timer entirely; the return
                // stops the rest of onResume from running.
                if (PROCESS == "DISPENSE" || PROCESS.equals("DISPENSE")) {
                    // MOVE TO DISPENSE
                    Log.d(LOG_TAG, "Move To Process DISPENSE");
                    ReadyToDispenses();
                    return;

                }

                // An empty PROCESS is shown with the fnb label, the same as when no PROCESS extra
                // was sent.
                if (PROCESS.length() == 0) {
                    txt_payment_method_xox.setVisibility(View.GONE);
                    txt_payment_method_fnb.setVisibility(View.VISIBLE);
                }

            } else {
                txt_payment_method_xox.setVisibility(View.GONE);
                txt_payment_method_fnb.setVisibility(View.VISIBLE);

            } // End Check XOX Call Back

            // Init order list from TempOrder JSON
            initViewOrderList(tempOrderJson);

            TextView txt_subtotal = findViewById(R.id.txt_subtotal);
            TextView txt_tax = findViewById(R.id.txt_tax);
            TextView txt_rounding = findViewById(R.id.txt_rounding);
            TextView txt_total = findViewById(R.id.txt_total);

            Button btn_payment = findViewById(R.id.btn_payment);
            Button btn_ewallet = findViewById(R.id.btn_ewallet);

            // Bind Subtotal, Tax, Rounding, Total to Views
            if (grandTotal.length() > 0)
                txt_total.setText("RM " + grandTotal);

            // round is displayed exactly as received, without the two-decimal formatting applied
            // to the other amounts.
            if (round.length() > 0)
                txt_rounding.setText("RM " + round);

            if (totalTax.length() > 0)
                txt_tax.setText("RM " + totalTax);

            if (subtotal.length() > 0)
                txt_subtotal.setText("RM " + subtotal);


            // Leaves only when a network entry exists; otherwise a toast appears and the screen
            // stays. Setting the flag first stops the timer from sending a cancel after the user
            // has moved on.
            btn_payment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (isNetworkAvailable()) {
                        buttonDebitCredit = true;
                        Intent to = new Intent(context, ActivityPayment.class);
                        startActivity(to);
                        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
                        finish();
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
                    }

                } // End of onClick
            });


            btn_ewallet.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Pass Data To GKashe wallet

                    if (isNetworkAvailable()) {
                        buttonEwallet = true;

                        Intent to = new Intent(context, ActivityGkasheWallet.class);
                        startActivity(to);
                        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
                        finish();
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
                    }

                }
            });

            // The contactless button also sets buttonDebitCredit, so it stops the timer the same
            // way the card button does.
            btn_paywave.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isNetworkAvailable()) {
                        buttonDebitCredit = true;
                        Intent to = new Intent(context, ActivityUSB.class);
                        startActivity(to);
                        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
                        finish();


                    } else {
                        Toast.makeText(context, getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
                    }

                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The screen stays open until the post finishes; onPostExecute then calls
                    // toIntent, which leaves the screen.
                    UpdateProgress(CURRENT_PROCESS_CANCEL_PAYMENT, YES);

                }
            });

            // Execute Timer start Update status to 2 if user not doing anything
            timerOnDestroy();

        } else {

            UserPreference.removeAllOrderSession();
            Log.d(LOG_TAG, "Error!, Authentication and Authorization.");
        }


    }


    /**
     * Clears the old rows, then inflates one row per array element. Each element must have string
     * fields product_name, product_fullname, product_qty and product_price. A missing key throws,
     * and the loop stops with the rows added so far still shown; the exception is only logged.
     */
    public void initViewOrderList(String tempOrderJson) {

        // remove all views then bind with array
        LinearLayout layout_order_list = findViewById(R.id.layout_order_list);
        layout_order_list.removeAllViews();

        try {

            JSONArray json = new JSONArray(tempOrderJson);

            if (json.length() > 0) {

                for (int i = 0; i < json.length(); i++) {

                    LinearLayout ly = (LinearLayout) View.inflate(context, R.layout.row_order_list, null);
                    TextView txt_product = ly.findViewById(R.id.txt_product);
                    TextView txt_quantity = ly.findViewById(R.id.txt_quantity);
                    TextView txt_price = ly.findViewById(R.id.txt_price);

                    String product_name = json.getJSONObject(i).getString("product_name");
                    String product = json.getJSONObject(i).getString("product_fullname");
                    String quantity = json.getJSONObject(i).getString("product_qty");
                    String price = json.getJSONObject(i).getString("product_price");

                    // An empty price leaves the cell blank. Otherwise it is formatted with the
                    // currency prefix, e.g. "3.5" becomes "RM 3.50".
                    if (price == null || price.length() == 0) {
                        price = "";
                    } else {
                        Double pp = Double.parseDouble(price);
                        price = "RM " + String.format("%.2f", pp);
                    }

                    // The short name and the full name are shown on two lines of the same cell.
                    txt_product.setText(product_name + "\n" + product);
                    Log.d(LOG_TAG, "PRODUCT NAME = " + product);
                    txt_quantity.setText(quantity);
                    txt_price.setText(price);

                    layout_order_list.addView(ly);

                } // End of For Loop


            }   // End of if


        } catch (final Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        }

    } // End of Functions

    /**
     * Returns true whenever getActiveNetworkInfo gives a non-null entry; the connection state of
     * that entry is not checked.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Counts 30 * 1000 = 30000 ms in 1000 ms ticks, so about 30 ticks. Any earlier timer is
     * cancelled first so that repeated resumes do not stack timers. If neither button flag is set
     * by the end, onFinish sends the cancel progress, which then leads to toIntent.
     */
    public void timerOnDestroy() {

        long mili = 30 * 1000;
        if (timer != null) timer.cancel();
        timer = new CountDownTimer(mili, 1000) {

            public void onTick(long millisUntilFinished) {
                Log.d(LOG_TAG, "timerOnDestroy() - " + millisUntilFinished / 1000);

                // Checked on each tick, so a timer can run up to one more second after a button is
                // pressed; onPause also cancels it when the screen leaves.
                if (buttonEwallet) cancel();
                if (buttonDebitCredit) cancel();

            }

            public void onFinish() {

                UpdateProgress(CURRENT_PROCESS_CANCEL_PAYMENT, YES);
            }
        }.start();
    }

    /**
     * Opens the vending screen and finishes this one, so back does not return here.
     */
    public void ReadyToDispenses() {
        Intent to = new Intent(context, ActivityVMachine.class);
        startActivity(to);
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
        finish();
    }

    @Override
    public void onBackPressed() {

        // The cancel post starts before super finishes the activity; its onPostExecute still calls
        // toIntent once the request returns.
        UpdateProgress(CURRENT_PROCESS_CANCEL_PAYMENT, YES);
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here means the timeout only counts while the screen is in the foreground;
        // onResume starts a fresh 30-second timer.
        if (timer != null) timer.cancel();

    }

    /**
     * All session values are read first, because removeAllOrderSession below clears them before
     * the caller is relaunched. With no return package stored, the activity finishes and the
     * process exits with no result sent anywhere.
     */
    public void toIntent(String data, boolean valid) {

        String orderid = UserPreference.getStringShared("ORDER_ID");
        String process = UserPreference.getStringShared("PROCESS");
        String return_package = UserPreference.getStringShared("RETURN_PACKAGE");
        String return_callback = UserPreference.getStringShared("RETURN_CALLBACK");

        // Get Dispense Status
        String dispense_status = UserPreference.getStringShared("DISPENSE_STATUS");

        if (return_package == null || return_package.length() == 0) {
            finish();
            System.exit(0);

        } else {

            // Only these four process names replace data with a JSON result object; any other
            // process passes data through unchanged, which is "[]" when called from onPostExecute.
            if (process == "SRP_PAYMENT" || process.equals("SRP_PAYMENT")

                    || process.equals("TOPUP_PAYMENT") || process == "TOPUP_PAYMENT"

                    || process == "NEWREG_PAYMENT" || process.equals("NEWREG_PAYMENT")

                    || process == "RETAIL_PAYMENT_DISPENSE" || process.equals("RETAIL_PAYMENT_DISPENSE")

            ) {
                // Built with single quotes, then all of them are swapped for double quotes. For
                // example, orderid A1 with valid false gives
                // {"orderid":"A1","payment_status":false}. Any single quote inside orderid is
                // swapped as well.
                data = "{'orderid':'" + orderid + "','payment_status':" + valid + "}";
                data = data.replace("'", "\"");

                Log.d(LOG_TAG, "toIntent() IN");
            }

            Log.d(LOG_TAG, "toIntent() process - " + process);
            Log.d(LOG_TAG, "toIntent data - " + data);

            UserPreference.removeAllOrderSession();

            // When no launch intent exists for return_package, nothing is started, but the
            // activity still finishes and the process still exits.
            Intent intent = getPackageManager().getLaunchIntentForPackage(return_package);
            if (intent != null) {
                // We found the activity now start the activity
                intent.putExtra("order_id", orderid);
                intent.putExtra("RETURN_PACKAGE", return_package);
                intent.putExtra("RETURN_CALLBACK", return_callback);
                // CallBack
                intent.putExtra("PROCESS", process);
                intent.putExtra("DATA", data);
                intent.putExtra("DISPENSE_STATUS", dispense_status);
                startActivity(intent);
            }

            finish();
            System.exit(0);

        }

    }


    /**
     * The parameter names shadow the fields of the same names. The order id, status and process id
     * are passed in the order that doInBackground reads from arg0 indexes 0, 1 and 2.
     */
    public void UpdateProgress(String CURRENT_PROCESS_ID, String CURRENT_STATUS_PAYMENT) {

        String order_id = UserPreference.getStringShared("ORDER_ID");

        ExecuteUpdateProgress ex = new ExecuteUpdateProgress();
        ex.execute(order_id, CURRENT_STATUS_PAYMENT, CURRENT_PROCESS_ID);
    }


    private class ExecuteUpdateProgress extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... arg0) {

            String result = null;

            try {

                String order_id = arg0[0];
                String curr_status = arg0[1];
                String curr_process_id = arg0[2];

                // result stays null when the post throws; the exception message is only logged.
                result = HttpRequestProgress.post(context, order_id, curr_status, curr_process_id);

            } catch (Exception ex) {
                Log.d(LOG_TAG, ex.getMessage());
            }
            return result;
        }


        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.d(LOG_TAG, "ExecuteUpdateProgress() - " + result);

            // Set Payment State Failed
            toIntent("[]", false);

        }
    }
}
