/*
 * Application object that, at startup, sets up crash reporting, both preference stores and the log
 * sender, writes the log endpoint settings, then builds the vending event hub and the vending
 * devices bound to it. The hub carries a one-time listener for event 90 that runs onDispense on
 * the main thread. onDispense reads the PROCESS preference and the order metadata, then opens the
 * dispense screen, returns to the payment screen, or hands the result to the validation screen.
 * The event hub, the application context and the preference stores are shared by these methods.
 */
package com.zentanor.i3sos;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import com.lorrirex.vending.comm.VendingDevices;
import com.lorrirex.vending.comm.VendingEvents;
import com.lorrirex.vending.comm.gkashdebitcredit.GKashResponse;
import com.lorrirex.vending.log.LogSender;
import com.lorrirex.vending.log.LogToApp;
import com.lorrirex.vending.log.LogToI3d;
import com.lorrirex.vending.utils.Const;
import com.zentanor.i3sos.settings.UserPreferenceTerminal;
import com.zentanor.i3sos.vmdispense.DispenseActivity;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are posted with 30-second connection and socket timeouts, and the user sees a
 * toast rather than a dialog.
 */
@ReportsCrashes(formUri = "http://crashreports.example/acra/submit.php",
        connectionTimeout = 30000,
        socketTimeout = 30000,
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text)
public class App extends I3dsosApp implements VendingEvents.Interface {

    private static final String LOG_TAG = "App";

    /**
     * Fields share the names of their types; each is built here but only usable after onCreate
     * calls its init.
     */
    public UserPreferenceTerminal UserPreferenceTerminal = new UserPreferenceTerminal();
    public UserPreference UserPreference = new UserPreference();

    /**
     * Application context, set in onCreate; every screen launch below uses it.
     */
    private Context context;

    // logs
    public static final String LOG_RS232 = "RS232";

    /**
     * Stays null until onCreate finishes.
     */
    private VendingDevices vendingDevices;

    @Override
    public VendingDevices getVendingDevices() {
        return vendingDevices;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        ACRA.init(this);

        // Build version name
        Const.BUILD_VERSION_NAME = BuildConfig.VERSION_NAME;

        //User Preference i3SOS Terminal setting
        UserPreferenceTerminal.init(this);

        //UserPreference i3sos application
        UserPreference.init(context);
        LogSender.init(context);

        // PAYMENT LOG
        UserPreferenceTerminal.putString("SETTINGS_PAYMENT_LOG", "http://localhost:9090/i3d/vending/api/payment_log?");
        // DISPENSE LOG
        UserPreferenceTerminal.putString("SETTINGS_DISPENSE_LOG", "http://localhost:9090/i3d/vending/api/dispense_log?");
        // PAYMENT PROGRESS LOG
        UserPreferenceTerminal.putString("SETTINGS_PROGRESS_LOG", "http://localhost:9090/i3d/vending/api/order_process?");
        // I3D / I3SOS LOG
        UserPreferenceTerminal.putString("SETTINGS_I3SOS_LOG", "https://applogs.example/content/0184/api/app_logs.php?");

        // No device-specific setup for rk3399 / rk3288 boards
        if(Build.DEVICE.toLowerCase(Locale.ROOT).contains("rk3399")) {
        }
        else if(Build.DEVICE.toLowerCase(Locale.ROOT).contains("rk3288")) {
        }

        // Must run before the VendingDevices constructor, which receives getEvent(); called
        // earlier, it would receive null.
        setupEvents();

        // Initialize Vending Devices
        vendingDevices = new VendingDevices(this, getEvent());

    }

