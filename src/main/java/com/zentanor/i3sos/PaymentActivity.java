/*
 * Shows an order's items and totals on a payment screen and sends the customer to a payment
 * screen, to a validation screen on cancel or timeout, or back to another app to edit order
 * details. Each onResume reads the shared Event's order metadata and several preference values,
 * rebuilds the item list, shows or hides buttons from preference flags, starts a new 122-second
 * CountdownToValidate and starts a once-a-second poll that closes the screen when the order is
 * paid or dispensed. The click handlers set flags that the timer's onTick reads; once any flag is
 * set the timer cancels itself, so a chosen payment route is never followed by a timeout
 * cancellation. The e-receipt, promo and promo-phone overlays are each created on first use and
 * reused. Two background OkHttp calls check and record promo sign-up.
 */
package com.zentanor.i3sos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.data.Customer;
import com.lorrirex.vending.data.OrderMetaData;
import com.lorrirex.vending.data.Payment;
import com.lorrirex.vending.log.LogToI3d;
import com.lorrirex.vending.log.PingU;
import com.zentanor.i3sos.paydebitcredit.GKashDbCrActivity;
import com.zentanor.i3sos.payewallet.GKashEWalletActivity;
import com.zentanor.i3sos.paypantry.PantryScanActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends Activity {
    /**
     * Shared event holder, fetched from App on every onResume; every later method reads order,
     * payment and status through it, so none of them may run before the first onResume.
     */
    private Event ev;
    private final String LOG_TAG = "LIST_ORDER";
    /**
     * This field has the same name as its type, so Java resolves each
     * UserPreference.getStringShared(...) call below to this instance, which onResume initialises
     * with init(this) before any read.
     */
    public UserPreference UserPreference = new UserPreference();

    /**
     * Replaced on every onResume by setupCountDown; the payment handlers read its balance, so they
     * depend on that call having run.
     */
    private CountdownToValidate backToValidateTimer;
    private Button btnEReceipt;
    private Button btnPromo;

    ReceiptPhoneRequest receiptPhoneRequest;
    PromoPhoneRequest promoPhoneRequest;
    PromoRequest promoRequest;
    TermsAndCondition view_termcondition;

    /**
     * These flags are set by the click handlers and polled by CountdownToValidate.onTick, which
     * cancels the timer as soon as any of them is true; onResume clears them all so a screen that
     * comes back counts down again.
     */
    boolean buttonDebitCreditClicked=false;
    boolean buttonEwalletClicked = false;
    boolean buttonQrPantryClicked = false;
    boolean buttonDevPayClicked = false;
    boolean buttonCanceClicked = false;
    boolean buttonPromoClicked = false;
    /**
     * Guard for the card button, held per instance: the first accepted tap sets it, and any later
     * tap that reaches the same instance takes the delayed retry branch.
     */
    private boolean DELAY_DEBITCREDIT = false;
    private String response;
    /**
     * Set in onPause and cleared in onResume; checkForStatus stops posting itself again while it
     * is true.
     */
    private boolean isPaused = false;
    /**
     * True while the promo button is shown; onResume uses it to run the duplicate check and open
     * the promo overlay.
     */
    private boolean promoRequestShown=false;
    private boolean promoOrderDuplicate=false;
    /**
     * Only the layout and window flags are set here; all order-dependent setup is in onResume so
     * that it runs again each time the screen returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.payment_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new BlockStatusBar(this, false);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Fills the whole screen from current state on every resume: totals, item rows, button
     * visibility, a new countdown and the status poll.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.isPaused = false;

        App app = (App)this.getApplication();
        ev = app.getEvent();
        // The order totals are strings, and an empty string means absent; in that case the
        // matching TextView keeps the text the layout gave it.
        OrderMetaData orderMetaData = ev.orderMetaData.get();

        buttonDebitCreditClicked = false;
        buttonEwalletClicked = false;
        buttonQrPantryClicked = false;
        buttonPromoClicked = false;
        buttonDevPayClicked = false;
        buttonCanceClicked = false;

        UserPreference.init(this);
        String ORDER_KEYCODE = UserPreference .getStringShared("ORDER_KEYCODE");
        String total_price = orderMetaData.order.total_price;
        String total_discount = orderMetaData.order.total_discount;
        String grand_total = orderMetaData.order.grand_total;
        String total_tax = orderMetaData.order.total_tax;
        String rounding = orderMetaData.order.rounding;
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");
        String PROCESS = UserPreference.getStringShared("PROCESS");

        // Rounds to two decimals, e.g. "12.5" becomes "12.50" and "7" becomes "7.00"; a value that
        // is not a number throws NumberFormatException here, which ends onResume at this line.
        if (grand_total.length() > 0)
            grand_total = String.format("%.2f",Double.parseDouble(grand_total));

        if (total_price.length() > 0)
            total_price = String.format("%.2f",Double.parseDouble(total_price));

        if (total_discount.length() > 0)
            total_discount = String.format("%.2f",Double.parseDouble(total_discount));

        if (total_tax.length() > 0)
            total_tax = String.format("%.2f",Double.parseDouble(total_tax));

        // The rows come from the JSON text saved under ORDER_TEMP_ORDER_JSON, not from
        // orderMetaData, so list and totals are read from two sources.
        initViewOrderList(tempOrderJson);

        TextView txtSubtotal = findViewById(R.id.txt_subtotal);
        TextView txtVoucher = findViewById(R.id.txt_voucher);
        TextView txtTax = findViewById(R.id.txt_tax);
        TextView txtRounding = findViewById(R.id.txt_rounding);
        TextView txtTotal = findViewById(R.id.txt_total);
        btnPromo = findViewById(R.id.btn_join_promo);
        // Only the grand total gets the RM prefix; the other totals are shown as bare numbers.
        if(grand_total.length() > 0) {
            txtTotal.setText("RM " + grand_total);
        }

        if(rounding.length() > 0) {
            txtRounding.setText(rounding);
        }

        if(total_tax.length() > 0) {
            txtTax.setText(total_tax);
        }

        if(total_price.length() > 0) {
            txtSubtotal.setText(total_price);
        }

        if(total_discount.length() > 0) {
            txtVoucher.setText(total_discount);
        }

        // This code only ever shows the tax row, never hides it, and does so only for the
        // FOOD_AND_BEVERAGE process.
        LinearLayout view_tax_fnb = findViewById(R.id.view_tax_fnb);
        if(PROCESS == "FOOD_AND_BEVERAGE" || PROCESS.equals("FOOD_AND_BEVERAGE")) {
            view_tax_fnb.setVisibility(View.VISIBLE);
        }

        // isPROMO must run before the promoRequestShown check below, since it is the call that
        // sets that flag; the timer must exist before any payment tap, because every handler reads
        // its balance.
        setupCountDown();
        isPAY_PANTRY_QR();
        isPROMO();
        isPAY_CREDITDEBIT_CARD();
        isPAY_EWALLET_QR();
        isDEV_PAY();
        PingU.send(ORDER_KEYCODE, "PAYMENT_LIST_ORDER");
        // Starts the paid/dispensed poll, which keeps running until the screen finishes or onPause
        // sets isPaused.
        checkForStatus();
        if (this.promoRequestShown == true){
            // An order that already joined (e.g. before a pay screen was left) gets its button
            // locked again and the offer closed when the answer comes.
            isPROMODUPLICATE();
            showPromoRequest();
        }

    }

    // Polls every second and closes the screen once the order is paid or dispensed
    public void checkForStatus(){
        // onPause ends the chain at its next run by setting isPaused; onResume calls this method
        // again to start a new chain.
        if (this.isPaused)
            return;

        // Once either flag is set, finish() closes the screen and no further callback is posted,
        // which ends the loop.
        if (this.ev.orderMetaData.get().isPaid  || this.ev.orderMetaData.get().isDispensed){
            this.finish();
        }else {
            // Handler() binds to the looper of the calling thread, here the main thread, and the
            // lambda calls this method again, so there is one check per second.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                checkForStatus();
            },1000);
        }
    }

    /**
     * Marks the order cancelled before leaving, then hands off to the validation screen with
     * isComplete "0" and payment_status false; buttonCanceClicked stops the countdown at its next
     * tick.
     */
    public void onClickCancelPayment(View v)
    {
        buttonCanceClicked = true;
        ev.orderMetaData.get().setPaymentCancelled(true);
        onFinishCountDownToValidate("0", false);
    }

    /**
     * Opens the card payment screen only when a network is up, the order is neither cancelled nor
     * paid, and at least 3 seconds remain (balance > 2). With 2 seconds or less left the tap is
     * ignored without any message, and the timeout then cancels the order.
     */
    public void onClickDebitCredit(View v)
    {
        if(isNetworkAvailable()) {
            if(!DELAY_DEBITCREDIT) {
                if(ev.orderMetaData.get().isNotCancelledYet() && ev.orderMetaData.get().isNotPaidYet() && backToValidateTimer.getBalance() > 2) {
                    buttonDebitCreditClicked = true;
                    Intent intent = new Intent(this, GKashDbCrActivity.class);
                    startActivity(intent);
                    finish();
                    // Set after finish(), so it only affects further taps that reach this same
                    // instance before it is destroyed.
                    DELAY_DEBITCREDIT = true;
                }
            }else{
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    // After 3 seconds every condition is checked again, since the order may have
                    // been paid, cancelled or timed out in the meantime.
                    if(!isFinishing() && ev.orderMetaData.get().isNotCancelledYet() && ev.orderMetaData.get().isNotPaidYet() && backToValidateTimer.getBalance() > 2) {
                        buttonDebitCreditClicked = true;
                        Intent intent = new Intent(this, GKashDbCrActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 3000);
                // The toast shows right away. The launch itself waits for the delayed check, and a
                // screen that is finishing (the first tap already opened the card screen) opens none.
                Toast.makeText(getApplicationContext(), "Retrying Debit/Credit Card Payment..", Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(this, getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the same gate as the card button (network, not cancelled, not paid, more than 2 seconds
     * left); on success the e-wallet screen replaces this one and the flag stops the countdown.
     */
    public void onClickEWallet(View v)
    {
        if(isNetworkAvailable()) {
            if (ev.orderMetaData.get().isNotCancelledYet() && ev.orderMetaData.get().isNotPaidYet() && backToValidateTimer.getBalance() > 2) {
                buttonEwalletClicked = true;
                Intent intent = new Intent(this, GKashEWalletActivity.class);
                startActivity(intent);
                finish();
            }
        }else{
            Toast.makeText(this, getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the tapped button so that setReceiptDone can later change its icon.
     */
    public void onClickEReceipt(View v)
    {
        btnEReceipt = (Button) v;
        showEReceipt();
    }

    /**
     * Creates the receipt phone overlay once and then reuses it, closing the promo overlay first;
     * the promo phone overlay is left as it is here.
     */
    public void showEReceipt()
    {
        if(this.receiptPhoneRequest == null)
        {
            this.receiptPhoneRequest = new ReceiptPhoneRequest(this, this, (RelativeLayout) this.findViewById(R.id.rlPaymentActivity));
        }
        if(promoRequest != null)
            this.promoRequest.dismiss();
        this.receiptPhoneRequest.show();
    }

    /**
     * Creates the promo phone overlay once and then reuses it, closing the promo overlay so the
     * two are not shown together.
     */
    public void showPromoPhoneNoForm()
    {
        if(this.promoPhoneRequest == null)
        {
            this.promoPhoneRequest = new PromoPhoneRequest(this, this, (RelativeLayout) this.findViewById(R.id.rlPaymentActivity));
        }
        if(promoRequest != null)
            this.promoRequest.dismiss();
        this.promoPhoneRequest.show();

    }

    public void onClickPromo(View v)
    {
        showPromoRequest();
    }

    /**
     * Creates the promo overlay on first use and closes both phone overlays before showing it, so
     * after this call it is the only visible one of the three.
     */
    public void showPromoRequest()
    {
        if(this.promoRequest == null)
        {
            this.promoRequest = new PromoRequest(this, this, (RelativeLayout) this.findViewById(R.id.rlPaymentActivity));
        }

        if(receiptPhoneRequest != null)
            this.receiptPhoneRequest.dismiss();
        if(promoPhoneRequest != null)
            this.promoPhoneRequest.dismiss();
        this.promoRequest.show();

    }

    /**
     * Uses the same gate as the other payment buttons; on success the pantry scan screen replaces
     * this one and its flag stops the countdown.
     */
    public void onClickPantryPay(View v)
    {
        if(isNetworkAvailable()) {
            if(ev.orderMetaData.get().isNotCancelledYet() && ev.orderMetaData.get().isNotPaidYet() && backToValidateTimer.getBalance() > 2) {
                buttonQrPantryClicked = true;
                Intent intent = new Intent(this, PantryScanActivity.class);
                startActivity(intent);
                finish();
            }
        }else{
            Toast.makeText(this, getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Test-only payment. The dialog's positive button is labelled Cancel and only closes the
     * dialog; the negative button, labelled Yes, writes a paid Payment back to the shared event
     * with the order id and method DEV-PAY. This screen does not finish here; it stays until
     * checkForStatus or the timer closes it.
     */
    public void onClickDevPay(View v)
    {
        if(ev.orderMetaData.get().isNotCancelledYet() && ev.orderMetaData.get().isNotPaidYet() && backToValidateTimer.getBalance() > 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Pay using DEV PAY for testing?");

            builder.setPositiveButton("Cancel",
                    (dialog, which) -> {
                        dialog.dismiss();
                    });
            builder.setNegativeButton("Yes",
                    (dialog, which) -> {
                        buttonDevPayClicked = true;
                        Event event = ((App)this.getApplication()).getEvent();
                        Payment payment = event.payment.get();
                        payment.isPaid = true;
                        payment.poRemId = event.orderMetaData.get().order_id;
                        payment.method = "DEV-PAY";
                        event.payment.set(payment);
                        dialog.dismiss();

                    });
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    /**
     * Cancelling the timer stops both onTick and onFinish, so a paused screen cannot time the
     * order out; onResume then builds a new 122-second timer.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.isPaused = true;
        if(backToValidateTimer != null && backToValidateTimer.isRunning())
            backToValidateTimer.cancel();

    }

    /**
     * Shows the pantry QR button only when the preference is exactly "TRUE"; any other value,
     * including an empty one, hides it.
     */
    public void isPAY_PANTRY_QR()
    {
        Button btn_scan_qrcode_pantry = (Button)findViewById(R.id.btn_scan_qrcode_pantry);

        if(UserPreference.getStringShared("PAY_PANTRY_QR").equals("TRUE")) {
            btn_scan_qrcode_pantry.setVisibility(View.VISIBLE);
        }else{
            btn_scan_qrcode_pantry.setVisibility(View.GONE);
        }
    }

    /**
     * The PROMO preference takes priority; without it, the button shows only while the device
     * clock lies inside a fixed date window.
     */
    public void isPROMO()
    {
        Button btn_join_promo = (Button)findViewById(R.id.btn_join_promo);
        if(UserPreference.getStringShared("PROMO").equals("TRUE")) {
            Log.e("LIST_ORDER", "DALAM isPROMO TRUE");
            btn_join_promo.setVisibility(View.VISIBLE);
            this.promoRequestShown= true;
        }else{

            (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());
            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date2 = null;
            Date date3 = null;
            try {
                // Both bounds parse to the first instant of their day, so the window closes as the
                // end day begins: any time later on that day compares greater than date3 and hides
                // the button.
                date2 = formatter.parse("2022-12-22");
                date3 = formatter.parse("2023-01-01");
                System.out.println("Date 1: " + formatter.format(date2));
                System.out.println("Date 2: " + formatter.format(date3));
                if ((date.compareTo(date2) >= 0) && (date.compareTo(date3) <= 0))
                {

                    this.promoRequestShown= true;
                    btn_join_promo.setVisibility(View.VISIBLE);
                }
                else
                {
                    this.promoRequestShown= false;
                    btn_join_promo.setVisibility(View.GONE);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }



        }
    }
    /**
     * Asks the server whether this order id has already joined the promo. The call runs on
     * OkHttp's background thread and its answer is applied later on the UI thread, so onResume
     * returns before it arrives.
     */
    public void isPROMODUPLICATE()
    {
        OrderMetaData orderMetaData = ev.orderMetaData.get();
        HttpUrl.Builder urlBuilder = HttpUrl.parse("https://api.vendor.example/content/0184/api/i3sos_promo_check.php").newBuilder();
        urlBuilder.addQueryParameter("order_id", orderMetaData.order_id);
        String postBody = "";
        String url = urlBuilder.build().toString();
        String json = postBody;
        // The JSON body is empty; the order id travels only as a query parameter.
        RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // A new client is built for each call, with connect, read and write timeouts of 300
        // seconds each.
        final OkHttpClient httpClient = new OkHttpClient().newBuilder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();


        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure only a log line is written, and the button keeps whatever state it
                // had.
                Log.e(LOG_TAG, e.getStackTrace().toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i(LOG_TAG, "POST "+ "\n" + response.body().toString());
                // string() consumes the body, so it is read once into resp and the UI lambda uses
                // that copy.
                String resp = response.body().string();
                Log.i(LOG_TAG, "POST "+ "\n" + resp);
                String trueString = "1";
                // Any other body, including an empty one, counts as not a duplicate and clears the
                // button icon. The views are changed on the main thread.
                runOnUiThread(() -> {
                // A duplicate (the body "1", in any letter case) closes the promo overlay, locks
                // the button and shows the check icon.
                if(resp.equalsIgnoreCase(trueString))
                {
                    Log.i(LOG_TAG, "DALAM ");
                    promoOrderDuplicate= true;
                    promoRequestShown = false;
                    if(promoRequest != null)
                        promoRequest.dismiss();
                    btnPromo.setClickable(false);
                    btnPromo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_check_solid, 0, 0, 0);
                }
                else{
                    Log.i(LOG_TAG, "ELSE ");
                    promoOrderDuplicate = false;
                    btnPromo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                });
            }
        });




    }

    /**
     * Shows the e-wallet button only when the preference is exactly "TRUE".
     */
    public void isPAY_EWALLET_QR()
    {
        Button btn_ewallet = (Button)findViewById(R.id.btn_ewallet);

        if(UserPreference.getStringShared("PAY_EWALLET_QR").equals("TRUE")) {
            btn_ewallet.setVisibility(View.VISIBLE);
        }else{
            btn_ewallet.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the card button only when the preference is exactly "TRUE"; an empty or other value
     * hides it.
     */
    public void isPAY_CREDITDEBIT_CARD()
    {
        Button btn_paywave = (Button)findViewById(R.id.btn_paywave);
        String PAY_CREDITDEBIT_CARD = UserPreference.getStringShared("PAY_CREDITDEBIT_CARD");
        if(PAY_CREDITDEBIT_CARD.equals("TRUE")) {
            btn_paywave.setVisibility(View.VISIBLE);
        }else{
            btn_paywave.setVisibility(View.GONE);
        }
    }

    /**
     * The test payment button appears only for key codes ending in TEST; an empty key code hides
     * it.
     */
    public void isDEV_PAY()
    {

        Button btn_devpay = (Button)findViewById(R.id.btn_dev_pay);
        if(UserPreference.getStringShared("ORDER_KEYCODE").endsWith("TEST")) {
            btn_devpay.setVisibility(View.VISIBLE);
        }else{
            btn_devpay.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one row per array element with name, quantity and price, plus optional detail
     * fields. Any exception, such as text that is not a JSON array or a missing product key, is
     * logged and ends the loop while keeping the rows already added; e.g. if the third element
     * lacks product_qty, two rows show.
     */
    public void initViewOrderList(String tempOrderJson){
        LinearLayout orderfooter = (LinearLayout) findViewById(R.id.layout_order_list);
        // Cleared first so that repeated onResume calls do not stack duplicate rows.
        orderfooter.removeAllViews();

        try {
            JSONArray orderJsonArray = new JSONArray(tempOrderJson);

            if(orderJsonArray.length() > 0){
                for (int i = 0; i < orderJsonArray.length(); i++) {
                    LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.row_order_list,
                            null);
                    TextView txt_product = (TextView) ll.findViewById(R.id.txt_product);
                    TextView txt_quantity = (TextView) ll.findViewById(R.id.txt_quantity);
                    TextView txt_price = (TextView) ll.findViewById(R.id.txt_price);
                    LinearLayout row_package_detail = (LinearLayout) ll.findViewById(R.id.row_package_detail);
                    LinearLayout row_email = (LinearLayout) ll.findViewById(R.id.row_email);
                    LinearLayout row_msisdn = (LinearLayout) ll.findViewById(R.id.row_msisdn);
                    LinearLayout row_esim_device = (LinearLayout) ll.findViewById(R.id.row_esim_device);
                    LinearLayout row_mykad = (LinearLayout) ll.findViewById(R.id.row_mykad);

                    ImageView btn_package_detail = (ImageView) ll.findViewById(R.id.btn_package_detail);
                    TextView txt_package_detail = (TextView) ll.findViewById(R.id.txt_package_detail);
                    ImageView btn_email = (ImageView) ll.findViewById(R.id.btn_email);
                    TextView txt_email = (TextView) ll.findViewById(R.id.txt_email);
                    ImageView btn_msisdn = (ImageView) ll.findViewById(R.id.btn_msisdn);
                    TextView txt_msisdn = (TextView) ll.findViewById(R.id.txt_msisdn);
                    ImageView btn_esim_device = (ImageView) ll.findViewById(R.id.btn_esim_device);
                    TextView txt_esim_device = (TextView) ll.findViewById(R.id.txt_esim_device);
                    ImageView btn_mykad = (ImageView) ll.findViewById(R.id.btn_mykad);
                    TextView txt_mykad = (TextView) ll.findViewById(R.id.txt_mykad);

                    String product_fullname = orderJsonArray.getJSONObject(i).getString("product_fullname");
                    String product_qty = orderJsonArray.getJSONObject(i).getString("product_qty");
                    String product_price = orderJsonArray.getJSONObject(i).getString("total_price");

                    txt_product.setText(product_fullname);


                    String termsPrice = "";

                    // Prices get the RM prefix and two decimals, e.g. "4.5" gives "RM 4.50"; a
                    // missing or empty price leaves the column blank.
                    if (product_price != null && !product_price.isEmpty())
                        termsPrice = "RM " + String.format("%.2f",Double.parseDouble(product_price));

                    txt_quantity.setText(product_qty);
                    txt_price.setText(termsPrice);

                    // Every optional field follows the same pattern: when present and non-empty,
                    // its text and a click listener are set while its row becomes GONE and its
                    // button INVISIBLE, so the listener can be reached only if something shows the
                    // row again.
                    if(orderJsonArray.getJSONObject(i).has("email")) {
                        String email = orderJsonArray.getJSONObject(i).getString("email");
                        if(email.length() > 0) {
                            row_email.setVisibility(View.GONE);
                            txt_email.setText(email);
                            btn_email.setVisibility(View.INVISIBLE);

                            btn_email.setOnClickListener(new View.OnClickListener() {


                                public void onClick(View v) {
                                    Log.d(LOG_TAG, "btn_email click...");
                                    // PROCESS is read when the button is tapped, so the route
                                    // follows the preference value at that moment, not the one at
                                    // build time.
                                    String process = UserPreference.getStringShared("PROCESS");
                                    updateButton(process, "email", email);
                                }
                            });
                        }
                    }


                    if(orderJsonArray.getJSONObject(i).has("msisdn")) {
                        String msisdn = orderJsonArray.getJSONObject(i).getString("msisdn");
                        if(msisdn.length() > 0) {
                            row_msisdn.setVisibility(View.GONE);
                            txt_msisdn.setText(msisdn);
                            btn_msisdn.setVisibility(View.INVISIBLE);

                            btn_msisdn.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    Log.d(LOG_TAG, "btn_msisdn click...");
                                    String process = UserPreference.getStringShared("PROCESS");
                                    updateButton(process, "msisdn", msisdn);
                                }
                            });
                        }
                    }

                    if(orderJsonArray.getJSONObject(i).has("esim_device")) {
                        String esim_device = orderJsonArray.getJSONObject(i).getString("esim_device");
                        if(esim_device.length() > 0) {
                            row_esim_device.setVisibility(View.GONE);
                            txt_esim_device.setText(esim_device);
                            btn_esim_device.setVisibility(View.INVISIBLE);

                            btn_esim_device.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    Log.d(LOG_TAG, "esim_device click...");
                                    String process = UserPreference.getStringShared("PROCESS");
                                    // The esim_device field is dispatched under the key "esim",
                                    // which updateButton handles only for NEWREG_PAYMENT.
                                    updateButton(process, "esim", esim_device);
                                }
                            });
                        }
                    }


                    if(orderJsonArray.getJSONObject(i).has("mykad")) {
                        String mykad = orderJsonArray.getJSONObject(i).getString("mykad");
                        // Only values longer than four characters are shown, masked down to their
                        // last four, e.g. "123456789012" becomes "XXXXXX-XX-9012"; shorter values
                        // just hide the row.
                        if(mykad.length() > 4) {
                            row_mykad.setVisibility(View.GONE);
                            txt_mykad.setText("XXXXXX-XX-"+mykad.substring(mykad.length() - 4));
                            btn_mykad.setVisibility(View.INVISIBLE);

                            btn_mykad.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    Log.d(LOG_TAG, "mykad click...");
                                }
                            });
                        }else{
                            row_mykad.setVisibility(View.GONE);
                        }
                    }


                    if(orderJsonArray.getJSONObject(i).has("package_detail")) {
                        String package_detail = orderJsonArray.getJSONObject(i).getString("package_detail");
                        if(package_detail.length() > 0) {
                            row_package_detail.setVisibility(View.GONE);
                            txt_package_detail.setText(package_detail);
                            btn_package_detail.setVisibility(View.INVISIBLE);

                            btn_package_detail.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    Log.d(LOG_TAG, "btn_package_detail click...");
                                    String process = UserPreference.getStringShared("PROCESS");
                                    // The edit key depends on the process: TOPUP_PAYMENT gives
                                    // amount, and NEWREG_PAYMENT gives black when the detail text
                                    // contains BLACK (case-sensitive) and prepaid otherwise; any
                                    // other process leaves an empty key, which updateButton
                                    // ignores.
                                    String field = "";
                                    if(process == "TOPUP_PAYMENT" || process.equals("TOPUP_PAYMENT")) {
                                        field = "amount";
                                    }
                                    else if(process == "NEWREG_PAYMENT" || process.equals("NEWREG_PAYMENT")) {
                                        if(package_detail.contains("BLACK")) {
                                            field = "black";
                                        }else{
                                            field = "prepaid";
                                        }
                                    }
                                    updateButton(process, field, package_detail);
                                }
                            });
                        }
                    }

                    orderfooter.addView(ll);
                }
            }

        }catch(Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        }
    }

    /**
     * True whenever an active network exists; it does not test whether that network reaches any
     * server.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * With phoneNoGiven true, marks the receipt button and stores the number on the order's
     * customer, creating the Customer if absent; with false, it clears the icon and leaves the
     * customer untouched. btnEReceipt is set only by onClickEReceipt, so that path must have run
     * first.
     */
    public void setReceiptDone(boolean phoneNoGiven, String phoneNo)
    {
        OrderMetaData orderMetaData = ev.orderMetaData.get();
        if(phoneNoGiven == true)
        {
            this.btnEReceipt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_check_solid, 0, 0, 0);
            if(orderMetaData.customer == null){
                orderMetaData.customer = new Customer();
            }

            orderMetaData.customer.mobile = phoneNo;
        }else
        {
            this.btnEReceipt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
    /**
     * Only a real number (not null, empty or the text "null") locks the promo button and posts it.
     * phoneNoGiven true with a blank number changes nothing, and false only clears the icon.
     */
    public void setPromoPhoneNoDone(boolean phoneNoGiven, String phoneNo)
    {
        OrderMetaData orderMetaData = ev.orderMetaData.get();
        if(phoneNoGiven == true)
        {
            if (phoneNo!=null && !phoneNo.isEmpty() && !phoneNo.equals("null")) {
                btnPromo.setClickable(false);
                btnPromo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_check_solid, 0, 0, 0);

                // Sends order id, phone number and machine id as query parameters with an empty
                // JSON body. The button was locked before the request, so it stays locked whatever
                // the server answers.
                HttpUrl.Builder urlBuilder = HttpUrl.parse("https://api.vendor.example/content/0184/api/i3sos_promo.php").newBuilder();
                urlBuilder.addQueryParameter("order_id", orderMetaData.order_id);
                urlBuilder.addQueryParameter("phone_no", phoneNo);
                urlBuilder.addQueryParameter("vm_id", String.valueOf(orderMetaData.vm.id));
                String postBody = "";
                String url = urlBuilder.build().toString();
                String json = postBody;
                RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                Log.i(LOG_TAG, request.url().toString());
                Log.i(LOG_TAG, phoneNo);

                final OkHttpClient httpClient = new OkHttpClient().newBuilder()
                        .connectTimeout(300, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .writeTimeout(300, TimeUnit.SECONDS)
                        .build();


                // The response body is only logged; no state changes on success or on failure.
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(LOG_TAG, "POST "+ "https://api.vendor.example/content/0184/api/i3sos_promo.php" + "\n" + e.getMessage());
                        Log.e(LOG_TAG, e.getStackTrace().toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.i(LOG_TAG, "POST "+ "https://api.vendor.example/content/0184/api/i3sos_promo.php" + "\n" + response.body().string());
                    }
                });
            }
        }else
        {
            this.btnPromo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Replaces any earlier timer so only one counts down. The title shows the balance minus 2,
     * e.g. 100 seconds left shows "Your Selection (98)", and drops the number at 2 or less, which
     * matches the handlers' balance > 2 cutoff.
     */
    public void setupCountDown()
    {
        TextView txt_title_order = (TextView)findViewById(R.id.txt_title_order);

        if(this.backToValidateTimer != null) {
            this.backToValidateTimer.cancel();
        }

        this.backToValidateTimer = new CountdownToValidate();
        // Registered before start() because onTick runs this callback without a null check.
        this.backToValidateTimer.onTimerUpdate(() -> {
            if(this.backToValidateTimer.getBalance() > 2) {
                txt_title_order.setText("Your Selection ("+(this.backToValidateTimer.getBalance() - 2)+")");
            }else{
                txt_title_order.setText("Your Selection");
            }
        });
        this.backToValidateTimer.start();
    }

    /**
     * Shared exit to the validation screen for cancel, back and timeout. The payload is written
     * with single quotes and then converted, e.g. order id A1 with false gives {"code":"Cancel
     * Order","orderid":"A1","payment_status":false,...}. The order id comes from the ORDER_ID
     * preference, not from orderMetaData.
     */
    public void onFinishCountDownToValidate(String isComplete, boolean isUpdateCancelStatus)
    {
        ev.gKashPaymentStatus.get().check();
        String JSON_ORDER_ID = UserPreference.getStringShared("ORDER_ID");
        String data = "{'code':'Cancel Order','orderid':'"+JSON_ORDER_ID+"','payment_status':"+isUpdateCancelStatus+",'command':'Auto cancel from activity list order.','response':{}}";
        data = data.replace("'", "\"");
        Intent i = new Intent(this, ActivityValidation.class );
        i.putExtra("i3SOS", "ActivityListOrder");
        i.putExtra("data", data);
        i.putExtra("isComplete", isComplete);
        startActivity(i);

        finish();
    }

    /**
     * The dialog is built once and reused; onCloseTermsAndCondition expects it to exist, so it
     * must follow a call to this method.
     */
    public void onClickTermsAndCondition(View v)
    {
        if(this.view_termcondition == null){
            this.view_termcondition = new TermsAndCondition(this);
        }

        view_termcondition.show();
    }

    public void onCloseTermsAndCondition(View v)
    {
        view_termcondition.dismiss();
    }

    /**
     * Maps process and field key to one of the edit methods. TOPUP_PAYMENT accepts email, msisdn
     * and amount; SRP_PAYMENT accepts email and msisdn; NEWREG_PAYMENT accepts email, msisdn,
     * esim, black and prepaid. Any other combination does nothing.
     */
    public void updateButton(String process, String field, String value)
    {
        if(process.equals("TOPUP_PAYMENT") || process == "TOPUP_PAYMENT") {
            if(field == "email" || field.equals("email")) {
                topupEditEmail(value);
            }

            if(field == "msisdn" || field.equals("msisdn")) {
                topupEditMsisdn(value);
            }

            if(field == "amount" || field.equals("amount")) {
                topupEditAmount(value);
            }
        }
        if(process.equals("SRP_PAYMENT") || process == "SRP_PAYMENT") {
            if(field == "email" || field.equals("email")) {
                srpEditEmail(value);
            }

            if(field == "msisdn" || field.equals("msisdn")) {
                srpEditMsisdn(value);
            }
        }

        if(process.equals("NEWREG_PAYMENT") || process == "NEWREG_PAYMENT") {
            if(field == "email" || field.equals("email")) {
                simEditEmail(value);
            }

            if(field == "msisdn" || field.equals("msisdn")) {
                simEditMsisdn(value);
            }

            if(field == "esim" || field.equals("esim")) {
                esimEdit(value);
            }

            if(field == "black" || field.equals("black")) {
                simBundleBlackEditMsisdn(value);
            }

            if(field == "prepaid" || field.equals("prepaid")) {
                simBundlePrepaidEditMsisdn(value);
            }
        }
    }

    /**
     * Sends the user back to the app whose package is stored in RETURN_PACKAGE, passing the stored
     * callback JSON with an added on_show_load_plugin key, plus the saved order JSON. All three
     * values are read into locals before removeAllOrderSession runs, so that call cannot change
     * what is sent. After launching, the screen finishes and the process exits; if the package has
     * no launch intent, only a toast appears.
     */
    public void topupEditEmail(String value)
    {
        String RETURN_PACKAGE = UserPreference.getStringShared("RETURN_PACKAGE");
        String RETURN_CALLBACK = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        Intent i = this.getPackageManager().getLaunchIntentForPackage(RETURN_PACKAGE);
        if (i != null) {
            // Here the session is cleared before the callback text is parsed; if parsing throws
            // JSONException, the session stays cleared and the screen stays open.
            UserPreference.removeAllOrderSession();
            try {
                final JSONObject callbackObject = new JSONObject(RETURN_CALLBACK);
                callbackObject.put("on_show_load_plugin", "XOX_EDIT_TOPUP_EMAIL");
                i.putExtra("RETURN_CALLBACK", callbackObject.toString());
                i.putExtra("tempOrderJson", tempOrderJson);

                startActivity(i);
                finish();
                System.exit(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else
        {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same hand-off as topupEditEmail with a different on_show_load_plugin value; the clear sits
     * inside the try but still runs before parsing.
     */
    public void topupEditMsisdn(String value)
    {
        String RETURN_PACKAGE = UserPreference.getStringShared("RETURN_PACKAGE");
        String RETURN_CALLBACK = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        Intent i = this.getPackageManager().getLaunchIntentForPackage(RETURN_PACKAGE);
        if (i != null) {
            try {
                UserPreference.removeAllOrderSession();
                final JSONObject callbackObject = new JSONObject(RETURN_CALLBACK);
                callbackObject.put("on_show_load_plugin", "XOX_EDIT_TOPUP_MSISDN");
                i.putExtra("RETURN_CALLBACK", callbackObject.toString());
                i.putExtra("tempOrderJson", tempOrderJson);

                startActivity(i);
                finish();
                System.exit(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else
        {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same hand-off, tagged for the top-up amount edit; it is reached through the package detail
     * row when PROCESS is TOPUP_PAYMENT.
     */
    public void topupEditAmount(String value)
    {
        String RETURN_PACKAGE = UserPreference.getStringShared("RETURN_PACKAGE");
        String RETURN_CALLBACK = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        Intent i = this.getPackageManager().getLaunchIntentForPackage(RETURN_PACKAGE);
        if (i != null) {
            try {
                UserPreference.removeAllOrderSession();
                final JSONObject callbackObject = new JSONObject(RETURN_CALLBACK);
                callbackObject.put("on_show_load_plugin", "XOX_EDIT_TOPUP_AMOUNT");
                i.putExtra("RETURN_CALLBACK", callbackObject.toString());
                i.putExtra("tempOrderJson", tempOrderJson);

                startActivity(i);
                finish();
                System.exit(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else
        {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Same hand-off, reached from the email row when PROCESS is SRP_PAYMENT.
     */
    public void srpEditEmail(String value)
    {
        String RETURN_PACKAGE = UserPreference.getStringShared("RETURN_PACKAGE");
        String RETURN_CALLBACK = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        Intent i = this.getPackageManager().getLaunchIntentForPackage(RETURN_PACKAGE);
        if (i != null) {
            try {
                UserPreference.removeAllOrderSession();
                final JSONObject callbackObject = new JSONObject(RETURN_CALLBACK);
                callbackObject.put("on_show_load_plugin", "XOX_EDIT_SRP_EMAIL");
                i.putExtra("RETURN_CALLBACK", callbackObject.toString());
                i.putExtra("tempOrderJson", tempOrderJson);

                startActivity(i);
                finish();
                System.exit(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else
        {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same hand-off, reached from the msisdn row when PROCESS is SRP_PAYMENT.
     */
    public void srpEditMsisdn(String value)
    {
        String RETURN_PACKAGE = UserPreference.getStringShared("RETURN_PACKAGE");
        String RETURN_CALLBACK = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        Intent i = this.getPackageManager().getLaunchIntentForPackage(RETURN_PACKAGE);
        if (i != null) {
            try {
                UserPreference.removeAllOrderSession();
                final JSONObject callbackObject = new JSONObject(RETURN_CALLBACK);
                callbackObject.put("on_show_load_plugin", "XOX_EDIT_SRP_MSISDN");
                i.putExtra("RETURN_CALLBACK", callbackObject.toString());
                i.putExtra("tempOrderJson", tempOrderJson);

                startActivity(i);
                finish();
                System.exit(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else
        {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same hand-off, reached from the email row when PROCESS is NEWREG_PAYMENT.
     */
    public void simEditEmail(String value)
    {
        String RETURN_PACKAGE = UserPreference.getStringShared("RETURN_PACKAGE");
        String RETURN_CALLBACK = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        Intent i = this.getPackageManager().getLaunchIntentForPackage(RETURN_PACKAGE);
        if (i != null) {
            try
            {
                UserPreference.removeAllOrderSession();
                final JSONObject callbackObject = new JSONObject(RETURN_CALLBACK);
                callbackObject.put("on_show_load_plugin", "XOX_EDIT_EMAIL");
                i.putExtra("RETURN_CALLBACK", callbackObject.toString());
                i.putExtra("tempOrderJson", tempOrderJson);

                startActivity(i);
                finish();
                System.exit(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else
        {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same hand-off, reached from the msisdn row when PROCESS is NEWREG_PAYMENT.
     */
    public void simEditMsisdn(String value)
    {
        String RETURN_PACKAGE = UserPreference.getStringShared("RETURN_PACKAGE");
        String RETURN_CALLBACK = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        Intent i = this.getPackageManager().getLaunchIntentForPackage(RETURN_PACKAGE);
        if (i != null) {
            try {
                UserPreference.removeAllOrderSession();
                final JSONObject callbackObject = new JSONObject(RETURN_CALLBACK);
                callbackObject.put("on_show_load_plugin", "XOX_EDIT_MSISDN");
                i.putExtra("RETURN_CALLBACK", callbackObject.toString());
                i.putExtra("tempOrderJson", tempOrderJson);

                startActivity(i);
                finish();
                System.exit(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else
        {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same hand-off, reached from the esim_device row under NEWREG_PAYMENT through the "esim" key.
     */
    public void esimEdit(String value)
    {
        String RETURN_PACKAGE = UserPreference.getStringShared("RETURN_PACKAGE");
        String RETURN_CALLBACK = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        Intent i = this.getPackageManager().getLaunchIntentForPackage(RETURN_PACKAGE);
        if (i != null) {
            try {
                UserPreference.removeAllOrderSession();
                final JSONObject callbackObject = new JSONObject(RETURN_CALLBACK);
                callbackObject.put("on_show_load_plugin", "XOX_EDIT_ESIM");
                i.putExtra("RETURN_CALLBACK", callbackObject.toString());
                i.putExtra("tempOrderJson", tempOrderJson);

                startActivity(i);
                finish();
                System.exit(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else
        {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same hand-off, reached from a package detail that contains BLACK under NEWREG_PAYMENT.
     */
    public void simBundleBlackEditMsisdn(String value)
    {
        String RETURN_PACKAGE = UserPreference.getStringShared("RETURN_PACKAGE");
        String RETURN_CALLBACK = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        Intent i = this.getPackageManager().getLaunchIntentForPackage(RETURN_PACKAGE);
        if (i != null) {
            try {
                UserPreference.removeAllOrderSession();
                final JSONObject callbackObject = new JSONObject(RETURN_CALLBACK);
                callbackObject.put("on_show_load_plugin", "XOX_EDIT_BUNDLE_BLACK");
                i.putExtra("RETURN_CALLBACK", callbackObject.toString());
                i.putExtra("tempOrderJson", tempOrderJson);

                startActivity(i);
                finish();
                System.exit(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else
        {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same hand-off, reached from any other package detail under NEWREG_PAYMENT.
     */
    public void simBundlePrepaidEditMsisdn(String value)
    {
        String RETURN_PACKAGE = UserPreference.getStringShared("RETURN_PACKAGE");
        String RETURN_CALLBACK = UserPreference.getStringShared("RETURN_CALLBACK");
        String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

        Intent i = this.getPackageManager().getLaunchIntentForPackage(RETURN_PACKAGE);
        if (i != null) {
            try {
                UserPreference.removeAllOrderSession();
                final JSONObject callbackObject = new JSONObject(RETURN_CALLBACK);
                callbackObject.put("on_show_load_plugin", "XOX_EDIT_BUNDLE_PREPAID");
                i.putExtra("RETURN_CALLBACK", callbackObject.toString());
                i.putExtra("tempOrderJson", tempOrderJson);

                startActivity(i);
                finish();
                System.exit(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else
        {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike the cancel button, this path neither marks the order cancelled nor sets
     * buttonCanceClicked; the validation screen is started and then the default back handling
     * runs.
     */
    @Override
    public void onBackPressed() {
        onFinishCountDownToValidate("0", false);
        super.onBackPressed();
    }

    /**
     * A 122-second countdown with one-second ticks; balance starts at 122, so getBalance returns a
     * usable value before the first tick.
     */
    public class CountdownToValidate extends CountDownTimer {
        private Integer balance = 122;
        private Runnable onUpdate;
        private boolean isRunning;

        public CountdownToValidate() {
            // The constructor sets isRunning to true even though counting only begins with
            // start().
            super(122*1000, 1000);
            this.isRunning = true;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, e.g. 121400 ms gives a balance of 121.
            this.balance = (int)(millisUntilFinished / 1000);
            Log.d("LIST_ORDER", "autoBackToValidate() - " + this.balance);
            this.onUpdate.run();
            // Cancelling from inside onTick stops later ticks and skips onFinish, so a screen that
            // has moved on cannot trigger the timeout cancellation.
            if(buttonCanceClicked == true) {
                this.cancel();
            }

            if(buttonEwalletClicked == true) {
                this.cancel();
            }

            if(buttonDebitCreditClicked == true) {
                this.cancel();
            }

            if(buttonQrPantryClicked == true) {
                this.cancel();
            }

            if(buttonDevPayClicked == true) {
                this.cancel();
            }

            if(buttonPromoClicked == true) {
                this.cancel();
            }
        }

        /**
         * Reached only when no click flag stopped the timer in time: it marks the order cancelled,
         * logs the timeout, and goes to the validation screen.
         */
        @Override
        public void onFinish() {
            // isRunning is cleared only here; cancel() leaves it true, so onPause still calls
            // cancel() on a timer already cancelled by a tick.
            this.isRunning = false;
            ev.orderMetaData.get().setPaymentCancelled(true);
            buttonCanceClicked = true;
            LogToI3d.progress(UserPreference.getStringShared("ORDER_ID"), "23", "2", "Payment timeout (order list)");
            onFinishCountDownToValidate("0", false);
        }

        public Integer getBalance() { return this.balance; }

        public void onTimerUpdate(Runnable callable) {
            this.onUpdate = callable;
        }

        public boolean isRunning() {
            return this.isRunning;
        }
    }

    /**
     * A static nested dialog holding fixed terms text; it holds only the Context passed in and
     * reads no activity state.
     */
    private static class TermsAndCondition extends Dialog {

        public TermsAndCondition(final Context context) {
            super(context);
            this.setContentView(R.layout.terms_and_condition);
            this.setTitle(null);
            TextView txt_term_condition = this.findViewById(R.id.txt_term_condition);

            // The terms are a literal string set once in the constructor; changing them means
            // editing this text.
            txt_term_condition.setText("General \n\n" +
                    "1. The Plan and Service is subject to the General Terms & Conditions, " +
                    "this Specific Terms & Conditions, and any other applicable terms and " +
                    "conditions and/or policies, all at www.sampletel.example.\n\n" +
                    "2. Capitalised terms herein have the same meaning as defined in the General " +
                    "Terms & Conditions. \n\n" +
                    "3. SAMPLETEL reserve the rights without liability, to revise and/or amend this Specific Terms & " +
                    "Conditions, modify, suspend, continue, terminate, add to the Plan, " +
                    "and revise our pricing. Where reasonably practicable, " +
                    "SAMPLETEL will give subscribers reasonable advance notice of such " +
                    "changes. Subscribers continued use of the subscription and/or the service " +
                    "following the Effective Date of any such change shall constitute " +
                    "unconditional acceptance by you of such change and subscribers shall be " +
                    "bound by the same. Subscribers accepts to be responsible for regularly " +
                    "viewing information at www.sampletel.example.\n\n\n" +

                    "Welcome Deals \n\n" +
                    "1. SAMPLETEL welcomes subscribers with these Welcome Deals. " +
                    "This deal will commence from \n5/5/2017 until further notice. \n\n" +

                    "2. This deal is only applicable to the following:-\n\n" +

                    "(a) new subscribers to SAMPLETEL prepaid plan; \n" +
                    "(b) existing subscribers activating SAMPLETEL prepaid plan via MNP; or\n" +
                    "(c) new SIM pack.\n\n" +

                    "Upon successful activation of the sim pack starting from 26/04/2017 " +
                    "Subscribers will be eligible to purchase Season Pass FAT Welcome Deals as " +
                    "long as it is still within TEN (10) calendar days upon prepaid plan " +
                    "activation.\n\n" +

                    "3. Effective 1/9/2018 subscribers are entitled to purchase " +
                    "NEW Season Pass FAT Welcome Deals " +
                    "(Packages: 10GB+10GB for RM50.00 and/or 10GB+333Minutes for RM50.00 and/or " +
                    "5GB+100minutes for RM30.00 and/or 333minutes for RM30.00) within TEN (10) " +
                    "calendar days from date of prepaid plan activation. Any request(s) after TEN " +
                    "(10) days of prepaid plan activation will not be entertained. Packages are subjected to changes. \n\n");
        }
    }
}
