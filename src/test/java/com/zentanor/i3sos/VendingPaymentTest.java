/*
 * Runs the whole intake path through the App: ActivityValidation takes the caller's intent, stores
 * the order, and opens PaymentActivity, whose cancel, countdown and settings paths end by handing
 * the order back to the caller. order() builds the intent from a fixed set of extras and the META
 * order, with per-test changes applied as name/value pairs. The checks read SharedPreferences,
 * SysPara, the App's VendingEvents, the views on the top activity, and the requests the stub
 * servers recorded. The request log is cleared before each test, and logged() polls it because the
 * log posts run on the app's own thread.
 */
package com.zentanor.i3sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrirex.vending.comm.VendingEvents;
import com.lorrirex.vending.utils.SysPara;
import com.zentanor.i3sos.settings.ActivitySettings;
import com.zentanor.i3sos.testing.AppDriver;
import com.zentanor.i3sos.testing.AppTestRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Iterator;

import stubs.StubServers;

/** The jobs through the real App: order intake, the payment screen, cancel and hand-back, the terminal-ID setting. */
@RunWith(AppTestRunner.class)
public class VendingPaymentTest {
    private static final String CALLER = "com.lorrirex.fmt";
    /**
     * Two products, Cola at 5 and two Chips at 7.5, give a total of 12.5; with 0.5 tax the grand
     * total is 13. The single quotes become double quotes, and temp_order_json stays a JSON string
     * inside the object.
     */
    private static final String META = ("{'order_id':'100245','keycode':'VM0001','temp_order_json':"
            + "'[{\\'product_fullname\\':\\'Cola\\',\\'product_qty\\':1,\\'total_price\\':\\'5\\'},"
            + "{\\'product_fullname\\':\\'Chips\\',\\'product_qty\\':2,\\'total_price\\':\\'7.5\\'}]',"
            + "'vm':{'id':1,'keycode':'VM0001','vm_type_value':'B'},"
            + "'order':{'machine_order_id':'100245','total_price':'12.5','total_discount':'0','grand_total':'13',"
            + "'total_tax':'0.5','rounding':'0.00','dispense_required':0}}").replace('\'', '"');

    private final AppDriver driver = new AppDriver(CALLER);
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void clearRequests() {
        StubServers.clearRequests();
    }

