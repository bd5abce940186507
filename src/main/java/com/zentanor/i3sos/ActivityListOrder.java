/*
 * Shows the current order as a list with totals, offers the enabled payment methods, and hands off
 * to a payment screen, the validation screen or a return app. On each resume it reads the order
 * session through UserPreference, builds item rows from the stored order JSON, shows or hides each
 * payment button from stored flags, starts a 122-second CountdownToValidate and starts a
 * one-second poll of the shared Event for a paid or dispensed order. The card, e-wallet and pantry
 * clicks need a network, an order that is neither cancelled nor paid, and more than two timer
 * seconds left; each then sets a click flag that makes the next timer tick cancel the countdown.
 * Cancel, back and timeout all end in onFinishCountDownToValidate, which opens ActivityValidation
 * with a cancel-order JSON payload. The edit handlers clear the order session, launch the app
 * stored under RETURN_PACKAGE with an amended callback JSON, and then end the process.
 */
package com.zentanor.i3sos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.lorrirex.vending.data.OrderMetaData;
import com.lorrirex.vending.data.Payment;
import com.lorrirex.vending.log.LogToI3d;
import com.lorrirex.vending.log.PingU;
import com.zentanor.i3sos.debitcredit.ActivityCreditDebitRs232;
import com.zentanor.i3sos.ewallet.ActivityGKashEWallet;
import com.zentanor.i3sos.pantry.ActivityPantryScanQrCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityListOrder extends Activity {
    /**
     * Shared-preference accessor; onResume calls init(this) before its first getStringShared read,
     * and every later read (click handlers, edit handlers, timer finish) relies on that having
     * happened.
     */
    public UserPreference UserPreference = new UserPreference();
    Context context;
    Button btn_cancel;
    Button btn_paywave;
    Button btn_payment;
    Button btn_ewallet;
    Button btn_scan_qrcode_pantry;
    Button btn_dev_pay;
    RelativeLayout view_termcondition;
    private final String LOG_TAG = "LIST_ORDER";
    /**
     * Set in onPause and cleared near the end of onResume; checkForStatus reads it to end its
     * self-rescheduling loop while another screen is in front.
     */
    private boolean isPaused = false;
    /**
     * One flag per way of leaving the screen; onResume resets all five, and
     * CountdownToValidate.onTick cancels the timer as soon as any is true, so the timeout cannot
     * later open validation for an order that has already moved on.
     */
    boolean buttonDebitCreditClicked = false;
    boolean buttonEwalletClicked = false;
    boolean buttonQrPantryClicked = false;
    boolean buttonDevPayClicked = false;
    boolean buttonCanceClicked = false;
    /**
     * Starts false and is only set after a card hand-off; while true, onClickDebitCredit waits
     * 3000 ms and re-checks before starting the card activity. Nothing here resets it, so it stays
     * true for the life of this instance.
     */
    private boolean DELAY_DEBITCREDIT = false;
    /**
     * Countdown for the whole screen; setupCountDown replaces it on each resume, onPause cancels
     * it, and the payment handlers read getBalance() to refuse hand-offs in the last two seconds.
     */
    private CountdownToValidate backToValidateTimer;
    /**
     * Application-wide Event from App.getEvent(), fetched in onResume; the order meta data and
     * payment holders used by the click handlers, the poll and the timer all come from it, so none
     * of them may run before onResume.
     */
    private Event ev;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*Create Layout*/
        setContentView(R.layout.activity_list_order);
        // Keeps the display on while this screen is showing, so the list and the countdown stay
        // visible without user input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The BlockStatusBar instance is not stored; whatever it does happens through its
        // constructor, called with this activity and false.
        BlockStatusBar blockStatusBar = new BlockStatusBar(this,false);

    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        // Everything below is rebuilt on every resume rather than in onCreate, so returning from
        // another activity reloads the session values, rebinds listeners and restarts the timer
        // and the status poll.
        ev = (((App) getApplication()).getEvent());
        OrderMetaData o = ev.orderMetaData.get();
        /* Apply Context */
        context = this;

        /*Reset */
        buttonDebitCreditClicked = false;
        // Clears flags left from an earlier visit; if any stayed true, the new timer would cancel
        // itself on its first tick.
        buttonEwalletClicked = false;
        buttonQrPantryClicked = false;
        buttonDevPayClicked = false;
        buttonCanceClicked = false;

        /*Bind Data*/
        UserPreference.init(this);

        /* Initialize button */
        btn_paywave = (Button) findViewById(R.id.btn_paywave);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_payment = (Button) findViewById(R.id.btn_payment);
        btn_ewallet = (Button) findViewById(R.id.btn_ewallet);
        view_termcondition = (RelativeLayout) findViewById(R.id.view_termcondition);
        btn_scan_qrcode_pantry = (Button) findViewById(R.id.btn_scan_qrcode_pantry);
        btn_dev_pay = (Button) findViewById(R.id.btn_dev_pay);

        TextView txt_payment_method_fnb = (TextView) findViewById(R.id.txt_payment_method_fnb);
        LinearLayout txt_payment_method_xox = (LinearLayout) findViewById(R.id.txt_payment_method_xox);

        /*Get Order Session Data*/

        String orderClientId = UserPreference.getStringShared("ORDER_CLIENT_ID");
        // All order values are read from stored session strings, after UserPreference.init above;
        // the code calls length() and equals on them, so it relies on getStringShared returning
        // non-null strings for these keys.
        String orderId = UserPreference.getStringShared("ORDER_ID");
        String orderKeyCode = UserPreference.getStringShared("ORDER_KEYCODE");
        String orderCurrency = UserPreference.getStringShared("ORDER_CURRENCY");
        String orderIntegrationCode = UserPreference.getStringShared("ORDER_INTEGRATION_CODE");
        String orderClientCode = UserPreference.getStringShared("ORDER_CLIENT_CODE");
        String orderSubTotal = UserPreference.getStringShared("ORDER_SUB_TOTAL");
        String orderGrandTotal = UserPreference.getStringShared("ORDER_GRAND_TOTAL");
        String orderTotalTax = UserPreference.getStringShared("ORDER_TOTAL_TAX");
        String orderRound = UserPreference.getStringShared("ORDER_ROUND");
        String orderDomain = UserPreference.getStringShared("ORDER_DOMAIN");
        String orderTempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");
        String ORDER_PROCESS = UserPreference.getStringShared("PROCESS");


        // Totals are reformatted to two decimals, e.g. "12.5" becomes "12.50"; empty strings are
        // kept as is, and a non-numeric stored value throws NumberFormatException out of onResume.
        // The rounding value is never reformatted and is shown as stored.
        if (orderGrandTotal.length() > 0) {
            orderGrandTotal = String.format("%.2f", Double.parseDouble(orderGrandTotal));
        }
        if (orderSubTotal.length() > 0) {
            orderSubTotal = String.format("%.2f", Double.parseDouble(orderSubTotal));
        }
        if (orderTotalTax.length() > 0) {
            orderTotalTax = String.format("%.2f", Double.parseDouble(orderTotalTax));
        }

        // FOOD_AND_BEVERAGE shows the food-and-beverage payment text and hides the other
        // payment-method layout; any other process, including an empty one, does the reverse.
        if("FOOD_AND_BEVERAGE".equals(ORDER_PROCESS)) {
            txt_payment_method_xox.setVisibility(View.GONE);
            txt_payment_method_fnb.setVisibility(View.VISIBLE);;
        } else {
            txt_payment_method_xox.setVisibility(View.VISIBLE);
            txt_payment_method_fnb.setVisibility(View.GONE);;
        }

        /*Call Function if any*/
        initViewOrderList(orderTempOrderJson);

        /*Init View*/
        TextView txt_subtotal = (TextView) findViewById(R.id.txt_subtotal);
        // The item rows were built just above by initViewOrderList; its parse errors are caught
        // there, so onResume always goes on to bind the totals.
        TextView txt_tax = (TextView) findViewById(R.id.txt_tax);
        TextView txt_rounding = (TextView) findViewById(R.id.txt_rounding);
        TextView txt_total = (TextView) findViewById(R.id.txt_total);
        // Looks up the same view id as the btn_payment field, so the listener below is attached to
        // that same button.
        Button btn_payment = (Button) findViewById(R.id.btn_payment);

        /*Bind View Data*/
        if (orderGrandTotal.length() > 0) {
            // Each total is written only when its stored value is non-empty; an empty value leaves
            // whatever text the view already had. Only the grand total gets the "RM " prefix.
            txt_total.setText("RM " + orderGrandTotal);
        }
        if (orderRound.length() > 0) {
            txt_rounding.setText(orderRound);
        }
        if (orderTotalTax.length() > 0) {
            txt_tax.setText(orderTotalTax);
        }
        if (orderSubTotal.length() > 0) {
            txt_subtotal.setText(orderSubTotal);
        }
        /*On set event listener*/
        btn_payment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This button only finishes the screen when a network is up; it starts no payment
                // activity and sets no click flag.
                boolean isNetworkAvailable = isNetworkAvailable();
                if (isNetworkAvailable) {
                    finish();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btn_ewallet.setOnClickListener(v -> onClickEWallet());
        btn_paywave.setOnClickListener(v -> onClickDebitCredit());
        btn_scan_qrcode_pantry.setOnClickListener(v -> onClickPantryPay());

        btn_dev_pay.setOnClickListener(v -> onClickDevPay());
        // Marks the order's payment as cancelled on the Event before leaving, then routes to
        // validation with isComplete "0" and payment_status false; the flag also makes the next
        // tick cancel the countdown.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonCanceClicked = true;
                ev.orderMetaData.get().setPaymentCancelled(true);
                onFinishCountDownToValidate("0", false);
            }
        });


        LinearLayout viewTaxFNB = (LinearLayout) findViewById(R.id.view_tax_fnb);


        // Reads PROCESS again and shows the tax row only for FOOD_AND_BEVERAGE, hiding it for
        // every other process.
        String process = UserPreference.getStringShared("PROCESS");
        if (process == "FOOD_AND_BEVERAGE" || process.equals("FOOD_AND_BEVERAGE")) {
            viewTaxFNB.setVisibility(View.VISIBLE);
        } else {
            viewTaxFNB.setVisibility(View.GONE);
        }
        // Clicks are delivered on the main thread only after onResume returns, so the timer
        // created here exists before any click handler calls getBalance().
        setupCountDown();
        setTermConditionText();
        // Each payment button's visibility comes from its own stored flag; the dev-pay button
        // depends on the order key code instead.
        isPAY_PANTRY_QR();
        isPAY_CREDITDEBIT_CARD();
        isPAY_EWALLET_QR();
        isDEV_PAY();
        // Passes the stored order key code and the screen tag to PingU.send on every resume.
        PingU.send(orderKeyCode, "PAYMENT_LIST_ORDER");
        // Cleared before the first checkForStatus call; otherwise that call would return at once
        // and no poll would start.
        isPaused = false;


        checkForStatus();


    }

    /**
     * Polls once a second: returns without rescheduling while paused, finishes this screen once
     * the Event's order is paid or dispensed, and otherwise posts itself again after 1000 ms. The
     * chain ends only through those two returns, and onResume starts a fresh one.
     */
    public void checkForStatus()
    {

        if (isPaused) return;
        if (ev.orderMetaData.get().isPaid || ev.orderMetaData.get().isDispensed ) {

            finish();
            return;
        }

        // A Handler made without arguments uses the calling thread's looper; the first call comes
        // from onResume on the main thread, so every re-check runs on the UI thread and may call
        // finish directly.
        final Handler handler = new Handler();
        handler.postDelayed(()-> {
            checkForStatus();
        }, 1000);
    }

    /**
     * Card hand-off with two routes chosen by DELAY_DEBITCREDIT: with the flag false it starts
     * ActivityCreditDebitRs232 at once and then sets the flag; with it true it re-checks after
     * 3000 ms and detaches the button's listener in the meantime. Without a network it only shows
     * a toast.
     */
    public void onClickDebitCredit(){
        boolean isNetworkAvailable = isNetworkAvailable();
        if (isNetworkAvailable) {
            if (!DELAY_DEBITCREDIT) {
                // All three must hold: the order is not cancelled, not paid, and the timer shows
                // more than 2 seconds left. Example: balance 3 passes, while balance 2 does
                // nothing and shows no message.
                if ( ev.orderMetaData.get().isNotCancelledYet() &&  ev.orderMetaData.get().isNotPaidYet() && backToValidateTimer.getBalance() > 2) {
                    buttonDebitCreditClicked = true;
                    Intent intent = new Intent(context, ActivityCreditDebitRs232.class);
                    startActivity(intent);
                    finish();

                    // Set after finish(), so it only affects later calls on this same instance.
                    DELAY_DEBITCREDIT = true;
                }
            } else {
                // Delayed retry; the conditions are evaluated when the callback fires, so the
                // hand-off follows the order and timer state three seconds later, not the state at
                // the tap.
                final Handler handler = new Handler();
                handler.postDelayed(()-> {
                    if ( ev.orderMetaData.get().isNotCancelledYet() &&  ev.orderMetaData.get().isNotPaidYet() && backToValidateTimer.getBalance() > 2) {
                        buttonDebitCreditClicked = true;
                        Intent intent = new Intent(context, ActivityCreditDebitRs232.class);
                        startActivity(intent);
                        finish();
                    }
                }, 3000);
                // Removing the listener makes repeated taps during the wait do nothing; onResume
                // attaches a new listener the next time this screen resumes.
                btn_paywave.setOnClickListener(null);
                Toast.makeText(getApplicationContext(), "Retrying Debit/Credit Card Payment..", Toast.LENGTH_LONG).show();


            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same gate as the card path, then starts the e-wallet activity and finishes; when the gate
     * fails nothing happens and no message is shown.
     */
    public void onClickEWallet() {
        boolean isNetworkAvailable = isNetworkAvailable();

        if (isNetworkAvailable) {
            if ( ev.orderMetaData.get().isNotCancelledYet() &&  ev.orderMetaData.get().isNotPaidYet() && backToValidateTimer.getBalance() > 2) {
                buttonEwalletClicked = true;
                Intent intent = new Intent(context, ActivityGKashEWallet.class);
                startActivity(intent);
                finish();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same gate and hand-off pattern as the e-wallet path, for the pantry QR scan activity.
     */
    public void onClickPantryPay() {
        boolean isNetworkAvailable = isNetworkAvailable();
        if (isNetworkAvailable) {
            if ( ev.orderMetaData.get().isNotCancelledYet() &&  ev.orderMetaData.get().isNotPaidYet() && backToValidateTimer.getBalance() > 2) {
                buttonQrPantryClicked = true;
                Intent intent = new Intent(context, ActivityPantryScanQrCode.class);
                startActivity(intent);
                finish();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Test payment with no network check that never leaves the screen itself; when the gate passes
     * it asks for confirmation and then writes a paid Payment to the Event instead of starting an
     * activity.
     */
    public void onClickDevPay() {

        if ( ev.orderMetaData.get().isNotCancelledYet() &&  ev.orderMetaData.get().isNotPaidYet() && backToValidateTimer.getBalance() > 2) {

            // Create an alert dialog to confirm the action
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Pay using DEV PAY for testing?");
            // The positive button is labelled "Cancel" and only dismisses; the negative button,
            // labelled "Yes", performs the test payment.
            builder.setPositiveButton("Cancel", (dialog, which) -> {
                dialog.dismiss();
            });

            builder.setNegativeButton("Yes", (dialog, which) -> {
                // Setting this flag makes the next timer tick cancel the countdown, so the screen
                // does not later time out to validation after a test payment.
                buttonDevPayClicked = true;
                Event ev = (((App) getApplication()).getEvent());
                // The Payment is read, changed and written back through the payment holder's set
                // call; poRemId takes the order id from the order meta data and method is fixed to
                // "DEV-PAY".
                Payment p = ev.payment.get();
                p.isPaid = true;
                p.poRemId = ev.orderMetaData.get().order_id;
                p.method = "DEV-PAY";
                ev.payment.set(p);
                dialog.dismiss();
            });
            builder.create().show();

        }

    }
    /**
     * Stops the status poll on its next run and cancels the countdown so onFinish cannot fire
     * while another screen is in front. isRunning only becomes false in onFinish, so a timer
     * already cancelled in onTick still reports true and is simply cancelled again.
     */
    @Override
    public void onPause(){
        super.onPause();
        isPaused = true;
        if (backToValidateTimer != null && backToValidateTimer.isRunning()) {
            backToValidateTimer.cancel();
        }
    }

    /**
     * These toggles compare the stored string to "TRUE" exactly; any other value, such as "true"
     * or an empty string, hides the button.
     */
    public void isPAY_PANTRY_QR() {
        String isPAY_PANTRY_QR = UserPreference.getStringShared("PAY_PANTRY_QR");
        if (isPAY_PANTRY_QR.equals("TRUE")) {
            btn_scan_qrcode_pantry.setVisibility((View.VISIBLE));
        } else {
            btn_scan_qrcode_pantry.setVisibility((View.GONE));
        }
    }

    public void isPAY_EWALLET_QR() {
        String isPAY_EWALLET_QR = UserPreference.getStringShared("PAY_EWALLET_QR");
        if (isPAY_EWALLET_QR.equals("TRUE")) {
            btn_ewallet.setVisibility((View.VISIBLE));
        } else {
            btn_ewallet.setVisibility((View.GONE));
        }
    }

    public void isPAY_CREDITDEBIT_CARD() {
        String isPAY_CREDITDEBIT_CARD = UserPreference.getStringShared("PAY_CREDITDEBIT_CARD");
        if (isPAY_CREDITDEBIT_CARD.equals("TRUE")) {
            btn_paywave.setVisibility((View.VISIBLE));
        } else {
            btn_paywave.setVisibility((View.GONE));
        }
    }
    /**
     * The dev-pay button appears only when the order key code ends with "TEST", e.g. "ABC-TEST"
     * shows it and "ABCTEST1" does not.
     */
    public void isDEV_PAY() {
        String order_keycode = UserPreference.getStringShared("ORDER_KEYCODE");
        if (order_keycode.endsWith("TEST")) {
            btn_dev_pay.setVisibility((View.VISIBLE));
        } else {
            btn_dev_pay.setVisibility((View.GONE));
        }

    }

    /*Custom Function*/
    public void initViewOrderList(String orderTempOrderJson) {

        // Existing rows are removed first because this runs on every resume and would otherwise
        // append the same items again.
        LinearLayout layout_order_list = (LinearLayout) findViewById(R.id.layout_order_list);
        layout_order_list.removeAllViews();

        try {
            // An empty or non-JSON string throws here and is logged by the catch below, leaving
            // the list empty; an empty array simply adds no rows.
            JSONArray array = new JSONArray(orderTempOrderJson);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {

                    LinearLayout rowOrderList = (LinearLayout) View.inflate(context, R.layout.row_order_list, null);
                    TextView txt_product = (TextView) rowOrderList.findViewById(R.id.txt_product);
                    TextView txt_quantity = (TextView) rowOrderList.findViewById(R.id.txt_quantity);
                    TextView txt_price = (TextView) rowOrderList.findViewById(R.id.txt_price);
                    LinearLayout row_package_detail = (LinearLayout) rowOrderList.findViewById(R.id.row_package_detail);
                    LinearLayout row_email = (LinearLayout) rowOrderList.findViewById(R.id.row_email);
                    LinearLayout row_msisdn = (LinearLayout) rowOrderList.findViewById(R.id.row_msisdn);
                    LinearLayout row_esim_device = (LinearLayout) rowOrderList.findViewById(R.id.row_esim_device);
                    LinearLayout row_mykad = (LinearLayout) rowOrderList.findViewById(R.id.row_mykad);
                    ImageView btn_package_detail = (ImageView) rowOrderList.findViewById(R.id.btn_package_detail);
                    TextView txt_package_detail = (TextView) rowOrderList.findViewById(R.id.txt_package_detail);
                    ImageView btn_email = (ImageView) rowOrderList.findViewById(R.id.btn_email);
                    TextView txt_email = (TextView) rowOrderList.findViewById(R.id.txt_email);
                    ImageView btn_msisdn = (ImageView) rowOrderList.findViewById(R.id.btn_msisdn);
                    TextView txt_msisdn = (TextView) rowOrderList.findViewById(R.id.txt_msisdn);
                    ImageView btn_esim_device = (ImageView) rowOrderList.findViewById(R.id.btn_esim_device);
                    TextView txt_esim_device = (TextView) rowOrderList.findViewById(R.id.txt_esim_device);
                    ImageView btn_mykad = (ImageView) rowOrderList.findViewById(R.id.btn_mykad);
                    TextView txt_mykad = (TextView) rowOrderList.findViewById(R.id.txt_mykad);

                    // Every item must carry product_fullname, product_qty and total_price; a
                    // missing key throws, ending the loop so rows already added stay and later
                    // items are skipped.
                    String product_fullname = array.getJSONObject(i).getString("product_fullname");
                    String product_qty = array.getJSONObject(i).getString("product_qty");
                    String total_price = array.getJSONObject(i).getString("total_price");


                    txt_product.setText(product_fullname);
                    String priceText = "";
                    // An empty price shows blank; otherwise it gets two decimals and an "RM "
                    // prefix, e.g. "7" becomes "RM 7.00". A non-numeric price throws and ends the
                    // loop like a missing key.
                    if (total_price != null && !total_price.isEmpty()) {
                        priceText = "RM " + String.format("%.2f", Double.parseDouble(total_price));
                    }
                    txt_quantity.setText(String.valueOf(product_qty));
                    txt_price.setText(priceText);


                    // Optional fields only change the row when the key exists and the value is
                    // non-empty; each value is captured by a click listener that calls
                    // updateButton with the current PROCESS and a field key ("email", "msisdn" or
                    // "esim"). The row is set to GONE and its button to INVISIBLE.
                    if (array.getJSONObject(i).has("email")) {
                        String email = array.getJSONObject(i).getString("email");
                        if (email.length() > 0) {
                            row_email.setVisibility((View.GONE));
                            txt_email.setText(email);
                            btn_email.setVisibility((View.INVISIBLE));
                            btn_email.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Log.d(LOG_TAG, "btn_email click...");
                                    String process = UserPreference.getStringShared("PROCESS");
                                    updateButton(process, "email", email);
                                }
                            });
                        }
                    }

                    if (array.getJSONObject(i).has("msisdn")) {
                        String msisdn = array.getJSONObject(i).getString("msisdn");
                        if (msisdn.length() > 0) {
                            row_msisdn.setVisibility((View.GONE));
                            txt_msisdn.setText(msisdn);
                            btn_msisdn.setVisibility((View.INVISIBLE));
                            btn_msisdn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Log.d(LOG_TAG, "btn_msisdn click...");
                                    String process = UserPreference.getStringShared("PROCESS");
                                    updateButton(process, "msisdn", msisdn);
                                }
                            });
                        }
                    }

                    if (array.getJSONObject(i).has("esim_device")) {
                        String esim_device = array.getJSONObject(i).getString("esim_device");
                        if (esim_device.length() > 0) {
                            row_esim_device.setVisibility((View.GONE));
                            txt_esim_device.setText(esim_device);
                            btn_esim_device.setVisibility((View.INVISIBLE));
                            btn_esim_device.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Log.d(LOG_TAG, "esim_device click...");
                                    String process = UserPreference.getStringShared("PROCESS");
                                    updateButton(process, "esim", esim_device);
                                }
                            });
                        }
                    }


                    if (array.getJSONObject(i).has("mykad")) {
                        String mykad = array.getJSONObject(i).getString("mykad");
                        // The value is masked to its last four characters, e.g. "123456789012"
                        // shows as "XXXXXX-XX-9012"; a value of four characters or fewer only
                        // hides the row. Its listener just logs.
                        if (mykad.length() > 4) {
                            row_mykad.setVisibility((View.GONE));
                            txt_mykad.setText("XXXXXX-XX-" + mykad.substring(mykad.length() - 4));
                            btn_mykad.setVisibility((View.INVISIBLE));
                            btn_mykad.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Log.d(LOG_TAG, "mykad click...");
                                }
                            });
                        } else {
                            row_mykad.setVisibility((View.GONE));
                        }
                    }

                    // The package detail row follows the same pattern, but its listener picks the
                    // field key from PROCESS instead of passing a fixed one.
                    if (array.getJSONObject(i).has("package_detail")) {
                        String package_detail = array.getJSONObject(i).getString("package_detail");
                        if (package_detail.length() > 0) {
                            row_package_detail.setVisibility((View.GONE));
                            txt_package_detail.setText(package_detail);
                            btn_package_detail.setVisibility((View.INVISIBLE));
                            btn_package_detail.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Log.d(LOG_TAG, "btn_package_detail click...");
                                    String process = UserPreference.getStringShared("PROCESS");
                                    // TOPUP_PAYMENT maps to "amount"; NEWREG_PAYMENT maps to
                                    // "black" when the detail contains "BLACK" and to "prepaid"
                                    // otherwise; any other process leaves the key empty, which
                                    // updateButton matches to no handler.
                                    String packageDetails = "";
                                    if (process == "TOPUP_PAYMENT" || process.equals("TOPUP_PAYMENT")) {
                                        packageDetails = "amount";
                                    }
                                    if (process == "NEWREG_PAYMENT" || process.equals("NEWREG_PAYMENT")) {
                                        packageDetails = package_detail.contains("BLACK") ? "black" : "prepaid" ;
                                    }
                                    updateButton(process, packageDetails, package_detail);
                                }
                            });
                        }
                    }

                    // A row is added only after all of its fields have been bound, so a failure
                    // part-way through an item leaves that item out entirely.
                    layout_order_list.addView(rowOrderList);
                }
            }

        } catch (Exception ex) {
            // Catches every exception from parsing or binding, so a bad order JSON never stops
            // onResume.
            Log.d(LOG_TAG, ex.getMessage());
        }
    }

    /**
     * True only when an active network exists and reports connected; it uses the context field, so
     * onResume must have set that first.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void setupCountDown() {
        //Start time Counting Down X Minute
        TextView txtTitleOrder = (TextView) findViewById(R.id.txt_title_order);

        // A timer from an earlier resume is cancelled before being replaced, so only one countdown
        // drives the title and the timeout.
        if(backToValidateTimer != null)
            backToValidateTimer.cancel();

        backToValidateTimer = new CountdownToValidate();
        // The title shows two fewer than the balance, so its count ends at 1 just as the click
        // gates close. Example: 121000 ms left gives balance 121 and "Your Selection (119)"; at
        // balance 2 or less the count is dropped.
        backToValidateTimer.onTimerUpdate(() -> {
            int count =  backToValidateTimer.getBalance();
            if ( count > 2) {
                txtTitleOrder.setText("Your Selection (" + (backToValidateTimer.getBalance() - 2) + ")");
            } else {
                txtTitleOrder.setText("Your Selection");
            }
        });

        // The update callback is attached before start(), since every onTick runs it.
        backToValidateTimer.start();
    }

    /**
     * Common exit to ActivityValidation, used by the cancel button, back and the timeout; the
     * isComplete string and isPaid flag go straight into the intent and payload, and this screen
     * finishes afterwards.
     */
    public void onFinishCountDownToValidate(String isComplete, boolean isPaid) {
        // The Event's payment status holder is asked to check before the payload is built and
        // validation opens.
        ev.gKashPaymentStatus.get().check();
        String orderId = UserPreference.getStringShared("ORDER_ID");
        // Written with real double quotes and a bare boolean, so the quote replacement below
        // leaves it unchanged.
        String paymentStatus = "\"payment_status\":" + isPaid + "";

        // Built with single quotes that are then turned into double quotes. Example: orderId "A1"
        // and isPaid false give {"code":"Cancel
        // Order","orderid":"A1","payment_status":false,"command":"Auto cancel from activity list
        // order.","response":{}}.
        String strJson = "{'code':'Cancel Order','orderid':'" + orderId + "'," + paymentStatus + ",'command':'Auto cancel from activity list order.','response':{}}";
        strJson = strJson.replace("'", "\"");

        // The extras carry the sender tag "ActivityListOrder", the JSON payload and the completion
        // flag.
        Intent intent = new Intent(context, ActivityValidation.class);
        intent.putExtra("i3SOS", "ActivityListOrder");
        intent.putExtra("data", strJson);
        intent.putExtra("isComplete", isComplete);


        startActivity(intent);
        finish();
    }

    /**
     * Takes a View so a layout onClick attribute can name it; it only shows the terms overlay, and
     * onclosetermcondition hides it again.
     */
    public void ontermcondition(View v) {
        view_termcondition.setVisibility(View.VISIBLE);
    }

    public void onclosetermcondition(View v) {
        view_termcondition.setVisibility(View.GONE);
    }

    /**
     * Sets the same fixed text on every resume; nothing in it comes from the order session.
     */
    public void setTermConditionText() {
        TextView txtTermCondition = (TextView) findViewById(R.id.txt_term_condition);

        String strTermCondition = "General \n\n" +
                "1. The Plan and Service is subject to the General Terms & Conditions, this Specific Terms & Conditions, and any other applicable terms and conditions and/or policies, all at www.northwind-telco.example.\n\n" +
                "2. Capitalised terms herein have the same meaning as defined in the General Terms & Conditions. \n\n" +
                "3. NORTHWIND TELCO reserve the rights without liability, to revise and/or amend this Specific Terms & Conditions, modify, suspend, continue, terminate, add to the Plan, and revise our pricing. Where reasonably practicable, NORTHWIND TELCO will give subscribers reasonable advance notice of such changes. Subscribers continued use of the subscription and/or the service following the Effective Date of any such change shall constitute unconditional acceptance by you of such change and subscribers shall be bound by the same. Subscribers accepts to be responsible for regularly viewing information at www.northwind-telco.example.\n\n" +
                "\n" +
                "Welcome Deals \n\n" +
                "1. NORTHWIND TELCO welcomes subscribers with these Welcome Deals. This deal will commence from \n5/5/2017 until further notice. \n\n" +
                "2. This deal is only applicable to the following:-\n\n" +
                "(a) new subscribers to NORTHWINDONE prepaid plan; \n" +
                "(b) existing subscribers activating NORTHWINDONE prepaid plan via MNP; or\n" +
                "(c) new SIM pack.\n\n" +
                "Upon successful activation of the sim pack starting from 26/04/2017 Subscribers will be eligible to purchase Season Pass FAT Welcome Deals as long as it is still within TEN (10) calendar days upon prepaid plan activation.\n\n" +
                "3. Effective 1/9/2018 subscribers are entitled to purchase NEW Season Pass FAT Welcome Deals (Packages: 10GB+10GB for RM50.00 and/or 10GB+333Minutes for RM50.00 and/or 5GB+100minutes for RM30.00 and/or 333minutes for RM30.00) within TEN (10) calendar days from date of prepaid plan activation. Any request(s) after TEN (10) days of prepaid plan activation will not be entertained. Packages are subjected to changes. \n\n" +
                "";
        txtTermCondition.setText(strTermCondition);

    }

    /**
     * Routes a row edit by PROCESS and field key: TOPUP_PAYMENT accepts email, msisdn and amount;
     * SRP_PAYMENT accepts email and msisdn; NEWREG_PAYMENT accepts email, msisdn, esim, black and
     * prepaid. Any other pair does nothing. The checks are separate ifs, but a key matches at most
     * one branch per process.
     */
    public void updateButton(String process, String btn_name, String btn_value) {
        if (process.equals("TOPUP_PAYMENT") || process == "TOPUP_PAYMENT") {
            if (btn_name == "email" || btn_name.equals("email")) {
                topupEditEmail(btn_value);
            }

            if (btn_name == "msisdn" || btn_name.equals("msisdn")) {
                topupEditMsisdn(btn_value);
            }

            if (btn_name == "amount" || btn_name.equals("amount")) {
                topupEditAmount(btn_value);
            }


        }

        if (process.equals("SRP_PAYMENT") || process == "SRP_PAYMENT") {
            if (btn_name == "email" || btn_name.equals("email")) {
                srpEditEmail(btn_value);
            }
            if (btn_name == "msisdn" || btn_name.equals("msisdn")) {
                srpEditMsisdn(btn_value);
            }
        }
        if (process.equals("NEWREG_PAYMENT") || process == "NEWREG_PAYMENT") {
            if (btn_name == "email" || btn_name.equals("email")) {
                simEditEmail(btn_value);
            }
            if (btn_name == "msisdn" || btn_name.equals("msisdn")) {
                simEditMsisdn(btn_value);
            }
            if (btn_name == "esim" || btn_name.equals("esim")) {
                esimEdit(btn_value);
            }

            if (btn_name == "black" || btn_name.equals("black")) {
                simBundleBlackEditMsisdn(btn_value);
            }

            if (btn_name == "prepaid" || btn_name.equals("prepaid")) {
                simBundlePrepaidEditMsisdn(btn_value);
            }
        }
    }

    /**
     * Each edit handler follows this pattern and differs only in the on_show_load_plugin value it
     * writes. With no launch intent it shows a toast and keeps this screen; otherwise it clears
     * the order session, adds the plugin value to the stored callback JSON, hands that and the
     * stored order JSON to the return app, then finishes and ends the process.
     */
    public void topupEditEmail(String w_price) {
        // All three values are read before removeAllOrderSession runs, so the extras carry them
        // whatever that call clears.
        String appPackage = UserPreference.getStringShared("RETURN_PACKAGE");
        String returnDetail = UserPreference.getStringShared("RETURN_CALLBACK");
        String orderTempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");
        // getLaunchIntentForPackage returns null when the stored package is not installed or has
        // no launchable activity, which leads to the toast branch.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackage);

        if (launchIntent != null) {
            // Here the session is cleared before the try, so it is gone even when the callback
            // JSON fails to parse.
            UserPreference.removeAllOrderSession();
            try {

                JSONObject jo = new JSONObject(returnDetail);
                jo.put("on_show_load_plugin", "XOX_EDIT_TOPUP_EMAIL");
                launchIntent.putExtra("RETURN_CALLBACK", jo.toString());
                launchIntent.putExtra("tempOrderJson", orderTempOrderJson);

                startActivity(launchIntent);
                finish();
                // System.exit(0) ends this process right after the return app has been started;
                // nothing after it in this method runs.
                System.exit(0);


            } catch (JSONException e) {
                // A RETURN_CALLBACK that is not valid JSON only prints the stack trace; the screen
                // stays open with the order session already cleared.
                e.printStackTrace();
            }
        } else {
            // The order session is left untouched on this branch, so the user can still pay or
            // cancel from this screen.
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same pattern as topupEditEmail for the TOPUP_PAYMENT msisdn key, except that the session is
     * cleared inside the try, still before the callback JSON is parsed.
     */
    public void topupEditMsisdn(String w_price) {
        String appPackage = UserPreference.getStringShared("RETURN_PACKAGE");
        String returnDetail = UserPreference.getStringShared("RETURN_CALLBACK");
        String orderTempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackage);


        if (launchIntent != null) {
            try {
                UserPreference.removeAllOrderSession();

                JSONObject jo = new JSONObject(returnDetail);
                jo.put("on_show_load_plugin", "XOX_EDIT_TOPUP_MSISDN");
                launchIntent.putExtra("RETURN_CALLBACK", jo.toString());
                launchIntent.putExtra("tempOrderJson", orderTempOrderJson);

                startActivity(launchIntent);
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
     * Reached from the package detail row under TOPUP_PAYMENT through the "amount" key; same
     * pattern with its own plugin value.
     */
    public void topupEditAmount(String w_price) {
        String appPackage = UserPreference.getStringShared("RETURN_PACKAGE");
        String returnDetail = UserPreference.getStringShared("RETURN_CALLBACK");
        String orderTempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackage);


        if (launchIntent != null) {
            try {
                UserPreference.removeAllOrderSession();

                JSONObject jo = new JSONObject(returnDetail);
                jo.put("on_show_load_plugin", "XOX_EDIT_TOPUP_AMOUNT");
                launchIntent.putExtra("RETURN_CALLBACK", jo.toString());
                launchIntent.putExtra("tempOrderJson", orderTempOrderJson);

                startActivity(launchIntent);
                finish();
                System.exit(0);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }
    /*
     *
     *  SRP
     *
     */
    public void srpEditEmail(String w_price) {
        // Reached for the SRP_PAYMENT email key; same read, clear, amend, launch and exit sequence
        // as the top-up handlers.
        String appPackage = UserPreference.getStringShared("RETURN_PACKAGE");
        String returnDetail = UserPreference.getStringShared("RETURN_CALLBACK");
        String orderTempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackage);

        if (launchIntent != null) {
            try {
                UserPreference.removeAllOrderSession();

                JSONObject jo = new JSONObject(returnDetail);
                jo.put("on_show_load_plugin", "XOX_EDIT_SRP_EMAIL");
                launchIntent.putExtra("RETURN_CALLBACK", jo.toString());
                launchIntent.putExtra("tempOrderJson", orderTempOrderJson);

                startActivity(launchIntent);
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
     * Reached for the SRP_PAYMENT msisdn key; same sequence with its own plugin value.
     */
    public void srpEditMsisdn(String w_price) {
        String appPackage = UserPreference.getStringShared("RETURN_PACKAGE");
        String returnDetail = UserPreference.getStringShared("RETURN_CALLBACK");
        String orderTempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackage);


        if (launchIntent != null) {
            try {
                UserPreference.removeAllOrderSession();

                JSONObject jo = new JSONObject(returnDetail);
                jo.put("on_show_load_plugin", "XOX_EDIT_SRP_MSISDN");
                launchIntent.putExtra("RETURN_CALLBACK", jo.toString());
                launchIntent.putExtra("tempOrderJson", orderTempOrderJson);

                startActivity(launchIntent);
                finish();
                System.exit(0);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Return package not found", Toast.LENGTH_LONG).show();
        }
    }

    /*
     *
     * sim functions
     *
     */
    public void simEditEmail(String w_price) {
        // Reached for the NEWREG_PAYMENT email key; same sequence with its own plugin value.
        String appPackage = UserPreference.getStringShared("RETURN_PACKAGE");
        String returnDetail = UserPreference.getStringShared("RETURN_CALLBACK");
        String orderTempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackage);

        if (launchIntent != null) {
            try {
                UserPreference.removeAllOrderSession();

                JSONObject jo = new JSONObject(returnDetail);
                jo.put("on_show_load_plugin", "XOX_EDIT_EMAIL");
                launchIntent.putExtra("RETURN_CALLBACK", jo.toString());
                launchIntent.putExtra("tempOrderJson", orderTempOrderJson);

                startActivity(launchIntent);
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
     * Reached for the NEWREG_PAYMENT msisdn key; same sequence with its own plugin value.
     */
    public void simEditMsisdn(String w_price) {
        String appPackage = UserPreference.getStringShared("RETURN_PACKAGE");
        String returnDetail = UserPreference.getStringShared("RETURN_CALLBACK");
        String orderTempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackage);

        if (launchIntent != null) {
            try {
                UserPreference.removeAllOrderSession();

                JSONObject jo = new JSONObject(returnDetail);
                jo.put("on_show_load_plugin", "XOX_EDIT_MSISDN");
                launchIntent.putExtra("RETURN_CALLBACK", jo.toString());
                launchIntent.putExtra("tempOrderJson", orderTempOrderJson);

                startActivity(launchIntent);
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
     * Reached from the esim_device row under NEWREG_PAYMENT through the "esim" key; same sequence
     * with its own plugin value.
     */
    public void esimEdit(String w_price) {
        String appPackage = UserPreference.getStringShared("RETURN_PACKAGE");
        String returnDetail = UserPreference.getStringShared("RETURN_CALLBACK");
        String orderTempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackage);

        if (launchIntent != null) {
            try {
                UserPreference.removeAllOrderSession();

                JSONObject jo = new JSONObject(returnDetail);
                jo.put("on_show_load_plugin", "XOX_EDIT_ESIM");
                launchIntent.putExtra("RETURN_CALLBACK", jo.toString());
                launchIntent.putExtra("tempOrderJson", orderTempOrderJson);

                startActivity(launchIntent);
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
     * Reached from the package detail row under NEWREG_PAYMENT when the detail contains "BLACK";
     * same sequence with its own plugin value.
     */
    public void simBundleBlackEditMsisdn(String w_price) {
        String appPackage = UserPreference.getStringShared("RETURN_PACKAGE");
        String returnDetail = UserPreference.getStringShared("RETURN_CALLBACK");
        String orderTempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackage);


        if (launchIntent != null) {
            try {
                UserPreference.removeAllOrderSession();

                JSONObject jo = new JSONObject(returnDetail);
                jo.put("on_show_load_plugin", "XOX_EDIT_BUNDLE_BLACK");
                launchIntent.putExtra("RETURN_CALLBACK", jo.toString());
                launchIntent.putExtra("tempOrderJson", orderTempOrderJson);

                startActivity(launchIntent);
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
     * Reached from the package detail row under NEWREG_PAYMENT when the detail does not contain
     * "BLACK"; same sequence with its own plugin value.
     */
    public void simBundlePrepaidEditMsisdn(String w_price) {
        String appPackage = UserPreference.getStringShared("RETURN_PACKAGE");
        String returnDetail = UserPreference.getStringShared("RETURN_CALLBACK");
        String orderTempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackage);


        if (launchIntent != null) {
            try {
                UserPreference.removeAllOrderSession();

                JSONObject jo = new JSONObject(returnDetail);
                jo.put("on_show_load_plugin", "XOX_EDIT_BUNDLE_PREPAID");
                launchIntent.putExtra("RETURN_CALLBACK", jo.toString());
                launchIntent.putExtra("tempOrderJson", orderTempOrderJson);

                startActivity(launchIntent);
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
     * Back sends the same cancel payload as the cancel button but does not mark the order's
     * payment cancelled or set a click flag; super.onBackPressed then finishes an activity that is
     * already finishing.
     */
    @Override
    public void onBackPressed() {
        onFinishCountDownToValidate("0", false);
        super.onBackPressed();
    }


    /**
     * A 122-second countdown ticking once a second. Its balance, in whole seconds, feeds the click
     * gates and the title callback; onTick is where the click flags stop it, and onFinish is the
     * timeout path to validation.
     */
    public class CountdownToValidate extends CountDownTimer {
        /**
         * Starts at the full length, so getBalance() already passes the greater-than-2 gate before
         * the first tick arrives.
         */
        private Integer balance = 122;
        /**
         * Only onFinish sets this to false; cancel() leaves it true.
         */
        private boolean isRunning = true;
        private  Runnable onUpdate;
        public CountdownToValidate()
        {
            // 122000 ms total with a 1000 ms interval, which matches the starting balance of 122.
            super(122_000, 1000);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, e.g. 121400 ms gives 121; tick timing can
            // drift, so consecutive balances need not differ by exactly one.
            balance = (int) (millisUntilFinished / 1_000);
            Log.d(LOG_TAG, "autoBackToValidate() - " + balance);
            // The title update runs before the flag checks, so the title still changes on the tick
            // that cancels the timer; it needs onTimerUpdate to have been called before start.
            onUpdate.run();
            // cancel() stops later ticks and prevents onFinish, so a click or cancel takes effect
            // on the next tick at the latest.
            if (buttonCanceClicked) { cancel(); }
            if (buttonEwalletClicked) { cancel(); }
            if (buttonDebitCreditClicked) { cancel(); }
            if (buttonQrPantryClicked) { cancel(); }
            if (buttonDevPayClicked) { cancel(); }
        }

        /**
         * Reached only when no tick cancelled the timer; it marks the payment cancelled and sets
         * buttonCanceClicked before logging the timeout and opening validation with isComplete "0"
         * and payment_status false.
         */
        @Override
        public void onFinish() {
            isRunning = false;
            ev.orderMetaData.get().setPaymentCancelled(true);
            buttonCanceClicked = true;
            // Logs the timeout for the stored ORDER_ID with two fixed code strings and a message
            // before the screen changes.
            LogToI3d.progress(UserPreference.getStringShared("ORDER_ID"), "23","2","Payment timeout (order list)");
            onFinishCountDownToValidate("0", false);
        }

        /**
         * Whole seconds left as of the last tick, or 122 before the first tick.
         */
        public Integer getBalance() {
            return balance;
        }
        public void onTimerUpdate(Runnable onUpdate) {
            this.onUpdate = onUpdate;
        }
        public boolean isRunning() {
            return isRunning;
        }
    }
    /**
     * Marks the Event's Payment as paid with poRemId "DEV-TEST", with no order, network or timer
     * check; the View parameter fits the signature a layout onClick attribute requires.
     */
    public void paid(View v)
    {
        Payment p = ev.payment.get();
        p.isPaid = true;
        p.poRemId = "DEV-TEST";
        ev.payment.set(p);
    }
}
