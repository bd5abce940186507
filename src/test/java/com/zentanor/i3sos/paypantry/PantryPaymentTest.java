package com.zentanor.i3sos.paypantry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.lorrirex.vending.comm.ComAssistant.QrScanner;
import com.valvoto.debug.ActivityDebug;
import com.lorrirex.vending.comm.VendingEvents;
import com.lorrirex.vending.data.Payment;
import com.zentanor.i3sos.App;
import com.zentanor.i3sos.PaymentActivity;
import com.zentanor.i3sos.R;
import com.zentanor.i3sos.pantry.ActivityPantryScanQrCode;
import com.zentanor.i3sos.payewallet.EWalletPaymentTest;
import com.zentanor.i3sos.testing.AppDriver;
import com.zentanor.i3sos.testing.AppTestRunner;
import com.zentanor.i3sos.testing.Touch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.PantryServer;
import stubs.StubServers;

/** Paying by corporate pantry QR, on the pantry screen and on the older one; the debug screen's verify call. */
@RunWith(AppTestRunner.class)
public class PantryPaymentTest {
    /**
     * The scanned code; the stub server accepts it only after a test has registered it with
     * PantryServer.
     */
    private static final String QR = "PANTRY-7f3a9c21";

    /**
     * The constructor registers the calling package as installed, so the app's hand-backs to it
     * resolve.
     */
    private final AppDriver driver = new AppDriver("com.lorrirex.fmt");
    /**
     * Set only after a screen has started, because the App holds the order's events from then on.
     */
    private VendingEvents ev;

    @Before
    public void reset() {
        // Without this reset a registration from an earlier test would make a refusal test pass
        // the verify.
        PantryServer.reset();
        // This keeps requests(...).get(0) pointing at this test's verify call rather than an
        // earlier one.
        StubServers.clearRequests();
    }

    /**
     * The argument is handed to EWalletPaymentTest.order; with 1 the accepted test also ends with
     * the order dispensed.
     */
    private void openPantry(int dispenseRequired) throws Exception {
        openPantry(EWalletPaymentTest.order(dispenseRequired));
    }

    private void openPantry(Intent order) throws Exception {
        // Precondition: the Intent must open PaymentActivity, or the pantry button below would not
        // be found.
        assertTrue(driver.start(order) instanceof PaymentActivity);
        ev = ((App) RuntimeEnvironment.getApplication()).getEvent();
        driver.top().findViewById(R.id.btn_scan_qrcode_pantry).performClick();
        // The 100 ms of looper clock let the driver launch the screen that the click asked for.
        driver.advance(100);
        assertTrue(driver.top() instanceof PantryScanActivity);
    }

    @Test
    public void refusedQrShowsTheMessageAndRetryScansAgain() throws Exception {
        openPantry(0);
        QrScanner.scan(QR);
        // runUntil runs in real time, so the verify reply from another thread has time to arrive;
        // text() stays null while the view is hidden.
        assertTrue(driver.runUntil(10_000, () -> driver.text(R.id.vending_failed_secondary) != null));
        assertEquals("Payment status failed.", driver.text(R.id.vending_failed_main));
        assertEquals("Invalid pantry QR code", driver.text(R.id.vending_failed_secondary));

        // The form fields come from the order, and its value 12.50 is the same amount later shown
        // as RM 12.50.
        StubServers.Request verify = StubServers.requests("vending-api.example", "/pantry/").get(0);
        assertEquals(QR, verify.form("qr_code_data"));
        assertEquals("VM0001", verify.form("keycode"));
        assertEquals("100245", verify.form("order_id"));
        assertEquals("{\"items\":2}", verify.form("order_data"));
        assertEquals("12.50", verify.form("value"));
        // A refused code still leaves a payment with the pantry method, not paid.
        Payment payment = ev.payment.get();
        assertFalse(payment.isPaid);
        assertEquals("PANTRY_QRCODE", payment.method);

        Touch.press("Retry");
        driver.advance(100);
        assertTrue(driver.top() instanceof PantryScanActivity);
        assertEquals("Scan your pantry QR code.", driver.text(R.id.vending_waiting_main));
    }