    /**
     * Built on the first getOkHttpClient call and reused afterwards, with 300-second connect, read
     * and write timeouts.
     */
    private OkHttpClient okHttpClient;
    @Override
    public OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(300L, TimeUnit.SECONDS)
                    .readTimeout(300L, TimeUnit.SECONDS)
                    .writeTimeout(300L, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

    /**
     * Replaced by a fresh instance whenever resetEvent runs.
     */
    private VendingEvents ev;
    @Override
    public VendingEvents getEvent() {
        return ev;
    }

    private void setupEvents() {
        // The hub takes this Application, which implements VendingEvents.Interface.
        ev = new VendingEvents(this);

        // 90: the order is paid. The payment may be recorded on any thread (serial, HTTP); the
        // screens and timers of onDispense need the main thread.
        ev.vm.once(90, o -> ev.handler.post(this::onDispense));
    }


    /**
     * Routes a paid order. If PROCESS is missing or empty, it logs a cancel and reopens the
     * payment screen. If the order needs dispensing and the process is one of four dispensing
     * kinds, it opens the dispense screen. Any other order goes to the validation screen as
     * complete and paid.
     */
    public void onDispense() {

        // action progress log
        LogToI3d.progress(
                ev.orderMetaData.get().order_id,
                "24",
                "2",
                "Dispense done " + ""
        );

        String process = UserPreference.getStringShared("PROCESS");

        if(process == null || process.equals("")) {
            onBackToActivityListOrder();
        }
        else {
            Log.d(LOG_TAG, "ReadyToDispenses() - " + process);
            // A paid order that needs no dispensing is handed back like the other processes.
            if (process != null && ev.orderMetaData.get().order.dispense_required.equals(1) && (process.equals("FOOD_AND_BEVERAGE")
                    || process.equals("RETAIL_PAYMENT_DISPENSE")
                    || process.equals("DISPENSE")
                    || process.equals("VOUCHER_REDEEM"))
            ) {
                // NEW_TASK is required when starting an activity from an Application context;
                // CLEAR_TASK drops the earlier screens from that task.
                Intent intent = new Intent(context, DispenseActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {

                // The card terminal's response, read before branching so that the timer's onFinish
                // uses the same captured value; empty when no card screen ran. Its quotes are
                // dropped: the hand-back's JSON is written with single quotes.
                GKashResponse gk = ev.gKashDbCr.get() == null ? null : ev.gKashDbCr.get().getResponse();
                String response = gk == null ? "" : gk.toString().replace("'", "");


                // Top-up orders wait three seconds before the hand-back; other processes hand back
                // at once.
                if (process == "TOPUP_PAYMENT" || process.equals("TOPUP_PAYMENT")) {
                    // Created on the main thread, where onDispense is posted, so onTick and
                    // onFinish run there too; onTick only logs the seconds left.
                    new CountDownTimer(3000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            Log.d(LOG_TAG, "View " + millisUntilFinished / 1000);
                        }

                        @Override
                        public void onFinish() {
                            toBackActivityValidate("1", true, "", response);
                        }
                    }.start();
                } else {
                    toBackActivityValidate("1", true, "", response);
                }
            }
        }
    }

    public void onBackToActivityListOrder()
    {

        // The JSON is written with single quotes and then turned into double quotes, so any single
        // quote inside ORDER_ID also becomes a double quote.
        _LogToApp("Cancel", ("{'code':'Cancel credit/debit Payment','orderid':'" + UserPreference.getStringShared("ORDER_ID") + "','payment_type':'GKASH_TERMINAL'}").replace("'", "\""));

        // NEW_TASK is needed here because the launch comes from the Application context.
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Builds the hand-back JSON and passes it to ActivityValidation as the "data" extra. For
     * example, ORDER_ID "A1", status true, empty command and response give
     * "orderid":"A1","payment_status":true,"command":"","response":"". The status is written
     * unquoted as a JSON boolean.
     */
    public void toBackActivityValidate(String isComplete, boolean paymentStatus, String command, String response)
    {
        String data = "{'code':'Cancel Payment','orderid':'" + UserPreference.getStringShared("ORDER_ID")
                + "','payment_type':'GKASH_TERMINAL'"
                + ",'payment_status':" + paymentStatus
                + ",'command':'" + command.trim()
                + "','response':'" + response.trim()
                + "'}";

        Intent intent = new Intent(context, ActivityValidation.class);
        intent.putExtra("i3SOS", "ActivityListOrder");
        intent.putExtra("data", data.replace("'", "\""));
        intent.putExtra("isComplete", isComplete);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    //----------------------------------------------------------------------

    // Utility function to send logs to our backend server
    public void _LogToApp(String tag, String remark) {
        // Errors from reading preferences or sending are printed and swallowed, so a failed log
        // never interrupts the payment or dispense flow.
        try {
            UserPreference.getStringShared("ORDER_DATETIME");
            LogToApp.send("i3DVMGKash",
                 tag,
                 UserPreference.getStringShared("ORDER_ID"),
                 UserPreference.getStringShared("ORDER_KEYCODE"),
                 remark,
                 UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON"),
                 "GKASH_TERMINAL"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, "_LogToApp = ");
    }

    /**
     * Only the event hub is replaced, and the once-listener for 90 is registered again on it.
     * vendingDevices, built in onCreate from the earlier getEvent() result, is left as is.
     */
    public void resetEvent() {
        ev = null;

        setupEvents();
    }

    /**
     * Build-time constant, "TYPE_B" in this build's BuildConfig.
     */
    @Override
    public String getVmBuildType() {
        return BuildConfig.VM_TYPE;
    }

}
