/*
 * Drives a card payment end to end: an order intent opens the payment screen, the card button
 * opens GKashDbCrActivity, and the CardTerminal attached before each test answers on the serial
 * port. Listeners on the app's event hub record payment success (60), dispense trigger (90) and
 * sale cancel (66) in arrival order. The first two characters of each request the terminal
 * received give the step sequence: 00 ready, 01 sale, 99 cancel.
 */
package com.zentanor.i3sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.lorrirex.vending.comm.ComAssistant.SerialHelper2;
import com.lorrirex.vending.comm.State;
import com.lorrirex.vending.comm.VendingEvents;
import com.lorrirex.vending.comm.gkashdebitcredit.CardTerminal;
import com.lorrirex.vending.comm.gkashdebitcredit.GKashRequest;
import com.lorrirex.vending.data.Payment;
import com.lorrirex.vending.utils.SysPara;
import com.zentanor.i3sos.debitcredit.ActivityCreditDebitRs232;
import com.zentanor.i3sos.paydebitcredit.GKashDbCrActivity;
import com.zentanor.i3sos.testing.AppDriver;
import com.zentanor.i3sos.testing.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/** Card payment on the card terminal (its stand-in on the serial port), from the payment screen's card button. */
@RunWith(AppTestRunner.class)
public class CardPaymentTest {
    private static final String CALLER = "com.lorrirex.fmt";

    private final AppDriver driver = new AppDriver(CALLER);
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Listeners can fire off the test thread, so the list must accept adds while the test reads
     * it.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private CardTerminal terminal;
    private VendingEvents ev;

    @Before
    public void plugIn() {
        StubServers.clearRequests();
        // Each test gets a fresh terminal, and the After method detaches every serial helper, so
        // terminal state does not carry over to the next test.
        terminal = CardTerminal.attach();
    }

    @After
    public void unplug() {
        SerialHelper2.detachAll();
    }