    @Test
    public void anOrderWithoutOrderDataShowsTheFailedView() throws Exception {
        Intent order = EWalletPaymentTest.order(0);
        JSONObject meta = new JSONObject(order.getStringExtra("ORDER_META_DATA"));
        // With order_data removed, the scan fails before any verify request is sent, as the empty
        // request list below confirms.
        meta.remove("order_data");
        openPantry(order.putExtra("ORDER_META_DATA", meta.toString()));
        QrScanner.scan(QR);
        assertTrue(driver.runUntil(10_000, () -> driver.text(R.id.vending_failed_secondary) != null));
        assertTrue(StubServers.requests("vending-api.example", "/pantry/").isEmpty());
        assertFalse(ev.payment.get().isPaid);
    }

    @Test
    public void registeredQrShowsTheStaffAndRecordsThePaymentFiveSecondsLater() throws Exception {
        PantryServer.register(QR, "Aina Rahman", "aina@corp.example", "Corp Sdn Bhd");
        openPantry(1);
        QrScanner.scan(QR);
        // String.valueOf turns the null of a hidden view into "null", so the check can run before
        // the text appears.
        assertTrue(driver.runUntil(10_000, () -> String.valueOf(driver.text(R.id.vending_waiting_main)).contains("Aina")));
        assertEquals("Payment of RM 12.50 approved\nAina Rahman\naina@corp.example\nCorp Sdn Bhd",
                driver.text(R.id.vending_waiting_main));
        // The approved text shows first, while the order is not yet marked paid.
        assertFalse(ev.orderMetaData.get().isPaid);

        // The 7000 ms limit leaves room for the delay between approval and the order being marked
        // paid.
        assertTrue(driver.runUntil(7000, () -> ev.orderMetaData.get().isPaid));
        Payment payment = ev.payment.get();
        assertEquals("PANTRY_QRCODE", payment.method);
        assertTrue(payment.cartId.startsWith("PP"));
        // The reference joins TX with the order id 100245 and a dash.
        assertTrue(payment.poRemId.startsWith("TX100245-"));
        assertTrue(ev.orderMetaData.get().isDispensed);
    }

    @Test
    public void olderPantryScreenShowsTheStaff() throws Exception {
        PantryServer.register(QR, "Aina Rahman", "aina@corp.example", "Corp Sdn Bhd");
        // The order screen is started only so that the App holds this order's events; the older
        // screen is then opened directly.
        driver.start(EWalletPaymentTest.order(0));
        ev = ((App) RuntimeEnvironment.getApplication()).getEvent();
        driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivityPantryScanQrCode.class));
        QrScanner.scan(QR);
        assertTrue(driver.runUntil(10_000, () -> driver.text(R.id.txt_userview) != null));
        assertEquals("Payment of RM 12.50 approved\nAina Rahman\naina@corp.example\nCorp Sdn Bhd",
                driver.text(R.id.txt_userview));
        // Cancel is hidden once the payment is approved.
        assertEquals(View.GONE, driver.top().findViewById(R.id.btn_cancel).getVisibility());
        assertTrue(driver.runUntil(7000, () -> ev.orderMetaData.get().isPaid));
    }

    @Test
    public void debugScreenVerifiesItsFixedQrAndLogsTheStaff() {
        PantryServer.register("ed046870afe530108c22b80846db22a50f6215c67a6ee1b9c5050bb188bb5689",
                "Aina Rahman", "aina@corp.example", "Corp Sdn Bhd");
        driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivityDebug.class));
        // This call goes to a different host and path than the pantry screen's. It is read right
        // after start, so it has already been recorded once the screen has been set up.
        StubServers.Request verify = StubServers.requests("api.vending.example", "/dgb/pantry/").get(0);
        assertEquals("order-id-testing-debug", verify.form("order_id"));
        boolean shown = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ActivityDebug")) {
            // With |=, any one matching log line is enough.
            shown |= item.msg.equals("viewUser = Staff Name : Aina Rahman\n Email : aina@corp.example\n Company : Corp Sdn Bhd");
        }
        assertTrue(shown);
    }
}
