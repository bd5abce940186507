/*
 * Tests voucher redemption and validation through the App against OperatorApiServer, reached under
 * the order's domain. Each test clears the recorded requests and issued vouchers and attaches
 * DispenserDevice, and the serial helpers are detached after it. Vouchers are issued on the
 * server, an order is started with DispenseTest's order helper, and the payment in VendingEvents,
 * the requests under API, the VoucherDialog and the dispenser frames are checked. Two tests listen
 * on voucherQrCode events by number and poll until the listener fires.
 */
package com.zentanor.i3sos;

import static com.zentanor.i3sos.DispenseTest.CALLER;
import static com.zentanor.i3sos.DispenseTest.handedBack;
import static com.zentanor.i3sos.DispenseTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.lorrirex.vending.comm.ComAssistant.SerialHelper2;
import com.lorrirex.vending.comm.VendingEvents;
import com.lorrirex.vending.comm.qrcode_voucher.VoucherQrCodeProcessor;
import com.lorrirex.vending.comm.vmdispense.DispenserDevice;
import com.lorrirex.vending.data.Payment;
import com.zentanor.i3sos.testing.AppDriver;
import com.zentanor.i3sos.testing.AppTestRunner;
import com.zentanor.i3sos.testing.Touch;
import com.zentanor.i3sos.vmdispense.DispenseActivity;
import com.zentanor.i3sos.voucher.VoucherDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.OperatorApiServer;
import stubs.StubServers;

/** Vouchers redeemed and validated with the operator's server (stand-in) under the order's domain. */
@RunWith(AppTestRunner.class)
public class VoucherTest {
    /**
     * One voucher of type PRODUCT_SKU, written in single-quoted form.
     */
    private static final String PRODUCT = "[{'code':'VPRD-1','type':'PRODUCT_SKU'}]";
    /**
     * Base path under the domain; "redeem" and "validate" are appended when looking up requests.
     */
    private static final String API = "/i3d/exp/api/vm/voucher/";

    private final AppDriver driver = new AppDriver(CALLER);

    @Before
    public void setUp() {
        StubServers.clearRequests();
        OperatorApiServer.clearVouchers();
        // Attached before each test, so frames() counts only this test's dispense commands.
        DispenserDevice.attach();
    }

    @After
    public void disconnect() {
        // Undoes the serial attachment so the next test starts with no helpers.
        SerialHelper2.detachAll();
    }

    private static VendingEvents ev() {
        return ((App) RuntimeEnvironment.getApplication()).getEvent();
    }

    private boolean voucherDialogShows() {
        // Looks only at the latest dialog, so an earlier VoucherDialog that is still open does not
        // count.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof VoucherDialog && d.isShowing();
    }

    @Test
    public void productVoucherIsRedeemedDispensedAndHandedBackWithStage2() throws Exception {
        // Issued with no order id as the third argument, while the used-voucher test passes
        // "100200" and gets the already-redeemed message.
        OperatorApiServer.issue("VPRD-1", "77", null);
        driver.start(order("VOUCHER_REDEEM", 1, PRODUCT, "A3", "Water"));
        assertTrue(driver.runUntil(5000, () -> driver.top() instanceof DispenseActivity));
        Payment payment = ev().payment.get();
        assertTrue(payment.isPaid);
        assertEquals("VOUCHER_REDEEM", payment.method);
        // cartId holds "77", the value issued with the voucher, and poRemId holds the voucher
        // code.
        assertEquals("77", payment.cartId);
        assertEquals("VPRD-1", payment.poRemId);
        // The redeem call sends code, order_id and vm_id as form fields.
        StubServers.Request redeem = StubServers.requests(OperatorApiServer.HOST, API + "redeem").get(0);
        assertEquals("VPRD-1", redeem.form("code"));
        assertEquals("100245", redeem.form("order_id"));
        assertEquals("1", redeem.form("vm_id"));

        driver.advance(5100);
        // The thank-you view may take up to 16 s of polling after the first 5100 ms.
        assertTrue(driver.runUntil(16_000, () -> driver.top().findViewById(R.id.view_thank_you).isShown()));
        driver.advance(6500);
        JSONObject data = handedBack(driver);
        assertTrue(data.getBoolean("dispense_status"));
        assertEquals("100245", data.getJSONObject("voucher_stage_2").getString("order_id"));
        // Exactly one dispense frame reaches the device.
        assertEquals(1, DispenserDevice.frames().size());
    }

