/*
 * Runs the e-wallet QR payment against a stub payment API. The calling app's order enters through
 * ActivityValidation, the payment screen opens the QR screen, a scanned code is charged, and the
 * results are read from the event holders the application exposes. The stub approves only cart ids
 * marked paid, so a charge whose id was not marked is declined. The tests check the form fields of
 * charge and query requests, the Payment and order metadata state, timeouts back to the payment
 * screen, the payment log post, the older list-order screen and the request signature.
 */
package com.zentanor.i3sos.payewallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lorrirex.vending.comm.ComAssistant.QrScanner;
import com.lorrirex.vending.comm.VendingEvents;
import com.lorrirex.vending.comm.gkashewallet.GKashEWalletProcessor;
import com.lorrirex.vending.comm.gkashrevalidate.GKashPaidStatus;
import com.lorrirex.vending.data.Payment;
import com.zentanor.i3sos.ActivityListOrder;
import com.zentanor.i3sos.ActivityValidation;
import com.zentanor.i3sos.App;
import com.zentanor.i3sos.PaymentActivity;
import com.zentanor.i3sos.R;
import com.zentanor.i3sos.ewallet.ActivityGKashEWallet;
import com.zentanor.i3sos.settings.ActivitySettings;
import com.zentanor.i3sos.testing.AppDriver;
import com.zentanor.i3sos.testing.AppTestRunner;
import com.zentanor.i3sos.testing.Touch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import stubs.GKashServer;
import stubs.StubServers;

/** Paying by e-wallet QR through the GKash API, the payment status check, the older list-order flow. */
@RunWith(AppTestRunner.class)
public class EWalletPaymentTest {
    /**
     * A scanned payload that the tests expect to see unchanged in the charge's wechatauthcode
     * field.
     */
    static final String CODE = "281011021543973078405955";

    private final AppDriver driver = new AppDriver("com.lorrirex.fmt");
    /**
     * Taken from the application after the payment screen opens; its holders are read with get().
     */
    private VendingEvents ev;

    @Before
    public void reset() {
        GKashServer.reset();
        StubServers.clearRequests();
    }

