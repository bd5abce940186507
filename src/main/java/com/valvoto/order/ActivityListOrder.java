/*
 * Shows the stored order as item rows with subtotal, tax, rounding and grand total, and offers
 * payment routes that each open another screen and close this one. onResume does all the setup: it
 * reloads every value from preferences, rebuilds the rows, wires the buttons and starts a
 * two-minute countdown that, unless stopped, sends a cancel message to ActivityValidation. The
 * three boolean flags are the state shared between the click handlers and the countdown: a handler
 * that leaves the screen sets one, and the timer cancels itself on its next tick. Edit requests
 * from an item row go through updateButton to one of the edit methods, which relaunch the package
 * named in preferences with an amended callback and then end the process.
 */
package com.valvoto.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentanor.i3sos.R;
import com.valvoto.ewallet.ActivityGkasheWallet;
import com.valvoto.pantry.ActivityScanQrcode;
import com.valvoto.r2.ActivityPayment;
import com.valvoto.terminal.rs232.ActivityTerminalRS232;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.UserPreference;

/**
 * Every view reference, flag and displayed value is refreshed in onResume, so coming back to the
 * screen rebuilds it entirely from what the preferences hold at that moment.
 */
public class ActivityListOrder extends Activity {

    /**
     * Assigned to this in onResume; isNetworkAvailable and the row inflation in initViewOrderList
     * both use it, so neither may run before onResume has set it.
     */
    Context context;

    /**
     * Terms panel, made visible by ontermcondition and hidden again by onclosetermcondition.
     */
    RelativeLayout view_termcondition;
    /**
     * The field has the same name as its type, so in this class an expression such as
     * UserPreference.getStringShared resolves to this instance rather than a static call;
     * init(this) in onResume must run before any such read.
     */
    public UserPreference UserPreference = new UserPreference();

    /**
     * Each is set by a click handler just before it leaves the screen and read on every countdown
     * tick, which cancels the timer when any of them is true; onResume resets all three.
     */
    boolean buttonDebitCredit = false;
    boolean buttonEwallet = false;
    boolean buttonCancel = false;
    Button btn_paywave,btn_cancel,btn_payment,btn_ewallet,btn_scan_qrcode_pantry;
    /**
     * The running countdown created by autoBackToValidate; the payment button and onBackPressed
     * cancel it directly instead of setting a flag.
     */
    CountDownTimer timeout;