    @Test
    public void usedVoucherShowsTheServerMessageAndCancelHandsTheOrderBack() throws Exception {
        OperatorApiServer.issue("VPRD-1", "77", "100200");
        driver.start(order("VOUCHER_REDEEM", 1, PRODUCT, "A3", "Water"));
        assertTrue(driver.runUntil(5000, this::voucherDialogShows));
        String shown = driver.screenText();
        assertTrue(shown, shown.contains("Voucher VPRD-1 has already been redeemed."));
        // A refusal from the server gives no Retry, unlike a server that cannot be reached.
        assertFalse(shown, shown.contains("Retry"));
        assertFalse(ev().payment.get().isPaid);

        assertTrue(Touch.press("Cancel"));
        driver.advance(1500);
        handedBack(driver);
        assertEquals(Integer.valueOf(0), driver.exitStatus);
        // No dispense command is sent for a used voucher.
        assertTrue(DispenserDevice.frames().isEmpty());
    }

    @Test
    public void serverNotReachedOffersRetryWhichRedeemsAgain() throws Exception {
        // Port 81 on the domain leaves the server unreached, which shows the dialog with its btnOk
        // and a "Retry?" choice.
        driver.start(order("VOUCHER_REDEEM", 1, PRODUCT, "A3", "Water")
                .putExtra("domain", "http://order-api.example:81/i3d/api"));
        assertTrue(driver.runUntil(5000, this::voucherDialogShows));
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, first.findViewById(R.id.btnOk).getVisibility());

        assertTrue(Touch.press("Retry?"));
        // A retry shows a new dialog instance, not the first one again.
        assertTrue(driver.runUntil(5000, () -> voucherDialogShows() && ShadowDialog.getLatestDialog() != first));
    }

    @Test
    public void saleDiscountVoucherIsRedeemedWhenTheOrderIsPaid() throws Exception {
        OperatorApiServer.issue("VSD-9", "90", null);
        driver.start(order("TOPUP_PAYMENT", 0, "[{'code':'VSD-9','type':'SALE_DISCOUNT'}]"));
        AtomicBoolean discounted = new AtomicBoolean();
        // The listener on event 27 fires once the sale-discount voucher has been handled.
        ev().voucherQrCode.on(27, p -> discounted.set(true));
        Payment paid = new Payment();
        paid.orderId = "100245";
        paid.method = "DEV-PAY";
        paid.isPaid = true;
        // Setting a paid payment for the order is what starts the redeem of the sale-discount
        // voucher.
        ev().payment.set(paid);

        assertTrue(driver.runUntil(5000, discounted::get));
        List<StubServers.Request> redeems = StubServers.requests(OperatorApiServer.HOST, API + "redeem");
        // Exactly one redeem request is sent for the paid order.
        assertEquals(1, redeems.size());
        assertEquals("VSD-9", redeems.get(0).form("code"));
    }

    @Test
    public void validateAsksTheServerWithTheMachineKeycode() throws Exception {
        OperatorApiServer.issue("VPRD-1", "77", null);
        driver.start(order("FOOD_AND_BEVERAGE", 1, "[]"));
        AtomicBoolean answered = new AtomicBoolean();
        VoucherQrCodeProcessor voucher = ev().voucherQrCode.get();
        // Registered before validateVoucher is called, so the event 22 answer is not missed.
        ev().voucherQrCode.on(22, p -> answered.set(true));
        voucher.validateVoucher("VPRD-1");

        assertTrue(driver.runUntil(5000, answered::get));
        assertEquals("OK", voucher.validateResponse.status);
        StubServers.Request validate = StubServers.requests(OperatorApiServer.HOST, API + "validate").get(0);
        assertEquals("VPRD-1", validate.param("code"));
        // Validation is a query with the voucher code and the machine keycode from the order.
        assertEquals("VM0001", validate.param("keycode"));
    }
}