    /** The calling app's order of RM 12.50 (order 100245, QR scanner on a TYPE_B board), e-wallet and pantry allowed. */
    public static Intent order(int dispenseRequired) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // org.json accepts single-quoted keys and values, which keeps the escaping short; the
        // nested order_data and temp_order_json stay strings inside the object.
        JSONObject meta = new JSONObject("{'order_id':'100245','keycode':'VM0001','order_data':'{\"items\":2}',"
                + "'temp_order_json':'[{\"product_fullname\":\"Cola\",\"product_qty\":1,\"total_price\":\"12.5\"}]',"
                + "'vm':{'id':1,'keycode':'VM0001','vm_type_value':'B','payment_terminal':'T0001'},"
                + "'order':{'machine_order_id':'100245','keycode':'VM0001','total_price':'12.5','total_discount':'0',"
                + "'grand_total':'12.5','total_tax':'0','rounding':'0.00','dispense_required':" + dispenseRequired + "}}");
        JSONObject extras = new JSONObject("{'order_id':'100245','keycode':'VM0001','subtotal':'12.5','grandTotal':'12.5',"
                + "'totalTax':'0','round':'0.00','domain':'http://order-api.example/i3d/api','PROCESS':'FOOD_AND_BEVERAGE',"
                + "'RETURN_PACKAGE':'com.lorrirex.fmt','RETURN_CALLBACK':'cb','PAYMENT_TERMINAL_ID':'T0001',"
                + "'PAY_EWALLET_QR':'TRUE','PAY_PANTRY_QR':'TRUE'}");
        // The whole metadata travels as one string extra, with dispense_required set from the
        // parameter.
        extras.put("ORDER_META_DATA", meta.toString());
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, ActivityValidation.class));
        // Every value, including the TRUE flags, is put with getString, so all extras are strings.
        for (java.util.Iterator<String> it = extras.keys(); it.hasNext(); ) {
            String k = it.next();
            intent.putExtra(k, extras.getString(k));
        }
        return intent;
    }

    private void openEWallet(int dispenseRequired) throws Exception {
        openEWallet(order(dispenseRequired));
    }

    private void openEWallet(Intent order) throws Exception {
        // start returns the payment screen, so validation has already passed the order on within
        // the start call.
        assertTrue(driver.start(order) instanceof PaymentActivity);
        ev = ((App) RuntimeEnvironment.getApplication()).getEvent();
        driver.top().findViewById(R.id.btn_ewallet).performClick();
        driver.advance(100);
        assertTrue(driver.top() instanceof GKashEWalletActivity);
    }

    private List<StubServers.Request> charges() {
        return StubServers.requests("api.gkash.my", "/api/payment/submit");
    }

    /** The cart id is the order id and the minute and second of the charge: each one of the next 30 seconds pays. */
    private static void payTheNextThirtySeconds() {
        long now = new Date().getTime();
        // Marks 30 ids so that a charge made at any point in the next 30 seconds matches: at
        // 12:34:58 they run 1002453458, 1002453459, 1002453500 and on.
        for (int s = 0; s < 30; s++) GKashServer.setPaid("100245" + new SimpleDateFormat("mmss").format(new Date(now + s * 1000L)));
    }

    private List<StubServers.Request> paymentLogs() {
        return StubServers.requests("localhost:9090", "/i3d/vending/api/payment_log");
    }

    @Test
    public void declinedChargeShowsTheDescriptionThenReturnsToThePaymentScreen() throws Exception {
        openEWallet(0);
        QrScanner.scan(CODE);
        // The waiting view shows first, while the charge is in flight.
        assertTrue(driver.runUntil(3000, () -> String.valueOf(driver.text(R.id.vending_waiting_secondary))
                .startsWith("Processing your QR code")));
        assertTrue(driver.runUntil(10_000, () -> driver.text(R.id.vending_failed_main) != null));
        assertEquals("Payment declined by the e-wallet", driver.text(R.id.vending_failed_main));

        StubServers.Request charge = charges().get(0);
        assertEquals(CODE, charge.form("wechatauthcode"));
        assertEquals("T0001", charge.form("terminalID"));
        // The cart id is the order id followed by four digits, the mmss of the charge.
        assertTrue(charge.form("v_cartid").matches("100245\\d{4}"));
        // The 12.5 total is sent with two decimals.
        assertEquals("12.50", charge.form("v_amount"));
        Payment payment = ev.payment.get();
        assertFalse(payment.isPaid);
        assertEquals("GKASH_QRCODE", payment.method);

        // After 60.5 s on the failed view, the payment screen is back on top.
        driver.advance(60_500);
        assertTrue(driver.top() instanceof PaymentActivity);
    }

    @Test
    public void approvedChargeRecordsThePaymentAndStartsTheDispense() throws Exception {
        // dispense_required 1 makes the paid order also end up dispensed.
        openEWallet(1);
        payTheNextThirtySeconds();
        QrScanner.scan(CODE);
        assertTrue(driver.runUntil(10_000, () -> ev.orderMetaData.get().isPaid));

        Payment payment = ev.payment.get();
        assertEquals("GKASH_QRCODE", payment.method);
        // The recorded payment keeps the cart id that was charged.
        assertEquals(charges().get(0).form("v_cartid"), payment.cartId);
        assertTrue(payment.poRemId.startsWith("PO"));
        assertTrue(ev.orderMetaData.get().isDispensed);
    }

    @Test
    public void anOrderWithoutAPaymentTerminalShowsTheFailedView() throws Exception {
        Intent order = order(0);
        JSONObject meta = new JSONObject(order.getStringExtra("ORDER_META_DATA"));
        // Without a terminal id, the scan must fail before any charge is sent and clear the
        // ongoing flag.
        meta.getJSONObject("vm").remove("payment_terminal");
        openEWallet(order.putExtra("ORDER_META_DATA", meta.toString()));
        QrScanner.scan(CODE);
        assertTrue(driver.runUntil(10_000, () -> driver.text(R.id.vending_failed_main) != null));
        assertTrue(charges().isEmpty());
        assertFalse(ev.orderMetaData.get().isPaymentProcessIsOnGoing());
    }

    @Test
    public void thePaymentLogCarriesTheWholeTempOrderJson() throws Exception {
        // The log parameter must equal the whole JSON, ampersand included.
        String items = "[{\"product_fullname\":\"Fish & Chips\",\"product_qty\":1,\"total_price\":\"12.5\"}]";
        Intent order = order(0);
        JSONObject meta = new JSONObject(order.getStringExtra("ORDER_META_DATA")).put("temp_order_json", items);
        openEWallet(order.putExtra("ORDER_META_DATA", meta.toString()));
        payTheNextThirtySeconds();
        QrScanner.scan(CODE);
        assertTrue(driver.runUntil(10_000, () -> !paymentLogs().isEmpty()));
        assertTrue(ev.payment.get().isPaid);
        assertEquals(items, paymentLogs().get(0).param("temp_order_json"));
    }

    @Test
    public void theScreenTimesOutAfterAnotherScreenCameOverIt() throws Exception {
        openEWallet(0);
        // Settings is opened over the QR screen and then closed; the 61 s timeout must still
        // return to the payment screen.
        driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivitySettings.class));
        driver.top().finish();
        driver.advance(100);
        assertTrue(driver.top() instanceof GKashEWalletActivity);
        driver.advance(61_000);
        assertTrue(driver.top() instanceof PaymentActivity);
    }

    @Test
    public void retryFindsTheNewestPaidCartId() throws Exception {
        openEWallet(0);
        GKashPaidStatus status = ev.gKashPaymentStatus.get();
        // Seeds the status with an older id, so that Retry has two paid ids to choose from.
        status.setCartId("100245OLD");
        QrScanner.scan(CODE);
        assertTrue(driver.runUntil(10_000, () -> driver.text(R.id.vending_failed_main) != null));
        String cartId = charges().get(0).form("v_cartid");
        GKashServer.setPaid("100245OLD");
        GKashServer.setPaid(cartId);
        // Cleared so that only the query requests made by Retry are counted.
        StubServers.clearRequests();

        Touch.press("Retry");
        assertTrue(driver.runUntil(5000, () -> ev.orderMetaData.get().isPaid));
        assertTrue(status.isPaid());
        assertEquals(cartId, ev.payment.get().cartId);
        assertTrue(ev.payment.get().poRemId.startsWith("PO"));
        List<StubServers.Request> queries = StubServers.requests("api.gkash.my", "/api/payment/query");
        assertEquals(1, queries.size());
        // Retry makes exactly one query, and the newest paid id, the one just charged, becomes the
        // payment's cart id.
        assertEquals("12.50", queries.get(0).form("amount"));
    }

    @Test
    public void aSkippedScanOrAFailedPostLeavesTheScreenReadyForTheNext() throws Exception {
        openEWallet(0);
        GKashEWalletProcessor processor = ev.gKashEWallet.get();
        // While a payment is marked ongoing, hostToHost sends no charge.
        ev.orderMetaData.get().setPaymentProcessIsOnGoing();
        processor.hostToHost(CODE);
        assertTrue(charges().isEmpty());

        ev.orderMetaData.get().setPaymentProcessHasStopped();
        // A 502 HTML reply to the submit still counts as one charge.
        StubServers.route("api.gkash.my", "/api/payment/submit", r -> new StubServers.Reply(502, "text/html", "<html>Bad Gateway</html>"));
        try {
            processor.hostToHost(CODE);
        } finally {
            // Restores the payment stub's routes even if the call throws.
            GKashServer.install();
        }
        assertEquals(1, charges().size());
        driver.advance(100);
        assertTrue(driver.text(R.id.vending_failed_main) != null);
        // The failed view is shown and the ongoing flag is cleared, so the next scan can start a
        // charge.
        assertFalse(ev.orderMetaData.get().isPaymentProcessIsOnGoing());
    }

    @Test
    public void olderListOrderScreenRunsTheSameChargeAndCancelReturnsToIt() throws Exception {
        driver.start(order(0));
        // The validated order is started first; the older list screen is then opened on top of it.
        driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivityListOrder.class));
        driver.top().findViewById(R.id.btn_ewallet).performClick();
        driver.advance(100);
        assertTrue(driver.top() instanceof ActivityGKashEWallet);
        QrScanner.scan(CODE);
        assertTrue(driver.runUntil(10_000, () -> driver.text(R.id.txt_instruction_fail) != null));
        assertEquals("Payment declined by the e-wallet", driver.text(R.id.txt_instruction_fail));
        assertEquals(CODE, charges().get(0).form("wechatauthcode"));

        Touch.press("Cancel");
        driver.advance(100);
        // Cancel on the failed view returns to the list screen.
        assertTrue(driver.top() instanceof ActivityListOrder);
    }

    /**
     * Some inputs are passed in lower case; by the test name they are upper-cased before hashing,
     * and the expected 128-digit hex value keeps its leading zeros.
     */
    @Test
    public void signatureIsTheZeroPaddedSha512OfTheUpperCasedFields() {
        // This digest starts with two zero digits, which the hex conversion drops.
        assertEquals("007126e5f155742d61bc6404484bfa44553e1a2457b409b99d29df09c5586ec55d0329f3bb1c1aa9279ea86330014064e042822f3a16fba2ca5fb293b9892d27",
                GKashEWalletProcessor.signatureSHA512("key", "cid", "a10083", "1250", "myr"));
    }
}
