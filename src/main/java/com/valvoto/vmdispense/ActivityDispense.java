/*
 * Shows the post-payment dispense screen and drives a dispense processor held in the application's
 * event object, then hands over to the validation screen when dispensing ends. onResume fetches
 * the event holder and caches the order. It starts a 10-second log upload chain and picks which
 * panel and timer to show from the stored PROCESS preference. On the first resume only, it
 * registers listeners for codes 70, 71 and 72 and calls proceed. Code 70 updates the progress
 * text, while 71 and 72 start countdowns that end in toBackActivityValidate. onPause clears the
 * handler so the log chain stops.
 */
package com.valvoto.vmdispense;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentanor.comm.Event;
import com.zentanor.comm.vmdispense.VmDispenseProcessor;
import com.zentanor.comm.vmdispense.VmToDispense;
import com.zentanor.data.Order;
import com.zentanor.i3sos.ActivityValidation;
import com.zentanor.i3sos.App;
import com.zentanor.i3sos.BlockStatusBar;
import com.zentanor.i3sos.R;
import com.zentanor.log.LogToApp;
import com.zentanor.log.LogToI3d;
import com.valvoto.utils.LogCat;
import com.valvoto.utils.UserPreference;

public class ActivityDispense extends Activity {

    /**
     * Assigned only in onResume, so isNetworkAvailable and toBackActivityValidate need the
     * activity to have been resumed before they run.
     */
    Context context;
    /**
     * Must be set up with init in onResume before any getStringShared call reads stored values.
     */
    public UserPreference UserPreference = new UserPreference();
    /**
     * Looked up in onResume and then shared by the timers and the dispense callbacks.
     */
    TextView txt_progress_dispense;
    LinearLayout view_thank_you;
    LinearLayout view_xox_transaction;
    LinearLayout layout_approved;


    private String LOG_TAG = "GKASH";
    /**
     * Sent together with CURRENT_PROCESS_COMPLETED to LogToI3d.progress when the finish event
     * arrives.
     */
    private String CURRENT_STATUS_COMPLETED = "2";
    private String CURRENT_PROCESS_COMPLETED = "24";


