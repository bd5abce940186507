/*
 * Tests three extras on the payment screen by starting an order through ActivityValidation with
 * AppDriver: the e-receipt phone number, the promo sign-up and dev pay. The helpers build the
 * caller's intent, find the phone-number form laid over the screen, type digits on its keypad, and
 * treat a left compound drawable on a button as its mark. Results are read from the App's
 * VendingEvents and from stub servers (OperatorApiServer, PromoServer) that record what the app
 * sends, looked up by order id. Each test uses its own order id, so the records of one test never
 * match another's lookups.
 */
package com.zentanor.i3sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorrirex.vending.comm.VendingEvents;
import com.lorrirex.vending.data.Payment;
import com.zentanor.i3sos.testing.AppDriver;
import com.zentanor.i3sos.testing.AppTestRunner;
import com.zentanor.i3sos.testing.Touch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import stubs.OperatorApiServer;
import stubs.PromoServer;
import stubs.StubServers;

/** The jobs on the payment screen: the e-receipt number, the promo sign-up, dev pay. */
@RunWith(AppTestRunner.class)
public class PaymentExtrasTest {
    /**
     * Package given to AppDriver and sent as RETURN_PACKAGE, so the app hands the order back to
     * this caller.
     */
    private static final String CALLER = "com.lorrirex.fmt";
    private final AppDriver driver = new AppDriver(CALLER);
    private final Context app = RuntimeEnvironment.getApplication();