    /** The order intake (total 13.00, dispensing) as the calling app sends it; the payment screen follows. */
    private void order() {
        // The single quotes become double quotes before the text goes into ORDER_META_DATA;
        // grand_total 13 is why the sale request later carries "1300".
        String meta = ("{'order_id':'100245','keycode':'VM0001','temp_order_json':'[]','vm':{'id':1,'vm_type_value':'B'},"
                + "'order':{'machine_order_id':'100245','grand_total':'13','total_tax':'0','dispense_required':1}}")
                .replace('\'', '"');
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, ActivityValidation.class));
        String[] extras = {"order_id", "100245", "keycode", "VM0001", "subtotal", "13", "grandTotal", "13", "totalTax", "0",
                "round", "0", "domain", "http://order-api.example/i3d/api", "PROCESS", "FOOD_AND_BEVERAGE",
                "RETURN_PACKAGE", CALLER, "PAYMENT_TERMINAL_ID", "T0001", "PAY_CREDITDEBIT_CARD", "TRUE",
                "ORDER_META_DATA", meta};
        // The extras alternate key and value, so the loop steps by two; an odd-length array would
        // throw at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        driver.start(intent);
        ev = app.getEvent();
        // The numbers are only labels for the assertions: 60 success, 90 dispense trigger, 66
        // cancel.
        ev.payment.on(State.ON_PAYMENT_SUCCESS, p -> events.add(60));
        ev.vm.on(State.ON_DISPENSE_TRIGGER, v -> events.add(90));
        ev.gKashDbCr.on(State.GK_RESULT_SALE_CANCEL, p -> events.add(66));
    }

    /** Taps the card button on the payment screen; returns once the sale waits for the card. */
    private void toWaveNow() {
        order();
        driver.top().findViewById(R.id.btn_paywave).performClick();
        driver.advance(100);
        assertTrue(driver.top() instanceof GKashDbCrActivity);
        assertTrue(driver.runUntil(3000, terminal::waitingForCard));
    }

    /** Waits in real time (the terminal answers on the app's serial thread) without running the main looper. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 60 times with 50 ms sleeps, about 3 s in all, then returns the condition's
        // final value, so a success that arrives during the last sleep still counts.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        return condition.getAsBoolean();
    }

    private List<String> types() {
        List<String> out = new ArrayList<>();
        for (String data : terminal.received()) out.add(data.substring(0, 2));
        return out;
    }

    private static int statusQueries(String cartId) {
        int n = 0;
        // Counts only the queries whose cartid form field is this sale's cart id.
        for (StubServers.Request r : StubServers.requests("api.gkash.my", "/api/payment/query")) {
            if (cartId.equals(r.form("cartid"))) n++;
        }
        return n;
    }

    /** The payment as the terminal's approval records it: the request's amount and cart id, paid, PO id. */
    private void assertApprovedRecorded() throws InterruptedException {
        // The sale request is the one held by the processor in ev.gKashDbCr: 13.00 is sent as
        // "1300", and the cart id is 100245 followed by two to four digits.
        GKashRequest sale = ev.gKashDbCr.get().saleReq;
        assertEquals("1300", sale.amount);
        assertTrue(sale.cartId, sale.cartId.matches("100245\\d{2,4}"));
        // Approval is switched on before the wave; the declined test shows that without it the
        // same wave gives "Transaction Declined".
        terminal.setApprove(true);
        terminal.wave();
        // Both events must arrive, success before the dispense trigger, because the list keeps
        // arrival order.
        assertTrue(waitFor(() -> events.size() >= 2));
        assertEquals(Arrays.asList(60, 90), events);
        Payment p = ev.payment.get();
        assertTrue(p.isPaid && ev.orderMetaData.get().isPaid);
        assertEquals("GKASH_TERMINAL", p.method);
        assertEquals(sale.cartId, p.cartId);
        assertEquals("000000001300", p.gKashTerminalResp.amount);
        assertTrue(p.poRemId.startsWith("PO"));
    }

    @Test
    public void cardButtonShowsWaveNowAndAnApprovedSaleIsRecorded() throws Exception {
        toWaveNow();
        assertEquals(Arrays.asList("00", "01"), types());
        String shown = driver.screenText();
        assertTrue(shown, shown.contains("Wave and hold your debit/credit card") && shown.contains("Time left: 5"));
        assertApprovedRecorded();
        driver.advance(100); // the order needs dispensing: the dispense screen follows
        assertTrue(driver.top() instanceof com.zentanor.i3sos.vmdispense.DispenseActivity);
    }

    @Test
    public void aSecondTapOnTheCardButtonOpensNoSecondCardScreen() throws Exception {
        order();
        View card = driver.top().findViewById(R.id.btn_paywave);
        // Both clicks land before the looper runs; the test passes only if the same card screen is
        // still on top 3500 later.
        card.performClick();
        card.performClick();
        driver.advance(100);
        Activity cardScreen = driver.top();
        assertTrue(cardScreen instanceof GKashDbCrActivity);
        driver.advance(3500);
        assertSame(cardScreen, driver.top());
    }

    @Test
    public void declinedSaleShowsTheTerminalsTextThenThePaymentScreen() throws Exception {
        toWaveNow();
        // Approval is not set here, so this wave ends in a decline.
        terminal.wave();
        assertTrue(driver.runUntil(3000, () -> driver.text(R.id.vending_failed_main) != null));
        assertEquals("Transaction Declined", driver.text(R.id.vending_failed_main));
        assertFalse(ev.payment.get().isPaid);
        assertEquals(ev.gKashDbCr.get().saleReq.cartId, ev.payment.get().cartId);
        // After the failed view's wait, the app returns to the payment screen on its own, and
        // neither success nor dispense has fired.
        driver.advance(10_000);
        assertTrue(driver.top() instanceof PaymentActivity);
        assertTrue(events.isEmpty());
    }

    @Test
    public void cancelOnTheDeclinedViewOpensThePaymentScreenOnce() throws Exception {
        toWaveNow();
        terminal.wave();
        assertTrue(driver.runUntil(3000, () -> driver.text(R.id.vending_failed_main) != null));
        driver.top().findViewById(R.id.vending_failed_cancel).performClick();
        driver.advance(100);
        Activity payment = driver.top();
        assertTrue(payment instanceof PaymentActivity);
        // The failed view's 10 s auto-return must not open the payment screen a second time.
        driver.advance(12_000);
        assertSame(payment, driver.top());
    }

    @Test
    public void cancelSendsTheTerminalsCancelAndReturnsToThePaymentScreen() throws Exception {
        toWaveNow();
        // The cancel text shows at once, but no 99 request has gone out 5900 later; it is sent
        // only after the further 100, about 6 s after the tap.
        driver.top().findViewById(R.id.vending_waiting_cancel).performClick();
        assertTrue(driver.screenText().contains("Cancel in progress"));
        driver.advance(5900);
        assertEquals(Arrays.asList("00", "01"), types());
        driver.advance(100);
        assertTrue(driver.runUntil(3000, () -> driver.top() instanceof PaymentActivity));
        assertEquals(Arrays.asList("00", "01", "99"), types());
        assertTrue(waitFor(() -> events.equals(Arrays.asList(66))));
    }

    @Test
    public void waitingPollsThePaymentStatusEvery10sAndTimesOutAt70s() throws Exception {
        toWaveNow();
        String cartId = ev.gKashDbCr.get().saleReq.cartId;
        List<Object> answers = new CopyOnWriteArrayList<>();
        ev.gKashPaymentStatus.on(State.GK_ONLINE_PAYMENT_STATUS, answers::add);
        // First status query by about 9 s into the wait, a second one 10 s later, then at about 70
        // s the screen cancels and sends 99 after the same 6 s delay.
        driver.advance(9000);
        assertTrue(driver.runUntil(3000, () -> statusQueries(cartId) == 1 && !answers.isEmpty()));
        driver.runFor(200); // the unpaid answer schedules the next query on the main looper
        driver.advance(10_000);
        assertTrue(driver.runUntil(3000, () -> statusQueries(cartId) == 2));
        driver.advance(50_000);
        assertTrue(driver.screenText().contains("Cancel in progress"));
        driver.advance(6000);
        assertTrue(driver.runUntil(3000, () -> driver.top() instanceof PaymentActivity));
        assertEquals(Arrays.asList("00", "01", "99"), types());
    }

    @Test
    public void retryAfterTheTerminalWasNotReadyRunsTheReadyStepAgain() throws Exception {
        // The terminal starts not ready, so the failed view shows; Retry must send ready again,
        // which gives 00, 00, 01.
        terminal.setReady(false);
        order();
        driver.top().findViewById(R.id.btn_paywave).performClick();
        assertTrue(driver.runUntil(3000, () -> driver.text(R.id.vending_failed_main) != null));
        assertEquals("Payment device not ready. Please Cancel then retry.", driver.text(R.id.vending_failed_main));
        terminal.setReady(true);
        driver.top().findViewById(R.id.vending_failed_retry).performClick();
        assertTrue(driver.runUntil(3000, terminal::waitingForCard));
        assertEquals(Arrays.asList("00", "00", "01"), types());
        assertTrue(driver.screenText().contains("Wave and hold your debit/credit card"));
    }

    @Test
    public void theCardTerminalIsOpenedOnTheNextRequestAfterAFailedOpen() {
        // A null port path makes the open fail; a later getGKashRs232Ctrl() call with the path set
        // opens the port, so the failure is not kept.
        SysPara.DEV_TTY_DBCR_TERMINAL = null; // the board's port path not set yet: the open fails
        assertFalse(app.getVendingDevices().getGKashRs232Ctrl().isOpen());
        SysPara.DEV_TTY_DBCR_TERMINAL = "/dev/ttyXRUSB2";
        assertTrue(app.getVendingDevices().getGKashRs232Ctrl().isOpen());
    }

    @Test
    public void olderCardScreenRunsTheSameSaleOnTheSameProcessor() throws Exception {
        order();
        // Started straight after the order intake, this screen shows ": RM13.00" and reaches the
        // waiting-for-card state with no button tap.
        driver.start(new Intent(app, ActivityCreditDebitRs232.class));
        assertEquals(": RM13.00", driver.text(R.id.txt_total));
        assertTrue(driver.runUntil(3000, terminal::waitingForCard));
        assertTrue(driver.text(R.id.txt_progress).startsWith("Wave and hold your debit/credit card"));
        assertTrue(driver.text(R.id.title_view_waiting_payment).matches("Payment \\(\\d\\d\\)"));
        assertApprovedRecorded();
    }
}
