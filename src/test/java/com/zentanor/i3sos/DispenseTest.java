/*
 * Runs orders through ActivityValidation into DispenseActivity with a DispenserDevice on the
 * serial port, and checks what the calling app gets back. order() builds the caller's intent, and
 * handedBack() parses the returned DATA. The tests cover the dispense frame format, a single
 * dispense per order across pause and resume, the error path for an empty slot, a stock with no
 * product id, and paid orders that need no dispensing.
 */
package com.zentanor.i3sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lorrirex.vending.comm.ComAssistant.SerialHelper2;
import com.lorrirex.vending.comm.VendingEvents;
import com.lorrirex.vending.comm.gkashdebitcredit.GKashDbCrProcessor;
import com.lorrirex.vending.comm.gkashdebitcredit.GKashResponse;
import com.lorrirex.vending.comm.vmdispense.DispenserDevice;
import com.lorrirex.vending.comm.vmdispense.VmDispenseCommand;
import com.lorrirex.vending.comm.vmdispense.VmDispenseProcessor;
import com.lorrirex.vending.comm.vmdispense.VmDispenseResponse;
import com.lorrirex.vending.data.Payment;
import com.lorrirex.vending.utils.Utils;
import com.zentanor.i3sos.testing.AppDriver;
import com.zentanor.i3sos.testing.AppTestRunner;
import com.zentanor.i3sos.vmdispense.DispenseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.StubServers;

/** Dispensing item by item on the dispenser (stand-in on its serial port) and the hand-back. */
@RunWith(AppTestRunner.class)
public class DispenseTest {
    static final String CALLER = "com.lorrirex.fmt";

    private final AppDriver driver = new AppDriver(CALLER);

    @Before
    public void connectDispenser() {
        StubServers.clearRequests();
        DispenserDevice.attach();
    }

    @After
    public void disconnect() {
        SerialHelper2.detachAll();
    }