    private String LOG_TAG = "LIST_ORDER";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_order);
        // Keeps the display awake while this screen is in front, so the countdown and the order
        // stay visible without touching the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Permits every operation on the main thread under StrictMode, so disk or network work
        // done on the UI thread is not flagged by this policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Assigned first in onResume, because the row inflation, the network check and the click
        // handlers below all depend on it.
        context = this;

        // Cleared on every resume so that a flag left over from an earlier visit does not stop the
        // new countdown on its very first tick.
        buttonDebitCredit = false;
        buttonEwallet = false;
        buttonCancel = false;

        // Must come before every preference read below.
        UserPreference.init(this);
        //Button
        btn_paywave = (Button) findViewById(R.id.btn_paywave);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_payment = (Button) findViewById(R.id.btn_payment);
        btn_ewallet = (Button) findViewById(R.id.btn_ewallet);

        view_termcondition = (RelativeLayout) findViewById(R.id.view_termcondition);

        btn_scan_qrcode_pantry = (Button)findViewById(R.id.btn_scan_qrcode_pantry);

        //Sim bundle view payment method
        TextView txt_payment_method_fnb = (TextView) findViewById(R.id.txt_payment_method_fnb);
        LinearLayout txt_payment_method_xox = (LinearLayout) findViewById(R.id.txt_payment_method_xox);

        // Each order value arrives from preferences as a string; the totals are stored unformatted
        // and normalised just below.
        String ORDER_CLIENT_ID  = UserPreference.getStringShared("ORDER_CLIENT_ID");
        String ORDER_ID  = UserPreference.getStringShared("ORDER_ID");
        String ORDER_KEYCODE  = UserPreference.getStringShared("ORDER_KEYCODE");
        String ORDER_CURRENCY  = UserPreference.getStringShared("ORDER_CURRENCY");
        String ORDER_INTEGRATION_CODE  = UserPreference.getStringShared("ORDER_INTEGRATION_CODE");
        String ORDER_CLIENT_CODE  = UserPreference.getStringShared("ORDER_CLIENT_CODE");
        String ORDER_SUB_TOTAL  = UserPreference.getStringShared("ORDER_SUB_TOTAL");
        String ORDER_GRAND_TOTAL  = UserPreference.getStringShared("ORDER_GRAND_TOTAL");
        String ORDER_TOTAL_TAX  = UserPreference.getStringShared("ORDER_TOTAL_TAX");
        String ORDER_ROUND  = UserPreference.getStringShared("ORDER_ROUND");
        String ORDER_DOMAIN  = UserPreference.getStringShared("ORDER_DOMAIN");
        String ORDER_TEMP_ORDER_JSON  = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");
        String PROCESS  = UserPreference.getStringShared("PROCESS");

        // A non-empty total is parsed and re-rendered with two decimals in the default locale, so
        // "12.5" becomes "12.50"; an empty value skips parsing and keeps the layout's own text
        // later on, while a non-numeric value throws NumberFormatException out of onResume.
        if(ORDER_GRAND_TOTAL.length() > 0){
            Double gt = Double.parseDouble(ORDER_GRAND_TOTAL);
            ORDER_GRAND_TOTAL = String.format("%.2f", gt);
        }

        if(ORDER_SUB_TOTAL.length() > 0){
            Double st = Double.parseDouble(ORDER_SUB_TOTAL);
            ORDER_SUB_TOTAL = String.format("%.2f", st);
        }

        if(ORDER_TOTAL_TAX.length() > 0){
            Double tt = Double.parseDouble(ORDER_TOTAL_TAX);
            ORDER_TOTAL_TAX = String.format("%.2f", tt);
        }

        // PROCESS chooses the payment-method caption: the food-and-beverage caption only for
        // exactly FOOD_AND_BEVERAGE, the other caption for every other value, empty included.
        if("FOOD_AND_BEVERAGE".equals(PROCESS)){
            txt_payment_method_xox.setVisibility(View.GONE);
            txt_payment_method_fnb.setVisibility(View.VISIBLE);
        }else{
            txt_payment_method_xox.setVisibility(View.VISIBLE);
            txt_payment_method_fnb.setVisibility(View.GONE);
        }

        // Rebuilds the item rows from the stored JSON array before the totals are written.
        initViewOrderList(ORDER_TEMP_ORDER_JSON);

        TextView txt_subtotal = (TextView)findViewById(R.id.txt_subtotal);
        TextView txt_tax = (TextView)findViewById(R.id.txt_tax);
        TextView txt_rounding = (TextView)findViewById(R.id.txt_rounding);
        TextView txt_total = (TextView)findViewById(R.id.txt_total);

        Button btn_payment = (Button) findViewById(R.id.btn_payment);



        // Only the grand total gets the currency prefix, for example "RM 12.50"; rounding is shown
        // exactly as stored, while tax and subtotal show the two-decimal strings formatted above.
        if(ORDER_GRAND_TOTAL.length() > 0){
            txt_total.setText("RM " + ORDER_GRAND_TOTAL);
        }

        if(ORDER_ROUND.length() > 0){
            txt_rounding.setText(ORDER_ROUND);
        }

        if(ORDER_TOTAL_TAX.length() > 0){
            txt_tax.setText(ORDER_TOTAL_TAX);
        }

        if(ORDER_SUB_TOTAL.length() > 0){
            txt_subtotal.setText(ORDER_SUB_TOTAL);
        }

        // With a network, the countdown is cancelled here before ActivityPayment opens and this
        // screen finishes; without one, only a toast appears and the countdown keeps running.
        btn_payment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Boolean connection = isNetworkAvailable();
                if (connection) {
                    timeout.cancel();
                    Intent to = new Intent(context, ActivityPayment.class);
                    overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
                    startActivity(to);
                    finish();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Sets buttonEwallet instead of cancelling the timer, so the countdown stops on its next
        // tick after the wallet screen has been started.
        btn_ewallet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Boolean connection = isNetworkAvailable();
                if (connection) {

                    buttonEwallet = true;
                    Intent to = new Intent(context, ActivityGkasheWallet.class);
                    overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
                    startActivity(to);
                    finish();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
                }

            }
        });

        btn_paywave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Boolean connection = isNetworkAvailable();
                // buttonDebitCredit stops the countdown, so the screen does not auto-cancel while
                // the card terminal screen is starting. The payment button sets no flag; it
                // cancels the timer directly.
                if (connection) {
                    buttonDebitCredit = true;
                    Intent to = new Intent(context, ActivityTerminalRS232.class);
                    overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
                    startActivity(to);
                    finish();

                } else {
                    Toast.makeText(context, getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
                }


            }
        });

        // Visible only in corporate pantry mode; it reuses buttonEwallet to stop the countdown
        // before opening the QR scanning screen.
        btn_scan_qrcode_pantry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Boolean connection = isNetworkAvailable();
                if (connection) {

                    buttonEwallet = true;
                    Intent to = new Intent(context, ActivityScanQrcode.class);
                    overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
                    startActivity(to);
                    finish();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Takes the same route as an expired countdown: buttonCancel stops the timer, then the
        // cancel message goes to ActivityValidation with isComplete "0".
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonCancel = true;
                toBackActivityValidate("0",false);
            }
        });


        // The tax breakdown row appears only when PROCESS is FOOD_AND_BEVERAGE, which matches the
        // caption choice made above.
        LinearLayout view_tax_fnb = (LinearLayout)findViewById(R.id.view_tax_fnb);
        String cp = UserPreference.getStringShared("PROCESS");
        if (cp == "FOOD_AND_BEVERAGE" || cp.equals("FOOD_AND_BEVERAGE")) {
            view_tax_fnb.setVisibility(View.VISIBLE);
        }
        else{
            view_tax_fnb.setVisibility(View.GONE);
        }

        // Assigns timeout before any button can be tapped; the payment button and onBackPressed
        // call cancel on it without checking for null.
        autoBackToValidate();

        setTermConditionText();

        // Runs after the button fields are assigned above, since it changes their visibility.
        isCORPORATE_PANTRY();

    }



        /**
         * When the stored flag is exactly "TRUE", the card and e-wallet buttons are hidden and the
         * pantry QR button shown; any other value, empty included, shows card and e-wallet and
         * hides the pantry button. The payment button keeps its visibility in both cases.
         */
        public void isCORPORATE_PANTRY(){

        String CORPORATE_PANTRY  = UserPreference.getStringShared("CORPORATE_PANTRY");
        if (CORPORATE_PANTRY == "TRUE" || CORPORATE_PANTRY.equals("TRUE")) {
            btn_paywave.setVisibility(View.GONE);
            btn_ewallet.setVisibility(View.GONE);
            btn_scan_qrcode_pantry.setVisibility(View.VISIBLE);
        }else {
            btn_paywave.setVisibility(View.VISIBLE);
            btn_ewallet.setVisibility(View.VISIBLE);
            btn_scan_qrcode_pantry.setVisibility(View.GONE);
        }

    }


    /**
     * Expects a JSON array of objects, each with product_name, product_qty and product_price; the
     * optional keys email, msisdn, esim_device, mykad and package_detail fill the detail rows. Any
     * parse failure, such as an empty string or a missing required key, jumps to the catch, which
     * only logs and leaves the rows already added in place.
     */
    public void initViewOrderList(String data){


        LinearLayout layout_order_list = (LinearLayout) findViewById(R.id.layout_order_list);
        // Removes the rows from the previous resume, so rebuilding on each resume never duplicates
        // the list.
        layout_order_list.removeAllViews();


        try {
            JSONArray json = new JSONArray(data);
            // An empty array adds no rows and leaves the list empty.
            if (json.length() > 0){

                for(int i = 0; i < json.length(); i++){


                    // One row layout is inflated per item without a parent and appended to the
                    // list at the end of the loop body.
                    LinearLayout ly = (LinearLayout) View.inflate(context, R.layout.row_order_list, null);

                    TextView txt_product = (TextView) ly.findViewById(R.id.txt_product);
                    TextView txt_quantity = (TextView) ly.findViewById(R.id.txt_quantity);
                    TextView txt_price = (TextView) ly.findViewById(R.id.txt_price);

                    LinearLayout row_package_detail = (LinearLayout) ly.findViewById(R.id.row_package_detail);
                    LinearLayout row_email = (LinearLayout) ly.findViewById(R.id.row_email);
                    LinearLayout row_msisdn = (LinearLayout) ly.findViewById(R.id.row_msisdn);
                    LinearLayout row_esim_device = (LinearLayout) ly.findViewById(R.id.row_esim_device);

                    LinearLayout row_mykad = (LinearLayout) ly.findViewById(R.id.row_mykad);

                    ImageView btn_package_detail = (ImageView) ly.findViewById(R.id.btn_package_detail);
                    final TextView txt_package_detail = (TextView) ly.findViewById(R.id.txt_package_detail);

                    ImageView btn_email = (ImageView) ly.findViewById(R.id.btn_email);
                    final TextView txt_email = (TextView) ly.findViewById(R.id.txt_email);

                    ImageView btn_msisdn = (ImageView) ly.findViewById(R.id.btn_msisdn);
                    final TextView txt_msisdn = (TextView) ly.findViewById(R.id.txt_msisdn);

                    ImageView btn_esim_device = (ImageView) ly.findViewById(R.id.btn_esim_device);
                    final TextView txt_esim_device = (TextView) ly.findViewById(R.id.txt_esim_device);

                    ImageView btn_mykad = (ImageView) ly.findViewById(R.id.btn_mykad);
                    final TextView txt_mykad = (TextView) ly.findViewById(R.id.txt_mykad);


                    //view
                    String product_name = json.getJSONObject(i).getString("product_name");
                    String quantity = json.getJSONObject(i).getString("product_qty");
                    String price = json.getJSONObject(i).getString("product_price");

                    txt_product.setText(product_name);

                    // An empty price leaves the column blank; otherwise it is shown with the
                    // currency and two decimals, so "7.5" becomes "RM 7.50".
                    if(price == null || price.length() == 0){
                        price = "";
                    }else{
                        Double pp = Double.parseDouble(price);
                        price = "RM " + String.format("%.2f", pp);
                    }

                    txt_quantity.setText(quantity);
                    txt_price.setText(price);


                    //email
                    if(json.getJSONObject(i).has("email")){
                        final String email = json.getJSONObject(i).getString("email");
                        if(email.length() > 0) {
                            row_email.setVisibility(View.GONE);
                            txt_email.setText(email);
                            btn_email.setVisibility(View.INVISIBLE);

                            btn_email.setOnClickListener(new View.OnClickListener() {
                                public void onClick(final View v) {
                                    Log.d(LOG_TAG, "btn_email click...");
                                    String process = UserPreference.getStringShared("PROCESS");
                                    // PROCESS is read at click time, not captured when the row was
                                    // built.
                                    updateButton(process,"email",email);
                                }
                            });
                        }
                    }

                    //msisdn
                    if(json.getJSONObject(i).has("msisdn")){
                        final String msisdn = json.getJSONObject(i).getString("msisdn");
                        if(msisdn.length() > 0) {
                            row_msisdn.setVisibility(View.GONE);
                            txt_msisdn.setText(msisdn);
                            btn_msisdn.setVisibility(View.INVISIBLE);

                            btn_msisdn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(final View v) {
                                    Log.d(LOG_TAG, "btn_msisdn click...");
                                    String process = UserPreference.getStringShared("PROCESS");
                                    // Sends category "msisdn", which updateButton accepts for all
                                    // three processes it handles.
                                    updateButton(process,"msisdn",msisdn);
                                }
                            });
                        }
                    }

                    //esim_device
                    if(json.getJSONObject(i).has("esim_device")){
                        final String esim_device = json.getJSONObject(i).getString("esim_device");
                        if(esim_device.length() > 0) {
                            row_esim_device.setVisibility(View.GONE);
                            txt_esim_device.setText(esim_device);
                            btn_esim_device.setVisibility(View.INVISIBLE);

                            btn_esim_device.setOnClickListener(new View.OnClickListener() {
                                public void onClick(final View v) {
                                    Log.d(LOG_TAG, "esim_device click...");
                                    String process = UserPreference.getStringShared("PROCESS");
                                    // The category sent is "esim" rather than the JSON key name,
                                    // because updateButton matches on "esim".
                                    updateButton(process,"esim",esim_device);
                                }
                            });
                        }
                    }

                    //mykad
                    if(json.getJSONObject(i).has("mykad")){
                        final String imykad = json.getJSONObject(i).getString("mykad");
                        // Only values longer than four characters are masked: everything except
                        // the last four is replaced by a fixed pattern, so "123456789012" becomes
                        // "XXXXXX-XX-9012"; a shorter value only hides the row. This block's
                        // listener only logs.
                        if(imykad.length() > 4) {
                            row_mykad.setVisibility(View.GONE);
                            String lastFourDigits = imykad.substring(imykad.length() -4);
                            txt_mykad.setText("XXXXXX-XX-"+lastFourDigits);
                            btn_mykad.setVisibility(View.INVISIBLE);

                            btn_mykad.setOnClickListener(new View.OnClickListener() {
                                public void onClick(final View v) {
                                    Log.d(LOG_TAG, "mykad click...");
                                }
                            });
                        }else{
                            row_mykad.setVisibility(View.GONE);
                        }
                    }

                    //package_detail
                    if(json.getJSONObject(i).has("package_detail")){
                        final String package_detail = json.getJSONObject(i).getString("package_detail");
                        if(package_detail.length() > 0) {
                            row_package_detail.setVisibility(View.GONE);
                            txt_package_detail.setText(package_detail);
                            btn_package_detail.setVisibility(View.INVISIBLE);

                            btn_package_detail.setOnClickListener(new View.OnClickListener() {
                                public void onClick(final View v) {
                                    Log.d(LOG_TAG, "btn_package_detail click...");
                                    String process = UserPreference.getStringShared("PROCESS");
                                    // The category follows PROCESS: TOPUP_PAYMENT gives "amount";
                                    // NEWREG_PAYMENT gives "black" when the detail text contains
                                    // "BLACK" (case-sensitive) and "prepaid" otherwise; any other
                                    // process leaves "" and updateButton then does nothing.
                                    String category = "";
                                    if(process == "TOPUP_PAYMENT" || process.equals("TOPUP_PAYMENT")){
                                        category = "amount";
                                    }
                                    if(process == "NEWREG_PAYMENT" || process.equals("NEWREG_PAYMENT")){

                                        if(package_detail.contains("BLACK")){
                                            category = "black";
                                        }else{
                                            category = "prepaid";
                                        }
                                    }

                                    updateButton(process,category,package_detail);
                                }
                            });
                        }
                    }

                    layout_order_list.addView(ly);
                }
            }

        } catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Returns true whenever getActiveNetworkInfo yields any network object and false only when it
     * returns null.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    public void autoBackToValidate(){

        long mili = 120000; //  2 minutes
        // Final so the anonymous timer below can update the title on each tick.
        final TextView txt_title_order = (TextView)findViewById(R.id.txt_title_order);

        // The timer ticks every second for 120000 ms, so the title counts down from 120 to 0. A
        // CountDownTimer is kept in a field so a previous one can be cancelled from outside; it
        // also stops itself on the next tick once any of the three button flags is set.
        if (timeout != null) {
            timeout.cancel();
        }
        // The title shows whole seconds left by integer division, so 119400 ms remaining displays
        // "Your Selection (119)".
        timeout = new CountDownTimer(mili, 1000) {

            public void onTick(long millisUntilFinished) {
                Log.d(LOG_TAG, "autoBackToValidate() - " + millisUntilFinished / 1000);
                txt_title_order.setText("Your Selection (" + millisUntilFinished / 1000 + ")");

                // Calling cancel() inside onTick stops further ticks and also prevents onFinish,
                // so once a handler has left the screen the automatic cancel never fires.
                if(buttonCancel){
                    cancel();
                }

                if(buttonEwallet){
                    cancel();
                }

                if(buttonDebitCredit){
                    cancel();
                }
            }

            public void onFinish() {


                // Expiry marks buttonCancel and then takes the same route as the cancel button.
                buttonCancel = true;
                toBackActivityValidate("0",false);

            }
        }.start();
    }

    /**
     * Builds the cancel payload with single quotes and swaps every one for a double quote to get
     * JSON; payment_status is concatenated unquoted, so it becomes a JSON boolean. With order id
     * "A1" and false the data extra is {"code":"Cancel
     * Order","orderid":"A1","payment_status":false,"command":"Auto cancel from activity list
     * order.","response":{}}. Every call in this class passes "0" and false.
     */
    public void toBackActivityValidate(String isComplete, boolean payment_status){

        String orderid = UserPreference.getStringShared("ORDER_ID");
        String xml = "{'code':'Cancel Order','orderid':'" +orderid+ "','payment_status':"+payment_status+",'command':'Auto cancel from activity list order.','response':{}}";
        // The swap covers the whole string, the inserted order id included.
        xml = xml.replace("'","\"");

        Intent to = new Intent(context, ActivityValidation.class);
        // The i3SOS extra names this screen as the sender; isComplete travels as a string, not a
        // number.
        to.putExtra("i3SOS","ActivityListOrder");
        to.putExtra("data",xml);
        to.putExtra("isComplete",isComplete);
        startActivity(to);
        // Finishing removes this screen from the back stack, so leaving ActivityValidation does
        // not return here.
        finish();
    }

    /**
     * Public and taking a View, the signature a layout onClick attribute requires; it only shows
     * the panel.
     */
    public void ontermcondition(View v){
        view_termcondition.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the panel again; the terms text set in setTermConditionText is kept.
     */
    public void onclosetermcondition(View v){
        view_termcondition.setVisibility(View.GONE);
    }

    /**
     * Concatenates a fixed multi-section terms text with blank-line separators and sets it on the
     * view inside the terms panel; it runs on every resume and replaces the previous text.
     */
    public void setTermConditionText() {

        String termcondition = "";

        termcondition += "General \n\n";
        termcondition += "1. The Plan and Service is subject to the General Terms & Conditions, this Specific Terms & Conditions, and any other applicable terms and conditions and/or policies,"
        + " all at www.telco.example.\n\n";
        termcondition += "2. Capitalised terms herein have the same meaning as defined in the General Terms & Conditions. \n\n";
        termcondition += "3. SAMPLE TELCO reserve the rights without liability, to revise and/or amend this Specific Terms & Conditions, modify, suspend, continue, terminate, add to the Plan, "
        + "and revise our pricing. Where reasonably practicable, SAMPLE TELCO will give subscribers reasonable advance notice of such changes. "
        + "Subscribers continued use of the subscription and/or the service following the Effective Date of any such change shall constitute unconditional acceptance by you of such change "
        + "and subscribers shall be bound by the same. Subscribers accepts to be responsible for regularly viewing information at www.telco.example.\n\n";

        termcondition += "\nWelcome Deals \n\n";
        termcondition += "1. SAMPLE TELCO welcomes subscribers with these Welcome Deals. This deal will commence from \n5/5/2017 until further notice. \n\n";
        termcondition += "2. This deal is only applicable to the following:-\n\n";
        termcondition += "(a) new subscribers to SAMPLE TELCO prepaid plan; \n(b) existing subscribers activating SAMPLE TELCO prepaid plan via MNP; or\n(c) new SIM pack.\n\n";
        termcondition += "Upon successful activation of the sim pack starting from 26/04/2017 Subscribers will be eligible to purchase Season Pass FAT Welcome Deals "
        + "as long as it is still within TEN (10) calendar days upon prepaid plan activation.\n\n";
        termcondition += "3. Effective 1/9/2018 subscribers are entitled to purchase NEW Season Pass FAT Welcome Deals "
        + "(Packages: 10GB+10GB for RM50.00 and/or 10GB+333Minutes for RM50.00 and/or 5GB+100minutes for RM30.00 and/or 333minutes for RM30.00) "
        + "within TEN (10) calendar days from date of prepaid plan activation. Any request(s) after TEN (10) days of prepaid plan activation will not be entertained. Packages are subjected to changes. \n\n";

        TextView txt_term_condition = (TextView)findViewById(R.id.txt_term_condition);
        txt_term_condition.setText(termcondition);
    }

    //Sends the edit request back to the calling package
    public void updateButton(String process, String category, String val){

        // TOPUP_PAYMENT accepts email, msisdn and amount; SRP_PAYMENT accepts email and msisdn;
        // NEWREG_PAYMENT accepts email, msisdn, esim, black and prepaid. Any other pair falls
        // through every check and nothing happens. Both process and category must be non-null,
        // since equals is called on them.
        if(process.equals("TOPUP_PAYMENT") || process == "TOPUP_PAYMENT"){
            if(category == "email" || category.equals("email")){
              topupEditEmail(val);
            }

            if(category == "msisdn" || category.equals("msisdn")){
                topupEditMsisdn(val);
            }

            if(category == "amount" || category.equals("amount")){
                topupEditAmount(val);
            }
        }

        if(process.equals("SRP_PAYMENT") || process == "SRP_PAYMENT"){
            if(category == "email" || category.equals("email")){
                srpEditEmail(val);
            }

            if(category == "msisdn" || category.equals("msisdn")){
                srpEditMsisdn(val);
            }
        }

        if(process.equals("NEWREG_PAYMENT") || process == "NEWREG_PAYMENT"){
            if(category == "email" || category.equals("email")){
                simEditEmail(val);
            }

            if(category == "msisdn" || category.equals("msisdn")){
                simEditMsisdn(val);
            }

            if(category == "esim" || category.equals("esim")){
                esimEdit(val);
            }

            if(category == "black" || category.equals("black")){
                simBundleBlackEditMsisdn(val);
            }

            if(category == "prepaid" || category.equals("prepaid")){
                simBundlePrepaidEditMsisdn(val);
            }
        }

    }

    /**
     * Reads the return package, the stored callback JSON and the order JSON before clearing the
     * order session, so the values handed back are those held before the clear. The callback is
     * copied into a new JSONObject with on_show_load_plugin set to the top-up email marker, and
     * both strings travel as extras on the package's launch intent. After startActivity and
     * finish, System.exit(0) ends this process. Without a launch intent, a toast appears and the
     * session is left untouched.
     */
    public void topupEditEmail(String email){
        String return_package = UserPreference.getStringShared("RETURN_PACKAGE");
        String return_callback = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        PackageManager pm = getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(return_package.toString());
        if (i != null) {

            // The clear happens before the callback is parsed, as in every edit method here, so a
            // callback that fails to parse still leaves the session cleared with no navigation.
            UserPreference.removeAllOrderSession();

            try {
                JSONObject jo = new JSONObject(return_callback);
                jo.put("on_show_load_plugin", "XOX_EDIT_TOPUP_EMAIL");

                i.putExtra("RETURN_CALLBACK",jo.toString());
                i.putExtra("tempOrderJson",tempOrderJson);
                startActivity(i);
                finish();
                System.exit(0);

            } catch (JSONException e) {
                // Parse failures are only printed; the user stays on this screen.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same sequence as topupEditEmail with the top-up msisdn marker; passing return_package
     * directly matches the toString call elsewhere, since toString on a String returns the same
     * value.
     */
    public void topupEditMsisdn(String msisdn){
        String return_package = UserPreference.getStringShared("RETURN_PACKAGE");
        String return_callback = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        PackageManager pm = getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(return_package);
        if (i != null) {

            try {

                UserPreference.removeAllOrderSession();

                JSONObject jo = new JSONObject(return_callback);
                jo.put("on_show_load_plugin", "XOX_EDIT_TOPUP_MSISDN");

                i.putExtra("RETURN_CALLBACK",jo.toString());
                i.putExtra("tempOrderJson",tempOrderJson);
                startActivity(i);
                finish();
                System.exit(0);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Same sequence with the top-up amount marker; it is reached from the package detail row when
     * PROCESS is TOPUP_PAYMENT.
     */
    public void topupEditAmount(String topup){

        String return_package = UserPreference.getStringShared("RETURN_PACKAGE");
        String return_callback = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        PackageManager pm = getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(return_package.toString());
        if (i != null) {

            try {


                UserPreference.removeAllOrderSession();

                JSONObject jo = new JSONObject(return_callback);
                jo.put("on_show_load_plugin", "XOX_EDIT_TOPUP_AMOUNT");

                i.putExtra("RETURN_CALLBACK",jo.toString());
                i.putExtra("tempOrderJson",tempOrderJson);
                startActivity(i);
                finish();
                System.exit(0);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Same sequence as topupEditEmail, with the SRP email marker; reached for category "email"
     * under SRP_PAYMENT.
     */
    public void srpEditEmail(String email){
        String return_package = UserPreference.getStringShared("RETURN_PACKAGE");
        String return_callback = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        PackageManager pm = getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(return_package.toString());
        if (i != null) {

            try {
                UserPreference.removeAllOrderSession();

                JSONObject jo = new JSONObject(return_callback);
                jo.put("on_show_load_plugin", "XOX_EDIT_SRP_EMAIL");

                i.putExtra("RETURN_CALLBACK",jo.toString());
                i.putExtra("tempOrderJson",tempOrderJson);
                startActivity(i);
                finish();
                System.exit(0);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same sequence with the SRP msisdn marker; reached for category "msisdn" under SRP_PAYMENT.
     */
    public void srpEditMsisdn(String msisdn){
        String return_package = UserPreference.getStringShared("RETURN_PACKAGE");
        String return_callback = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        PackageManager pm = getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(return_package);
        if (i != null) {

            try {
                UserPreference.removeAllOrderSession();
                JSONObject jo = new JSONObject(return_callback);
                jo.put("on_show_load_plugin", "XOX_EDIT_SRP_MSISDN");

                i.putExtra("RETURN_CALLBACK",jo.toString());
                i.putExtra("tempOrderJson",tempOrderJson);
                startActivity(i);
                finish();
                System.exit(0);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same sequence with the new-registration email marker; reached for category "email" under
     * NEWREG_PAYMENT.
     */
    public void simEditEmail(String email){
        String return_package = UserPreference.getStringShared("RETURN_PACKAGE");
        String return_callback = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        PackageManager pm = getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(return_package.toString());
        if (i != null) {

            try {
                UserPreference.removeAllOrderSession();
                JSONObject jo = new JSONObject(return_callback);
                jo.put("on_show_load_plugin", "XOX_EDIT_EMAIL");

                i.putExtra("RETURN_CALLBACK",jo.toString());
                i.putExtra("tempOrderJson",tempOrderJson);
                startActivity(i);
                finish();
                System.exit(0);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same sequence with the new-registration msisdn marker; reached for category "msisdn" under
     * NEWREG_PAYMENT.
     */
    public void simEditMsisdn(String msisdn){
        String return_package = UserPreference.getStringShared("RETURN_PACKAGE");
        String return_callback = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        PackageManager pm = getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(return_package);
        if (i != null) {

            try {

                UserPreference.removeAllOrderSession();

                JSONObject jo = new JSONObject(return_callback);
                jo.put("on_show_load_plugin", "XOX_EDIT_MSISDN");

                i.putExtra("RETURN_CALLBACK",jo.toString());
                i.putExtra("tempOrderJson",tempOrderJson);
                startActivity(i);
                finish();
                System.exit(0);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same sequence with the eSIM marker; reached for category "esim" under NEWREG_PAYMENT.
     */
    public void esimEdit(String msisdn){
        String return_package = UserPreference.getStringShared("RETURN_PACKAGE");
        String return_callback = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        PackageManager pm = getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(return_package);
        if (i != null) {

            try {

                UserPreference.removeAllOrderSession();

                JSONObject jo = new JSONObject(return_callback);
                jo.put("on_show_load_plugin", "XOX_EDIT_ESIM");

                i.putExtra("RETURN_CALLBACK",jo.toString());
                i.putExtra("tempOrderJson",tempOrderJson);
                startActivity(i);
                finish();
                System.exit(0);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same sequence with the black bundle marker; reached when a NEWREG_PAYMENT package detail
     * contains "BLACK".
     */
    public void simBundleBlackEditMsisdn(String msisdn){
        String return_package = UserPreference.getStringShared("RETURN_PACKAGE");
        String return_callback = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        PackageManager pm = getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(return_package);
        if (i != null) {

            try {

                UserPreference.removeAllOrderSession();

                JSONObject jo = new JSONObject(return_callback);
                jo.put("on_show_load_plugin", "XOX_EDIT_BUNDLE_BLACK");

                i.putExtra("RETURN_CALLBACK",jo.toString());
                i.putExtra("tempOrderJson",tempOrderJson);
                startActivity(i);
                finish();
                System.exit(0);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same sequence with the prepaid bundle marker; reached for any other NEWREG_PAYMENT package
     * detail.
     */
    public void simBundlePrepaidEditMsisdn(String msisdn){
        String return_package = UserPreference.getStringShared("RETURN_PACKAGE");
        String return_callback = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        PackageManager pm = getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(return_package);
        if (i != null) {

            try {

                UserPreference.removeAllOrderSession();

                JSONObject jo = new JSONObject(return_callback);
                jo.put("on_show_load_plugin", "XOX_EDIT_BUNDLE_PREPAID");

                i.putExtra("RETURN_CALLBACK",jo.toString());
                i.putExtra("tempOrderJson",tempOrderJson);
                startActivity(i);
                finish();
                System.exit(0);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels the countdown first so it cannot fire a second cancel after this screen has
        // already sent one; timeout is set in onResume, so this relies on the screen having
        // resumed.
        timeout.cancel();
        toBackActivityValidate("0",false);
        // Runs after the validation screen has been started and this one finished, so the default
        // back handling only finishes an activity already finishing.
        super.onBackPressed();
    }
}