    /**
     * Carries only the sendLog chain, so onPause can clear everything on it without affecting
     * other work.
     */
    Handler handler = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vending_machine);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // context is still null here because onResume assigns it later, so the activity is passed directly.
        new BlockStatusBar(this, false);

    }

    // Sends the logcat snapshot and reschedules itself every 10 seconds
    private void sendLog () {

        // Reschedules itself every 10 seconds until onPause removes it, and each onResume starts
        // a new chain on the same handler.
        StringBuilder snapshot = LogCat.getLog();

        // The order id is read through ev on every send. onResume assigns ev before its first call
        // here.
        LogToApp.send("app_type", "i", ev.order.get().order_id, "k", snapshot.toString(), "", "");
        handler.postDelayed(() -> {
            sendLog();
        },10000);

    }


    @Override
    public void onPause() {
        super.onPause();
        // Removing every pending post stops the log chain while paused, so the next onResume does
        // not add a second chain beside a running one.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before UserPreference.init and before any method that uses context.
        context = this;
        ev = ((App) getApplication()).getEv();
        // A new processor is created on the first resume only, and the listeners below are registered on it
        // afterwards.
        if (!dispenseStarted) {
            ev.vmDispenser.set(new VmDispenseProcessor((App) getApplication()));
        }
        // Cached order read later by onFinishDispense, while the error screen reads the order from
        // ev on each tick instead.
        order = ev.order.get();

        sendLog ();

        UserPreference.init(context);
        txt_progress_dispense = (TextView) findViewById(R.id.txt_progress_dispense);
        view_thank_you = (LinearLayout) findViewById(R.id.view_thank_you);
        layout_approved = (LinearLayout) findViewById(R.id.view_approved);
        view_xox_transaction = (LinearLayout) findViewById(R.id.view_xox_transaction);
        view_thank_you.setVisibility(View.GONE);
        view_xox_transaction.setVisibility(View.GONE);
        layout_approved.setVisibility(View.VISIBLE);

        TextView txt_info = (TextView) findViewById(R.id.txt_info);
        TextView txt_footer_xox_instruction = (TextView) findViewById(R.id.txt_footer_xox_instruction);

        // The stored value picks the layout: FOOD_AND_BEVERAGE and RETAIL_PAYMENT_DISPENSE show
        // the approved panel with isXOX false, and DISPENSE shows the thank-you panel with isXOX
        // true. Any other value behaves like the first branch.
        String PROCESS = UserPreference.getStringShared("PROCESS");

        if (PROCESS == "FOOD_AND_BEVERAGE" || PROCESS.equals("FOOD_AND_BEVERAGE") || PROCESS.equals("RETAIL_PAYMENT_DISPENSE") || PROCESS == "RETAIL_PAYMENT_DISPENSE") {
            view_xox_transaction.setVisibility(View.GONE);
            view_thank_you.setVisibility(View.GONE);
            layout_approved.setVisibility(View.VISIBLE);

            inittemplatepayment();

            boolean isXOX = false;
            timerApproved(isXOX);

        } else if (PROCESS == "DISPENSE" || PROCESS.equals("DISPENSE")) {

            view_xox_transaction.setVisibility(View.GONE);
            view_thank_you.setVisibility(View.VISIBLE);
            layout_approved.setVisibility(View.GONE);

            inittemplatepayment();

            boolean isXOX = true;
            timerApproved(isXOX);

        } else {

            view_xox_transaction.setVisibility(View.GONE);
            view_thank_you.setVisibility(View.GONE);
            layout_approved.setVisibility(View.VISIBLE);

            inittemplatepayment();

            boolean isXOX = false;
            timerApproved(isXOX);
        }

        // Later resumes rebuild the panels and start new timers, but they do not register
        // listeners again or call proceed again.
        if (dispenseStarted) {
            return;
        }
        // Code 70 is registered with on, while 71 and 72 use once. Each callback passes its work
        // to runOnUiThread because it changes views.
        ev.vmDispenser.on(70, (VmDispenseProcessor pr) -> {
            runOnUiThread(() -> {
                onStartDispensingProduct(pr.toDispense, pr.finalItem);
            });
        });

        ev.vmDispenser.once(71, (VmDispenseProcessor pr) -> {
            runOnUiThread(() -> {
                onFinishDispense();
            });
        });
        ev.vmDispenser.once(72, (VmDispenseProcessor pr) -> {
            runOnUiThread(() -> {
                onErrorDispense();
            });
        });
        // Listeners are registered before proceed, so the processor already holds them when
        // dispensing begins.
        ev.vmDispenser.get().proceed();
        dispenseStarted = true;

    }



    private Event ev;
    private Order order;
    /**
     * Becomes true only after proceed and is never reset, so each instance starts the dispense
     * once.
     */
    private boolean dispenseStarted = false;

    public void  timerApproved(final boolean isXOX){
        final TextView txt_cancel = (TextView) findViewById(R.id.txt_cancel);
        // Each call starts a new timer that is not kept in a field, so every onResume adds another
        // 8-second countdown that runs to the end.
        CountDownTimer timer = new CountDownTimer(8000, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
                long sec = millisUntilFinished/1000;
                Log.d(LOG_TAG, "timerApproved() - sec -> "+ sec);

                if(isXOX){
                    layout_approved.setVisibility(View.GONE);
                    view_xox_transaction.setVisibility(View.GONE);
                    view_thank_you.setVisibility(View.VISIBLE);
                }

                // Worked example: a tick with 7990 ms left gives sec 7, which is below 8, so the
                // thank-you panel replaces the approved one. Only a tick with a full 8000 ms left
                // would leave the panels as they are when isXOX is false.
                long start = 8;

                if(sec < start){

                    layout_approved.setVisibility(View.GONE);
                    view_xox_transaction.setVisibility(View.GONE);
                    view_thank_you.setVisibility(View.VISIBLE);
                }
            }

            public void onFinish()
            {

                view_xox_transaction.setVisibility(View.GONE);
                view_thank_you.setVisibility(View.VISIBLE);
            }
        };
        timer.start();
    }

    public  void  onFinishDispense(){
        // Reports the completed status for the order cached in onResume before the 5-second
        // hand-over countdown starts.
        LogToI3d.progress(order.order_id, CURRENT_PROCESS_COMPLETED, CURRENT_STATUS_COMPLETED, "Dispense complete");
        CountDownTimer timer = new CountDownTimer(5000, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
                // Re-applied on every tick, so the text and the thank-you panel stay in place for
                // the whole countdown.
                txt_progress_dispense.setText("Collect your items");

                layout_approved.setVisibility(View.GONE);
                view_xox_transaction.setVisibility(View.GONE);
                view_thank_you.setVisibility(View.VISIBLE);

            }

            public void onFinish()
            {
                String isComplete = "1";
                // Leaves with isComplete "1" and dispense_status true; the last two values are
                // passed on but not used by the target method.
                toBackActivityValidate(isComplete, true, "", "00");

            }
        };
        timer.start();
    }


    public  void  onErrorDispense(){
        // Keeps the error message on screen for 30 seconds before handing over to the validation
        // screen.
        CountDownTimer timer = new CountDownTimer(30000, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
                txt_progress_dispense.setText("Dispense error! \n" + "please contact support@vending.example" + "\nOrder No: " + ev.order.get().order_id + "\n");
                // The approved and xox panels are hidden, but the thank-you panel keeps whatever
                // visibility it already had.
                layout_approved.setVisibility(View.GONE);
                view_xox_transaction.setVisibility(View.GONE);
            }

            public void onFinish()
            {
                String isComplete = "1"; // 0 = FALSE
                toBackActivityValidate(isComplete,false,"","00");
            }
        };
        timer.start();
    }


    public void inittemplatepayment(){
        // Resets the progress text and gives layout_touch a click listener that only writes a
        // debug log.
        txt_progress_dispense.setText("Please wait...");

        LinearLayout layout_touch = (LinearLayout) findViewById(R.id.layout_touch);
        LinearLayout layout_vm = (LinearLayout) findViewById(R.id.layout_vm);
        LinearLayout layout_receipt_simcard = (LinearLayout) findViewById(R.id.layout_receipt_simcard);


        layout_touch.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.d(LOG_TAG, "click layout_touch");
            }
        });

    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true whenever an active network entry exists, without checking whether it is
        // connected.
        return activeNetworkInfo != null;
    }

    public void toBackActivityValidate(String isComplete, boolean dispense_status, String payment_code, String payment_reference) {

        String strRes = "";

        String payment_status = "true";

        // Built with single quotes and then converted to JSON. For ORDER_ID "A1" and
        // dispense_status false, the result is
        // {"code":"Completed","orderid":"A1","dispense_status":false,"payment_status":true}. The
        // order id comes from preferences, not from ev.
        strRes = "{'code':'Completed','orderid':'" + UserPreference.getStringShared("ORDER_ID") + "','dispense_status':" + dispense_status + ",'payment_status':" + payment_status + "}";
        strRes = strRes.replace("'", "\"");

        Intent intent = new Intent(context, ActivityValidation.class);
        intent.putExtra("i3SOS", "ActivityListOrder");
        intent.putExtra("data", strRes);
        intent.putExtra("isComplete", isComplete);
        startActivity(intent);
        // Finishing here removes this screen from the back stack once the validation screen has
        // been launched.
        finish();
    }

    public void onStartDispensingProduct(VmToDispense vp, Integer total) {

        // Worked example: product_name "Cola", sequence 2 and finalItem 3 give "Dispense Cola item
        // 2 of 3".
        txt_progress_dispense.setText("Dispense " + vp.product_name + " item " + vp.sequence + " of "+ total);
    }


    public void i3SOSLog(String data, String description) {

        String ORDER_DATETIME = UserPreference.getStringShared("ORDER_DATETIME");

        // Sends a VM / DISPENSE log entry built from the stored ORDER_ID, ORDER_KEYCODE and
        // ORDER_TEMP_ORDER_JSON values, with "NULL" as the last field.
        LogToApp.send("VM / DISPENSE", description, UserPreference.getStringShared("ORDER_ID"), UserPreference.getStringShared("ORDER_KEYCODE"), data, UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON"), "NULL");


    }


}