    /** The calling app's intent: the example's extras, changed by name/value pairs (null removes). */
    private Intent order(String... changes) throws Exception {
        // The extras are read from single-quoted JSON, which org.json accepts, and every value is
        // a string, including the TRUE/FALSE pay flags.
        JSONObject extras = new JSONObject("{'order_id':'100245','keycode':'VM0001','subtotal':'12.5','grandTotal':'13',"
                + "'totalTax':'0.5','round':'0.00','domain':'http://order-api.example/i3d/api','PROCESS':'FOOD_AND_BEVERAGE',"
                + "'RETURN_PACKAGE':'" + CALLER + "','RETURN_CALLBACK':'cb','PAYMENT_TERMINAL_ID':'T0001',"
                + "'PAY_CREDITDEBIT_CARD':'TRUE','PAY_EWALLET_QR':'TRUE'}");
        extras.put("ORDER_META_DATA", META);
        // Changes come in pairs of name and value, and an odd count throws at changes[i + 1]; for
        // example order("PAYMENT_TERMINAL_ID", null) drops the terminal id, and order("keycode",
        // "VM0001TEST") replaces the keycode.
        for (int i = 0; i < changes.length; i += 2) {
            if (changes[i + 1] == null) extras.remove(changes[i]);
            else extras.put(changes[i], changes[i + 1]);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, ActivityValidation.class));
        for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
            String k = it.next();
            // Every extra is put as a String through getString, so the app sees them as string
            // extras.
            intent.putExtra(k, extras.getString(k));
        }
        return intent;
    }

    private SharedPreferences prefs(String file) {
        return app.getSharedPreferences(file, 0);
    }

    /** Waits (the log posts run on the app's own thread) until the stand-in got that value. */
    private static boolean logged(String host, String path, String name, String value) throws InterruptedException {
        // Up to 100 rounds with a 50 ms sleep, about 5 seconds in all; a request matches on its
        // query parameter or its form field.
        for (int i = 0; i < 100; i++) {
            for (StubServers.Request r : StubServers.requests(host, path)) {
                if (value.equals(r.param(name)) || value.equals(r.form(name))) return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private boolean shown(int id) {
        // Checks only this view's own visibility, not whether its parents are shown.
        return driver.top().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void orderIntakeStoresTheOrderAndOpensThePaymentScreen() throws Exception {
        // start returns the top activity, which is PaymentActivity once ActivityValidation has
        // passed the order on.
        assertTrue(driver.start(order()) instanceof PaymentActivity);

        assertEquals("100245", prefs("MyPrefsFile").getString("ORDER_ID", null));
        // A grand total of "13" is stored with two decimals as "13.00".
        assertEquals("13.00", prefs("MyPrefsFile").getString("ORDER_GRAND_TOTAL", null));
        assertEquals("T0001", prefs("TerminalPrefsFile").getString("SETTINGS_TERMINAL_ID", null));
        // The domain extra is kept with a trailing slash added.
        assertEquals("http://order-api.example/i3d/api/", SysPara.ORDER_API_PATH);
        VendingEvents ev = ((App) app).getEvent();
        assertEquals("13.00", ev.orderMetaData.get().total);
        assertEquals("100245", ev.payment.get().orderId);
        assertEquals("/dev/ttyXRUSB2", SysPara.DEV_TTY_DBCR_TERMINAL);
        // The order-process log on localhost:9090 receives curr_process_id 25 at intake.
        assertTrue(logged("localhost:9090", "/i3d/vending/api/order_process", "curr_process_id", "25"));
        assertTrue(logged("applogs.example", "/content/0184/api/app_logs.php", "log_type", "ORDER_META_DATA"));
    }

    @Test
    public void intakeMapsRetailDispenseAndAllowsAnAbsentTerminalId() throws Exception {
        // A new String, as an extra that came through a parcel: not the interned literal.
        assertTrue(driver.start(order("PROCESS", new String("RETAIL_PAYMENT_DISPENSE"), "PAYMENT_TERMINAL_ID", null))
                instanceof PaymentActivity);
        // RETAIL_PAYMENT_DISPENSE is stored as FOOD_AND_BEVERAGE even when the string is not the
        // interned literal, and the F&B tax view shows.
        assertEquals("FOOD_AND_BEVERAGE", prefs("MyPrefsFile").getString("PROCESS", null));
        assertTrue(shown(R.id.view_tax_fnb));
    }

    @Test
    public void intakeWithoutOrderOrMetaDataEnds() throws Exception {
        // Without ORDER_META_DATA an alert shows, and its positive button ends the app, so no
        // activity is left on top.
        driver.start(order("ORDER_META_DATA", null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.advance(100);
        assertEquals(null, driver.top());

        AppDriver noOrder = new AppDriver(CALLER);
        noOrder.start(new Intent().setComponent(new ComponentName(app, ActivityValidation.class)));
        // An intent with no extras at all ends with exit status 0.
        assertEquals(Integer.valueOf(0), noOrder.exitStatus);
    }

    @Test
    public void intakeWithMetaDataThatDoesNotParseEnds() throws Exception {
        // Metadata cut off mid-object fails to parse, and intake ends with no screen left.
        driver.start(order("ORDER_META_DATA", "{'order_id':"));
        driver.advance(100);
        assertEquals(null, driver.top());
    }

    @Test
    public void paymentScreenShowsRowsTotalsAndTheAllowedButtons() throws Exception {
        driver.start(order());
        LinearLayout rows = driver.top().findViewById(R.id.layout_order_list);
        // One row per entry in temp_order_json, in the same order.
        assertEquals(2, rows.getChildCount());
        assertEquals("Chips", ((TextView) rows.getChildAt(1).findViewById(R.id.txt_product)).getText().toString());
        // Row prices are shown with the RM prefix and two decimals, 7.5 becoming "RM 7.50".
        assertEquals("RM 7.50", ((TextView) rows.getChildAt(1).findViewById(R.id.txt_price)).getText().toString());
        assertEquals("12.50", driver.text(R.id.txt_subtotal));
        assertEquals("0.50", driver.text(R.id.txt_tax));
        assertEquals("RM 13.00", driver.text(R.id.txt_total));
        String title = driver.text(R.id.txt_title_order);
        // The countdown is taken from the digits in the title, and right after start it must lie
        // above 100 and at most 120 seconds.
        int left = Integer.parseInt(title.replaceAll("\\D", ""));
        assertTrue(title, left > 100 && left <= 120);
        driver.advance(2000);
        // After 2000 ms of driver time the count is exactly two lower.
        assertEquals("Your Selection (" + (left - 2) + ")", driver.text(R.id.txt_title_order));
        assertTrue(shown(R.id.btn_paywave) && shown(R.id.btn_ewallet));
        // Pantry QR and dev pay are off by default, while card and e-wallet follow their TRUE
        // flags.
        assertFalse(shown(R.id.btn_scan_qrcode_pantry) || shown(R.id.btn_dev_pay));
        assertTrue(logged("monitor.example", "/api/beacon", "page", "PAYMENT_LIST_ORDER"));

        driver.top().findViewById(R.id.btn_terms).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        // The terms dialog text starts with "General".
        assertTrue(((TextView) terms.findViewById(R.id.txt_term_condition)).getText().toString().startsWith("General"));
        terms.findViewById(R.id.btn_close_terms).performClick();
        assertFalse(terms.isShowing());
    }

    @Test
    public void payButtonsFollowTheFlagsAndTheKeycode() throws Exception {
        // The TEST keycode shows dev pay, PAY_PANTRY_QR shows pantry QR, card FALSE hides paywave,
        // and removing PAY_EWALLET_QR hides the e-wallet button.
        driver.start(order("keycode", "VM0001TEST", "PROCESS", "TOPUP_PAYMENT", "PAY_PANTRY_QR", "TRUE",
                "PAY_CREDITDEBIT_CARD", "FALSE", "PAY_EWALLET_QR", null));
        assertTrue(shown(R.id.btn_scan_qrcode_pantry) && shown(R.id.btn_dev_pay));
        // The F&B tax view is hidden for TOPUP_PAYMENT.
        assertFalse(shown(R.id.btn_paywave) || shown(R.id.btn_ewallet) || shown(R.id.view_tax_fnb));
    }

    /**
     * Shared end check: the caller gets order_id, RETURN_CALLBACK and PROCESS back, DATA has code
     * "Cancel Order" with payment_status false, the exit status is 0, and curr_process_id 23 is
     * logged.
     */
    private void assertCancelHandedBack() throws Exception {
        Intent back = driver.handBackTo(CALLER);
        assertNotNull(back);
        assertEquals("100245", back.getStringExtra("order_id"));
        assertEquals("cb", back.getStringExtra("RETURN_CALLBACK"));
        assertEquals("FOOD_AND_BEVERAGE", back.getStringExtra("PROCESS"));
        JSONObject data = new JSONObject(back.getStringExtra("DATA"));
        assertEquals("Cancel Order", data.getString("code"));
        assertFalse(data.getBoolean("payment_status"));
        assertEquals(Integer.valueOf(0), driver.exitStatus);
        assertTrue(logged("localhost:9090", "/i3d/vending/api/order_process", "curr_process_id", "23"));
    }

    @Test
    public void cancelHandsTheOrderBackUnpaid() throws Exception {
        driver.start(order());
        driver.top().findViewById(R.id.btn_cancel_payment).performClick();
        driver.advance(100);
        // Cancel first returns to ActivityValidation, which shows the intent data, before the
        // hand-back.
        assertTrue(driver.top() instanceof ActivityValidation);
        assertTrue(driver.text(R.id.txt_intent_data).contains("\"payment_status\":false"));
        // The hand-back to the caller comes only after a further delay, so the driver advances
        // 1500 ms.
        driver.advance(1500);
        assertCancelHandedBack();
    }

    @Test
    public void countdownEndCancelsTheOrder() throws Exception {
        driver.start(order());
        // Even at 121 s, past a countdown of at most 120 s, the payment screen is still there; the
        // cancel follows within the next 3000 ms.
        driver.advance(121_000);
        assertTrue(driver.top() instanceof PaymentActivity);
        driver.advance(3000);
        assertTrue(((App) app).getEvent().orderMetaData.get().isPaymentHasCancelled());
        assertCancelHandedBack();
    }

    @Test
    public void pantryTapRefusedInTheLastTwoSecondsLeavesTheTimeoutRunning() throws Exception {
        driver.start(order("PAY_PANTRY_QR", "TRUE"));
        // At 120.5 s at most 2 s are left, and the title no longer carries a count.
        driver.advance(120_500);
        assertEquals("Your Selection", driver.text(R.id.txt_title_order)); // 2 s or less left
        driver.top().findViewById(R.id.btn_scan_qrcode_pantry).performClick();
        driver.advance(100);
        // The pantry tap is refused, so the screen stays and the timeout still cancels the order.
        assertTrue(driver.top() instanceof PaymentActivity);
        driver.advance(3500);
        assertTrue(((App) app).getEvent().orderMetaData.get().isPaymentHasCancelled());
        assertCancelHandedBack();
    }

    @Test
    public void terminalIdSettingSavesTheKeyTheAppReads() throws Exception {
        driver.start(order("PAYMENT_TERMINAL_ID", ""));
        // An empty terminal id shows the terminal error view with its settings button.
        assertTrue(shown(R.id.view_error_terminal));
        driver.top().findViewById(R.id.btn_setting).performClick();
        driver.advance(100);
        assertTrue(driver.top() instanceof ActivitySettings);
        ((EditText) driver.top().findViewById(R.id.edt_terminal_id)).setText("T0042");
        driver.top().findViewById(R.id.btn_save).performClick();
        // After saving, the app ends within 5500 ms with status 0, and the id is stored under
        // SETTINGS_TERMINAL_ID, the key intake writes.
        driver.advance(5500);
        assertEquals(Integer.valueOf(0), driver.exitStatus);
        assertEquals("T0042", prefs("TerminalPrefsFile").getString("SETTINGS_TERMINAL_ID", null));
    }
}
