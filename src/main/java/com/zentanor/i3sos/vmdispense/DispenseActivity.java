/*
 * Shows the vending machine's dispense progress after payment and, once the machine finishes or
 * fails, moves on to ActivityValidation. The first onResume binds to the shared Event hub, puts a
 * new VmDispenseProcessor on it and picks the first view from the stored PROCESS preference. It
 * then starts a 5 second timer whose end calls proceed() on the processor. Event 70 updates the
 * progress text for each item, and events 71 (finish) and 72 (error) each start a countdown that
 * leads to the validation screen. onDestroy removes all three handlers from the hub.
 */
package com.zentanor.i3sos.vmdispense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.comm.Stateable;
import com.lorrirex.vending.comm.vmdispense.VmDispenseProcessor;
import com.lorrirex.vending.data.OrderMetaData;
import com.lorrirex.vending.log.LogToI3d;
import com.zentanor.i3sos.ActivityValidation;
import com.zentanor.i3sos.App;
import com.zentanor.i3sos.BlockStatusBar;
import com.zentanor.i3sos.R;
import com.zentanor.i3sos.UserPreference;

public class DispenseActivity extends Activity {
    public UserPreference UserPreference = new UserPreference();
    Context context;
    private Event ev;
    private OrderMetaData order;
    /**
     * Kept as fields so onDestroy can pass off() the same handler instances that were registered.
     */
    private Stateable.Runnable<VmDispenseProcessor> onProgress, onFinish, onError;
    LinearLayout view_dispensing,view_approved,view_xox_transaction, view_thank_you;
    TextView txt_dispense_progress;
    private final String LOG_TAG = "GKASH";
    /**
     * Status and process values reported to LogToI3d.progress when dispensing completes.
     */
    private final String CURRENT_STATUS_COMPLETED = "2";
    private final String CURRENT_PROCESS_COMPLETED = "24";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vending_machine);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Block Status Bar
        BlockStatusBar BlockStatusBar = new BlockStatusBar(this,false);

    }
    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG,"onResume() DispenseActivity");
        // Resumed again (the screen was covered): its dispense is already under way, and the
        // listeners below are on the shared hub. One order dispenses once.
        if (ev != null) return;
        context = DispenseActivity.this;
        ev = ((App)getApplication()).getEvent();
        order = this.ev.orderMetaData.get();
        // The order's dispense processor, run 5 s after the screen first shows.
        this.ev.vmDispenser.set(new VmDispenseProcessor(ev, (App)getApplication()));

        UserPreference.init(context);
        // text progress
        txt_dispense_progress  = (TextView)findViewById(R.id.txt_dispense_progress);

        // view
        view_approved          = (LinearLayout)findViewById(R.id.view_approved);
        view_dispensing        = (LinearLayout)findViewById(R.id.view_dispensing);
        view_thank_you         = (LinearLayout)findViewById(R.id.view_thank_you);
        view_xox_transaction   = (LinearLayout)findViewById(R.id.view_xox_transaction);

        view_approved.setVisibility(View.VISIBLE);
        view_dispensing.setVisibility(View.GONE);
        view_thank_you.setVisibility(View.GONE);
        view_xox_transaction.setVisibility(View.GONE);

        // FOOD_AND_BEVERAGE, RETAIL_PAYMENT_DISPENSE and any unrecognised value all take the
        // approved path. Only DISPENSE shows the thank-you view during the 5 s wait. timerApproved
        // sets the visibilities again itself.
        String PROCESS = UserPreference.getStringShared("PROCESS");
        if(PROCESS == "FOOD_AND_BEVERAGE" || PROCESS.equals("FOOD_AND_BEVERAGE") ||
                PROCESS.equals("RETAIL_PAYMENT_DISPENSE") || PROCESS == "RETAIL_PAYMENT_DISPENSE") {
            this.view_approved.setVisibility(View.VISIBLE);
            view_xox_transaction.setVisibility(View.GONE);
            view_dispensing.setVisibility(View.GONE);
            view_thank_you.setVisibility(View.GONE);
            timerApproved(false);
        }else if(PROCESS == "DISPENSE" || PROCESS.equals("DISPENSE")) {
            view_dispensing.setVisibility(View.VISIBLE);
            this.view_approved.setVisibility(View.GONE);
            view_thank_you.setVisibility(View.GONE);
            view_xox_transaction.setVisibility(View.GONE);
            timerApproved(true);
        } else{
            // GONE
            view_dispensing.setVisibility(View.GONE);
            view_xox_transaction.setVisibility(View.GONE);
            view_thank_you.setVisibility(View.GONE);
            // VISIBLE
            view_approved.setVisibility(View.VISIBLE);
            timerApproved(false);
        }

        // on keeps the progress handler for every item dispensed, while finish and error use once
        // and fire a single time.
        this.ev.vmDispenser.on(70, onProgress = w -> runOnUiThread(() -> {
            this.onStartDispensingProduct(w.toDispense, w.finalItem);
        }));
        this.ev.vmDispenser.once(71, onFinish = w -> runOnUiThread(() -> {
            this.onFinishDispense();
        }));
        this.ev.vmDispenser.once(72, onError = v -> runOnUiThread(() -> {
            this.onErrorDispense();
        }));
     }

    @Override
    protected void onDestroy() {
        // The handlers sit on the app's shared hub; a screen that is gone drops them.
        if (ev != null) {
            ev.vmDispenser.off(70, onProgress);
            ev.vmDispenser.off(71, onFinish);
            ev.vmDispenser.off(72, onError);
        }
        super.onDestroy();
    }

    /**
     * Whatever path it is called from, dispensing starts only when this 5 s timer ends. For
     * example, with dispensing true, the thank-you view shows for 5 s, then the dispensing view
     * appears and proceed() runs on the hub's processor.
     */
    public void timerApproved(boolean dispensing){

        this.view_approved.setVisibility(View.VISIBLE);
        view_dispensing.setVisibility(View.GONE);
        view_xox_transaction.setVisibility(View.GONE);
        view_thank_you.setVisibility(View.GONE);

        if(dispensing) {
            this.view_approved.setVisibility(View.GONE);
            view_xox_transaction.setVisibility(View.GONE);
            view_thank_you.setVisibility(View.VISIBLE);
        }

        new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
                long count = millisUntilFinished / 1000;
                Log.d(LOG_TAG,"timerApproved() - sec -> " + count);
            }
            public void onFinish() {
                view_approved.setVisibility(View.GONE);
                view_dispensing.setVisibility(View.VISIBLE);
                view_xox_transaction.setVisibility(View.GONE);
                view_thank_you.setVisibility(View.GONE);

                // Reads the processor from the hub when the timer ends, which is the one onResume
                // placed there unless something replaced it meanwhile.
                ev.vmDispenser.get().proceed();
            }
        }.start();
    }


    /**
     * Logs completion at once, keeps the thank-you view up for 5 s (reapplied on each tick), then
     * reports a successful dispense to the validation screen.
     */
    public void onFinishDispense(){
        LogToI3d.progress(order.order_id, CURRENT_PROCESS_COMPLETED, CURRENT_STATUS_COMPLETED,
                "Dispense complete");
        new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
                // GONE
                view_approved.setVisibility(View.GONE);
                view_dispensing.setVisibility(View.GONE);
                view_xox_transaction.setVisibility(View.GONE);
                view_thank_you.setVisibility(View.VISIBLE);
            }

            public void onFinish() {
                toBackActivityValidate("1",true, "", "00");
            }
        }.start();
    }

    /**
     * For 30 s it shows the error text with the order number in the progress text view, which
     * stays inside the visible dispensing view. It then reports the dispense as failed.
     */
    public void onErrorDispense(){
        new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                txt_dispense_progress.setText("Dispense error! \nplease contact support@vending.example\nOrder No: " + ev.orderMetaData.get().order_id + "\n");
                // view
                view_approved.setVisibility(View.GONE);
                view_xox_transaction.setVisibility(View.GONE);
            }

            public void onFinish() {
                toBackActivityValidate("1",false, "", "00");
            }
        }.start();
    }

    /**
     * Builds the callback JSON with single quotes and then switches them to double quotes. For
     * example, order 123 with isSuccess false gives
     * {"code":"Completed","orderid":"123","dispense_status":false,"payment_status":true}, and
     * payment_status is always true. The intent names ActivityListOrder as the next step and
     * carries isComplete.
     */
    public void toBackActivityValidate(String isComplete, boolean isSuccess, String recordid, String message){

        String callback = "{'code':'Completed','orderid':'"+UserPreference.getStringShared("ORDER_ID")+"','dispense_status':"+isSuccess+",'payment_status':true}";

        Intent intent = new Intent(context, ActivityValidation.class);
        intent.putExtra("i3SOS", "ActivityListOrder");
        intent.putExtra("data", callback.replace("'", "\""));
        intent.putExtra("isComplete", isComplete);
        startActivity(intent);
        finish();
    }

    public void onStartDispensingProduct(OrderMetaData.DispenseStock w, Integer finalItem){
        // For example, sequence 2 with finalItem 3 reads "item 2 of 3" under the product name.
        this.txt_dispense_progress.setText("Dispense " + w.product_name + "\nitem " + w.sequence + " of " + finalItem);
    }

}