    /** The calling app's intent for order 100245: items given as slot, product name pairs. */
    static Intent order(String process, int dispenseRequired, String vouchers, String... items) throws Exception {
        // Each slot and name pair gets its own product key, with i stepping by two: A1 Cola and C2
        // Chips give P0 (id 500, slot A1) and P2 (id 502, slot C2).
        JSONObject stocks = new JSONObject();
        for (int i = 0; i < items.length; i += 2) {
            stocks.put("P" + i, new JSONObject().put("stocks", new JSONArray().put(new JSONObject().put("slot", items[i])
                    .put("product_id", 500 + i).put("product_name", items[i + 1]).put("code", "STK" + i))));
        }
        // Orders built with 1 here reach DispenseActivity; the orders built with 0 below are
        // handed back with no dispenser frames sent.
        JSONObject order = new JSONObject().put("machine_order_id", "100245").put("total_price", "5.00")
                .put("grand_total", "5.00").put("dispense_required", dispenseRequired).put("dispense_data", stocks);
        JSONObject meta = new JSONObject().put("order_id", "100245").put("keycode", "VM0001").put("temp_order_json", "[]")
                .put("vm", new JSONObject().put("id", 1).put("keycode", "VM0001").put("vm_type_value", "B"))
                .put("order", order).put("vouchers", new JSONArray(vouchers));
        String[] extras = {"order_id", "100245", "keycode", "VM0001", "subtotal", "5", "grandTotal", "5", "totalTax", "0",
                "round", "0", "domain", "http://order-api.example/i3d/api", "PROCESS", process, "RETURN_PACKAGE", CALLER,
                "PAYMENT_TERMINAL_ID", "T0001", "ORDER_META_DATA", meta.toString()};
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), ActivityValidation.class));
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    /** The DATA that the calling app received. */
    static JSONObject handedBack(AppDriver driver) throws Exception {
        // Returns null until the app has sent something to CALLER, which the timing checks below
        // rely on.
        Intent back = driver.handBackTo(CALLER);
        assertNotNull(back);
        assertEquals("100245", back.getStringExtra("order_id"));
        return new JSONObject(back.getStringExtra("DATA"));
    }

    private boolean progressShows(String text) {
        return text.equals(driver.text(R.id.txt_dispense_progress));
    }

    @Test
    public void frameForOrderSlotAndSequence() {
        // Order 100245, slot A1 and item 3 give "245_A103"; the second item in C2 gives "245_C202"
        // further down.
        assertEquals("245_A103", VmDispenseCommand.makeData("100245", "A1", 3));
        assertEquals("EE0100000000" + "28000A0001" + "3234355F41313033" + "EEEE",
                VmDispenseCommand.init("0001", "100245", "A1", 3).generate());
        assertEquals("0002", VmDispenseProcessor.getSlotCommands(RuntimeEnvironment.getApplication().getResources()).get("C2"));

        VmDispenseResponse reply = VmDispenseResponse.parse("FF0100000000280009" + "3234355F41313033" + "08" + "EEEE");
        // The slot, sequence and shipping result are checked only after parseData() runs.
        reply.parseData();
        assertEquals("08", reply.shipping_result);
        assertEquals("A1", reply.data_slot);
        assertEquals("3", reply.data_seq);
    }

    @Test
    public void dispensesItemByItemOnceAndHandsTheResultBack() throws Exception {
        Activity screen = driver.start(order("DISPENSE", 1, "[]", "A1", "Cola", "C2", "Chips"));
        assertTrue(screen instanceof DispenseActivity);
        // Covered and shown again before the dispense starts: the order still dispenses once.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming before the 5 s timer ends calls onResume again; it returns early
        // because ev is already set, so no second processor or listener is added, and only two
        // frames go out.
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);

        // 5100 passes the 5 s wait in timerApproved, after which proceed() starts the first item.
        driver.advance(5100);
        assertTrue(driver.runUntil(2000, () -> progressShows("Dispense Cola\nitem 1 of 2")));
        // "item 2 of 2" shows that finalItem is 2 for an order of two stocks.
        assertTrue(driver.runUntil(16_000, () -> progressShows("Dispense Chips\nitem 2 of 2")));
        assertTrue(driver.runUntil(16_000, () -> screen.findViewById(R.id.view_thank_you).isShown()));
        // Covers the 5 s thank-you countdown in onFinishDispense and the hand-back that follows
        // it.
        driver.advance(6500);

        JSONObject data = handedBack(driver);
        assertEquals("Completed", data.getString("code"));
        assertTrue(data.getBoolean("dispense_status"));
        assertTrue(data.getBoolean("payment_status"));
        assertEquals(Integer.valueOf(0), driver.exitStatus);
        List<String> frames = DispenserDevice.frames();
        assertEquals(2, frames.size());
        assertEquals("EE0100000003" + "28000A0002" + Utils.ascii2hex("245_C202") + "EEEE", frames.get(1));
        boolean requestLogged = false, replyLogged = false;
        // Each exchange is logged to dispense_log: the first frame sent as command, and a reply
        // starting FF01 with status 2.
        for (StubServers.Request r : StubServers.requests("localhost:9090", "/i3d/vending/api/dispense_log")) {
            requestLogged |= frames.get(0).equals(r.param("command"));
            replyLogged |= "2".equals(r.param("status")) && r.param("command").startsWith("FF01");
        }
        assertTrue(requestLogged && replyLogged);
    }

    @Test
    public void emptySlotEndsInTheErrorViewAndHandsBackDispenseFailed() throws Exception {
        // With A2 marked empty the dispense fails, and the 30 s countdown in onErrorDispense holds
        // back the hand-back.
        DispenserDevice.markEmpty("A2");
        driver.start(order("DISPENSE", 1, "[]", "A2", "Cola"));
        driver.advance(5100);
        assertTrue(driver.runUntil(16_000, () -> String.valueOf(driver.text(R.id.txt_dispense_progress))
                .startsWith("Dispense error!")));
        // At 29 s nothing has been handed back; 2.5 s later the 30 s mark has passed, and the
        // result has dispense_status false while payment_status stays true.
        driver.advance(29_000);
        assertNull(driver.handBackTo(CALLER));
        driver.advance(2500);
        JSONObject data = handedBack(driver);
        assertFalse(data.getBoolean("dispense_status"));
        assertTrue(data.getBoolean("payment_status"));
    }

    @Test
    public void stockWithoutProductIdIsSentOnceAndTheOrderIsHandedBack() throws Exception {
        Intent intent = order("DISPENSE", 1, "[]");
        JSONObject meta = new JSONObject(intent.getStringExtra("ORDER_META_DATA"));
        // The stock has no product_id; only one frame must go out, and the order must still come
        // back as Completed.
        meta.getJSONObject("order").put("dispense_data", new JSONObject().put("P0", new JSONObject().put("stocks",
                new JSONArray().put(new JSONObject().put("slot", "A1").put("product_name", "Cola").put("code", "STK0")))));
        driver.start(intent.putExtra("ORDER_META_DATA", meta.toString()));
        driver.advance(5100);
        // The failed item is sent once, not again and again, and the order comes back.
        assertTrue(driver.runUntil(16_000, () -> driver.handBackTo(CALLER) != null));
        assertEquals("Completed", handedBack(driver).getString("code"));
        assertEquals(1, DispenserDevice.frames().size());
    }

    /** Records a paid payment on a worker thread, as the payment processors do. */
    private static void payOnAWorkerThread() throws InterruptedException {
        // join() makes sure the payment is set before the test advances the main looper.
        VendingEvents ev = ((App) RuntimeEnvironment.getApplication()).getEvent();
        Payment paid = new Payment();
        paid.orderId = "100245";
        paid.method = "DEV-PAY";
        paid.isPaid = true;
        Thread processor = new Thread(() -> ev.payment.set(paid));
        processor.start();
        processor.join();
    }

    @Test
    public void paidOrderThatNeedsNoDispensingIsHandedBack() throws Exception {
        // With dispense_required 0 the order waits on the payment screen; once paid, it comes back
        // within 1.5 s with an empty response and no dispenser frames.
        driver.start(order("FOOD_AND_BEVERAGE", 0, "[]", "A1", "Cola"));
        assertTrue(driver.top() instanceof PaymentActivity);
        payOnAWorkerThread();
        driver.advance(1500);
        JSONObject data = handedBack(driver);
        assertTrue(data.getBoolean("payment_status"));
        assertEquals("", data.getString("response"));
        assertTrue(DispenserDevice.frames().isEmpty());
    }

    @Test
    public void paidTopUpIsHandedBackAfterThreeSecondsWithTheCardResponse() throws Exception {
        driver.start(order("TOPUP_PAYMENT", 0, "[]"));
        VendingEvents ev = ((App) RuntimeEnvironment.getApplication()).getEvent();
        // A card processor holding an approved terminal response sits in ev.gKashDbCr; the top-up
        // hand-back puts its text in response.
        GKashDbCrProcessor card = new GKashDbCrProcessor(ev, (App) RuntimeEnvironment.getApplication());
        card.gKashTerminalResp = new GKashResponse();
        card.gKashTerminalResp.respText = "APPROVED";
        ev.gKashDbCr.set(card);
        payOnAWorkerThread();
        // Nothing has come back at 2.5 s, and the result is there by 4.5 s, which brackets the
        // three-second delay.
        driver.advance(2500);
        assertNull(driver.handBackTo(CALLER));
        driver.advance(2000);
        JSONObject data = handedBack(driver);
        assertTrue(data.getBoolean("payment_status"));
        assertTrue(data.getString("response").contains("respText=APPROVED"));
    }
}