    /** The calling app's intent for order id with the given keycode, dispense_required and PROMO extra. */
    private Intent order(String id, String keycode, int dispense, String promo) {
        // The JSON is written with single quotes and then every ' becomes ", so the escaped \'
        // inside temp_order_json turn into \" and the product list stays a JSON string inside the
        // object; for example order("300101", "VM0001", 0, "FALSE") yields "dispense_required":0,
        // an unquoted number.
        String meta = ("{'order_id':'" + id + "','keycode':'" + keycode + "','temp_order_json':"
                + "'[{\\'product_fullname\\':\\'Cola\\',\\'product_qty\\':1,\\'total_price\\':\\'5\\'}]',"
                + "'vm':{'id':7,'keycode':'" + keycode + "','vm_type_value':'B'},"
                + "'order':{'machine_order_id':'" + id + "','total_price':'5','total_discount':'0','grand_total':'5',"
                + "'total_tax':'0','rounding':'0.00','dispense_required':" + dispense + "}}").replace('\'', '"');
        // The intent names ActivityValidation directly, and its extras repeat the meta totals of
        // 5. PROMO is passed as the string "TRUE" or "FALSE".
        return new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, ActivityValidation.class))
                .putExtra("order_id", id).putExtra("keycode", keycode).putExtra("subtotal", "5")
                .putExtra("grandTotal", "5").putExtra("totalTax", "0").putExtra("round", "0.00")
                .putExtra("domain", "http://order-api.example/i3d/api").putExtra("PROCESS", "FOOD_AND_BEVERAGE")
                .putExtra("RETURN_PACKAGE", CALLER).putExtra("RETURN_CALLBACK", "cb")
                .putExtra("PAYMENT_TERMINAL_ID", "T0001").putExtra("PROMO", promo).putExtra("ORDER_META_DATA", meta);
    }

    private VendingEvents ev() {
        // The live event holder of the App; the tests read the payment and order metadata from its
        // current values.
        return ((App) app).getEvent();
    }

    /** The phone-number form shown over the payment screen. */
    private View form() {
        // Children are searched from last to first, so the most recently added overlay wins, and
        // only a shown child that holds tvMobileNum counts; null means no form is open, which the
        // tests assert after a valid number.
        ViewGroup root = driver.top().findViewById(R.id.rlPaymentActivity);
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            View v = root.getChildAt(i);
            if (v.isShown() && v.findViewById(R.id.tvMobileNum) != null) return v;
        }
        return null;
    }

    /** Opens the keypad with a tap on the number, types the digits and presses Done. */
    private void enter(String digits) {
        View form = form();
        // The keypad opens by tapping the number field, which is tapped only while the keypad is
        // hidden.
        if (!form.findViewById(R.id.keyPad).isShown()) Touch.tap(form.findViewById(R.id.tvMobileNum));
        int[] keys = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7,
                R.id.btn8, R.id.btn9};
        for (char c : digits.toCharArray()) {
            // Each char is turned into an index into keys with c - '0'; a non-digit gives an index
            // outside 0..9 and throws.
            View key = form.findViewById(keys[c - '0']);
            // A key that is hidden or whose click is not handled fails the test at once.
            assertTrue(key.isShown() && key.performClick());
        }
        // Done is pressed whatever was typed; whether the number was accepted shows only in
        // whether the form is still there afterwards.
        form.findViewById(R.id.btnDone).performClick();
    }

    private boolean marked(int buttonId) {
        // Index 0 of getCompoundDrawables is the left drawable; its presence is the selected mark.
        return ((Button) driver.top().findViewById(buttonId)).getCompoundDrawables()[0] != null;
    }

    @Test
    public void eReceiptNumberMarksTheButtonAndReachesTheOrderApiWhenTheOrderCompletes() {
        driver.start(order("300101", "VM0001", 0, "FALSE"));
        driver.top().findViewById(R.id.btn_ereceipt).performClick();
        enter("0123456789");
        assertNull(form());
        assertTrue(marked(R.id.btn_ereceipt));
        // The number is stored in the order metadata as soon as Done is pressed, before any
        // payment.
        assertEquals("0123456789", ev().orderMetaData.get().customer.mobile);

        // The paid order handed back as complete (the App's own path after a payment).
        ((App) app).toBackActivityValidate("1", true, "", "ok");
        // Waits up to 5000 ms for the number to reach the order API, which happens only after the
        // order is handed back as complete.
        assertTrue(driver.runUntil(5000, () -> !OperatorApiServer.customerNumbers("300101").isEmpty()));
        // Exactly one number is recorded for this order.
        assertEquals(List.of("0123456789"), OperatorApiServer.customerNumbers("300101"));
    }

    @Test
    public void phoneNumberRuleShowsTheErrorAndCancelClearsTheMark() {
        driver.start(order("300102", "VM0001", 0, "FALSE"));
        // A nine-digit number and a ten-digit number without a leading 0 are both rejected, while
        // 0123456789 and 60123456789 are accepted elsewhere in this class.
        for (String bad : new String[] {"123456789", "9123456789"}) {
            driver.top().findViewById(R.id.btn_ereceipt).performClick();
            enter(bad);
            View form = form();
            assertNotNull(bad, form);
            assertTrue(bad, form.findViewById(R.id.tvMobileNumErrorMessage).isShown());
            assertFalse(marked(R.id.btn_ereceipt));
            // Cancel closes the form after each rejected try, so the next round opens a fresh form
            // from the button.
            form.findViewById(R.id.btnCancel).performClick();
        }
        driver.top().findViewById(R.id.btn_ereceipt).performClick();
        enter("60123456789");
        assertTrue(marked(R.id.btn_ereceipt));
        // Tapping a marked button opens the form again, and cancelling there removes the mark.
        driver.top().findViewById(R.id.btn_ereceipt).performClick();
        form().findViewById(R.id.btnCancel).performClick();
        assertFalse(marked(R.id.btn_ereceipt));
    }

    @Test
    public void promoJoinReachesTheSignUpServiceOnceAndLocksTheButton() {
        driver.start(order("300103", "VM0001", 0, "TRUE"));
        String check = "/content/0184/api/i3sos_promo_check.php";
        // Waits for the promo check request that carries this order's id before looking at the
        // join button.
        assertTrue(driver.runUntil(5000, () -> StubServers.requests(PromoServer.HOST, check).stream()
                .anyMatch(r -> "300103".equals(r.param("order_id")))));
        driver.runFor(300); // its answer ("0") reaches the screen
        View join = driver.top().findViewById(R.id.btnPromoJoin);
        assertTrue(join.isShown());
        join.performClick();
        enter("0198765432");
        Button promo = driver.top().findViewById(R.id.btn_join_promo);
        // Once a number is entered, the promo button stops taking clicks and carries the mark.
        assertFalse(promo.isClickable());
        assertTrue(marked(R.id.btn_join_promo));
        assertTrue(driver.runUntil(5000, () -> !PromoServer.signUps("300103").isEmpty()));
        // vm_id is "7" because it comes from vm.id in the order metadata.
        assertEquals(Map.of("order_id", "300103", "phone_no", "0198765432", "vm_id", "7"),
                PromoServer.signUps("300103").get(0));

        // Back on the payment screen with the same order (as after leaving a pay screen): the
        // duplicate check locks the button again and closes the offer.
        driver.start(new Intent(app, PaymentActivity.class));
        // The new start carries no extras, so the order here is the one the app already holds.
        assertTrue(driver.runUntil(5000, () -> marked(R.id.btn_join_promo)));
        assertFalse(driver.top().findViewById(R.id.btn_join_promo).isClickable());
        // The join offer is hidden and no "Join" text can be pressed, so Touch.press returns
        // false.
        assertFalse(driver.top().findViewById(R.id.btnPromoJoin).isShown() || Touch.press("Join"));
        // Still exactly one sign-up after the second visit.
        assertEquals(1, PromoServer.signUps("300103").size());
    }

    @Test
    public void devPayYesRecordsTheTestOrderPaidAndCallsForTheDispense() {
        // The keycode VM0001TEST makes the dev-pay button appear, and dispense_required is 1.
        driver.start(order("300104", "VM0001TEST", 1, "FALSE"));
        driver.top().findViewById(R.id.btn_dev_pay).performClick();
        assertTrue(Touch.press("Cancel"));
        driver.advance(100);
        // Cancel in the confirmation leaves the payment unpaid.
        assertFalse(ev().payment.get().isPaid);
        driver.top().findViewById(R.id.btn_dev_pay).performClick();
        assertTrue(Touch.press("Yes"));
        driver.advance(100);

        Payment payment = ev().payment.get();
        assertTrue(payment.isPaid);
        // Dev pay records its method as DEV-PAY and puts the order id in poRemId.
        assertEquals("DEV-PAY", payment.method);
        assertEquals("300104", payment.poRemId);
        assertTrue(ev().orderMetaData.get().isPaid);      // 60
        assertTrue(ev().orderMetaData.get().isDispensed); // vm 90
    }
}
