/*
 * Drives the kiosk app under Robolectric from the calling app's launch Intent through order
 * review, ticket printing, the pay-method list, scan payment and the payment screen, checking
 * screens, toasts, printed output and the requests the stub servers saw. Before each test, setUp
 * resets the kiosk stub, the request log and the printed buffer, and makes a fresh driver, so
 * counts such as one payment request or printed entry 0 start from nothing. The helpers build the
 * launch Intent, wait for a screen class, tap views by id and confirm dialogs. Tests that reroute
 * a stub host to an error reply restore the standard routes in a finally block.
 */
package com.zentanor.i3sos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.printsdk.usbsdk.UsbDriver;
import com.zentanor.i3sos.I3dsosApp;
import com.zentanor.i3sos.R;
import com.zentanor.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.OrderDetailAttribute;
import com.zentanor.i3sos.orm.Orders;
import com.zentanor.i3sos.orm.Product;
import com.zentanor.i3sos.payment.PaymentActivity;
import com.zentanor.i3sos.scan.Vbar;
import com.zentanor.i3sos.testing.AppDriver;
import com.zentanor.i3sos.testing.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.KioskServer;
import stubs.StubServers;

/** The self-order kiosk through its screens, from the calling app's cart to the printed ticket. */
@RunWith(AppTestRunner.class)
public class KioskTest {

    /**
     * Two-item cart in the calling app's JSON form. The attribute fields are comma-separated lists
     * that line up by position, so the latte's first option is Size/Large at 1.00 and its second
     * is Sugar/Less sugar at 0, while the croissant has a single option; the ticket assertions
     * below match lines built from these values.
     */
    static final String CART = "[{\"product_id\":11,\"product_qty\":2,\"product_price\":\"8.50\",\"total_price\":\"19.00\","
            + "\"product_name\":\"Iced Latte\",\"product_fullname\":\"Iced Latte (16 oz)\",\"attribute_id\":\"3,4\","
            + "\"attribute_name\":\"Size,Sugar\",\"attribute_detail_id\":\"7,9\",\"attribute_detail_name\":\"Large,Less sugar\","
            + "\"attribute_detail_price\":\"1.00,0\"},{\"product_id\":12,\"product_qty\":1,\"product_price\":\"4.50\","
            + "\"total_price\":\"4.50\",\"product_name\":\"Croissant\",\"product_fullname\":\"Butter Croissant\","
            + "\"attribute_id\":\"5\",\"attribute_name\":\"Warm\",\"attribute_detail_id\":\"12\","
            + "\"attribute_detail_name\":\"Yes\",\"attribute_detail_price\":\"0\"}]";

    /**
     * Replaced in setUp for every test; it starts activities, advances time, records toasts and
     * reports hand-backs to a package.
     */
    AppDriver driver;

    /** The calling app's Intent for screen with the cart. */
    public static Intent cart(Class<? extends Activity> screen) {
        // ACTION_MAIN with an explicit component, as the calling app sends it. All amounts go as
        // strings, and grandTotal is subtotal plus tax plus rounding: 23.50 + 1.41 - 0.01 = 24.90.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), screen));
        i.putExtra("clientCode", "C001");
        i.putExtra("keycode", "KIOSK-0001");
        i.putExtra("currency", "MYR");
        i.putExtra("integrationCode", "POS");
        i.putExtra("subtotal", "23.50");
        i.putExtra("grandTotal", "24.90");
        i.putExtra("totalTax", "1.41");
        i.putExtra("round", "-0.01");
        // Base URL for the kiosk's own calls; the stub answers under this host for paths such as
        // payment.php and payment_method.php.
        i.putExtra("domain", "http://shop.example/kiosk/api/");
        i.putExtra("tempOrderJson", CART);
        return i;
    }

    @Before
    public void setUp() {
        // These are static calls on the stubs, so clearing them here keeps order ids, logged
        // requests and tickets from an earlier test out of this one's assertions.
        KioskServer.reset();
        StubServers.clearRequests();
        UsbDriver.clearPrinted();
        // The package passed here is the one whose hand-backs the tests look up with handBackTo.
        driver = new AppDriver("com.lorrirex.fmt");
    }

    boolean waitFor(Class<?> screen) {
        // Runs for up to 8000 ms until the top activity is an instance of screen, and returns
        // false on timeout so callers can assert on it.
        return driver.runUntil(8000, () -> screen.isInstance(driver.top()));
    }

    void tap(int id) {
        // Looks the view up on whatever activity is on top when it is called, so it must follow a
        // waitFor for the intended screen; an id missing there gives null and a
        // NullPointerException.
        driver.top().findViewById(id).performClick();
    }

    static Dialog lastDialog() {
        // Robolectric's most recent dialog, which can still be an earlier one if the expected
        // dialog has not been shown yet.
        return ShadowDialog.getLatestDialog();
    }

    public static void ok(Dialog d) {
        // The framework and support-library AlertDialog classes are unrelated, so each needs its
        // own cast; any other Dialog type fails the second cast.
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /** Opens the pay methods through the "print" step and waits for the order upload. */
    PayMethodActivity payMethods() {
        driver.start(cart(MainActivity.class));
        assertTrue(waitFor(OrderActivity.class));
        tap(R.id.btnConfirm);
        assertTrue(waitFor(PayMethodActivity.class));
        // Waits for both the stub to hold an uploaded order id and the payment list to hold 8
        // rows, because the callers index into those rows (0 and 6).
        assertTrue(driver.runUntil(8000, () -> !KioskServer.lastOrderId().isEmpty()
                && ((LinearLayout) driver.top().findViewById(R.id.ll_paymentList)).getChildCount() == 8));
        return (PayMethodActivity) driver.top();
    }

    @Test
    public void processListRoutesTheCartToTheFirstKnownProcessFromTheHighestSequence() {
        // Three processes given in sequence order; the assertions check that the app lists the
        // highest sequence first (survey at index 0) and that the cart lands on the pay methods
        // rather than on the print step.
        KioskServer.setProcesses("print", "payment", "survey");
        driver.start(cart(MainActivity.class));
        assertTrue(waitFor(PayMethodActivity.class));
        I3dsosApp app = (I3dsosApp) RuntimeEnvironment.getApplication();
        assertEquals(3, app.getProcessArrayList().size());
        assertEquals("survey", app.getProcessArrayList().get(0).getProcessTypeName());
        // The calling app's keycode is passed through to the screen that was chosen.
        assertEquals("KIOSK-0001", driver.top().getIntent().getStringExtra("keycode"));
    }

    @Test
    public void aProcessListWithoutABodyShowsTheErrorAndClosesTheLoadingDialog() {
        // A 502 with an HTML body on the process-list path of the service host.
        StubServers.route("service.example", "/api/v1/fmt/process/list", r -> new StubServers.Reply(502, "text/html", "bad"));
        try {
            driver.start(cart(MainActivity.class));
            assertTrue(driver.runUntil(8000, () -> driver.screenText().contains("操作流程获取失败！")));
        } finally {
            // Restores the standard routes even when the wait fails; otherwise the 502 route would
            // stay active for later tests.
            KioskServer.install();
        }
        assertTrue(driver.top() instanceof MainActivity);
        // The screen text is the assert message, so a failure shows what is still displayed.
        assertFalse(driver.screenText(), driver.screenText().contains("Loading..."));
    }

    @Test
    public void anItemWithoutOptionsKeepsTheOptionsOfTheNextItemsOnTheTicketAndTheCashReceipt() {
        // Splices an item with every option field empty in front of CART's items, by dropping
        // CART's opening bracket and prefixing the new element.
        String cart = "[{\"product_id\":13,\"product_qty\":1,\"product_price\":\"3.00\",\"total_price\":\"3.00\","
                + "\"product_name\":\"Water\",\"product_fullname\":\"Mineral Water\",\"attribute_id\":\"\",\"attribute_name\":\"\","
                + "\"attribute_detail_id\":\"\",\"attribute_detail_name\":\"\",\"attribute_detail_price\":\"\"}," + CART.substring(1);
        // The ticket fragment the latte must keep after the empty item: name, quantity and unit
        // price (8.50 shown as 8.5), then the option name and, on the next line, the detail with
        // its price.
        String latte = "Iced Latte\t2\t8.5\nSize\nLarge\t\t1.0\n";
        driver.start(cart(MainActivity.class).putExtra("tempOrderJson", cart));
        assertTrue(waitFor(OrderActivity.class));
        tap(R.id.btnConfirm);
        // The ticket is checked straight after the tap, before any wait, so Confirm has already
        // printed by then.
        assertTrue(UsbDriver.printed().get(0), UsbDriver.printed().get(0).contains(latte));
        assertTrue(waitFor(PayMethodActivity.class));
        LinearLayout methods = driver.top().findViewById(R.id.ll_paymentList);
        assertTrue(driver.runUntil(8000, () -> methods.getChildCount() == 8));
        // Empties the buffer so that entry 0 is the cash receipt from the click below.
        UsbDriver.clearPrinted();
        // Row 6 of the eight methods is cash;
        // payMethodsShowTheServersMethodsAndCashAndCashPrintsTheReceipt checks this through its
        // receipt text.
        methods.getChildAt(6).performClick();
        driver.advance(100);
        assertTrue(UsbDriver.printed().get(0), UsbDriver.printed().get(0).contains(latte));
    }

    @Test
    public void orderReviewListsTheCartAndConfirmPrintsTheTicketThenOpensThePayMethods() {
        driver.start(cart(MainActivity.class));
        assertTrue(waitFor(OrderActivity.class));
        ListView list = driver.top().findViewById(R.id.lvOrderItem);
        assertEquals(2, list.getAdapter().getCount());
        // The grand total string 24.90 is shown as 24.9, while the rounding shows the -0.01 string
        // as it was passed.
        assertEquals("24.9", driver.text(R.id.tvOrderTotal));
        assertEquals("-0.01", driver.text(R.id.tvOrderRounding));
        tap(R.id.btnConfirm);
        List<String> printed = UsbDriver.printed();
        assertEquals(1, printed.size());
        String ticket = printed.get(0);
        // The latte block ends with its line total of 19.0, which is 2 × (8.50 + 1.00 + 0), on a
        // line led by three tabs.
        assertTrue(ticket, ticket.contains("Iced Latte\t2\t8.5\nSize\nLarge\t\t1.0\nSugar\nLess sugar\t\t0.0\n\t\t\t19.0"));
        // The croissant's name is followed by a space before the tab, unlike the latte's.
        assertTrue(ticket, ticket.contains("Croissant \t1\t4.5\nWarm\nYes\t\t0.0\n"));
        assertTrue(ticket, ticket.contains("Total\t\t\t24.9"));
        assertTrue(waitFor(PayMethodActivity.class));
    }

    @Test
    public void cancelReturnsToTheCallingApp() {
        driver.start(cart(MainActivity.class));
        assertTrue(waitFor(OrderActivity.class));
        tap(R.id.btnCancel);
        driver.advance(100);
        assertNotNull(driver.handBackTo("com.lorrirex.fmt"));
        // The kiosk screen has either left the stack or is finishing once the hand-back has been
        // sent.
        assertTrue(driver.top() == null || driver.top().isFinishing());
    }

    @Test
    public void scanPayRefusesOtherCodesAndPrintsAndHandsBackForAnApprovedOne() {
        driver.start(cart(MainActivity.class));
        assertTrue(waitFor(OrderActivity.class));
        tap(R.id.btnPayment);
        // Feeds a code as if it came from the scanner. The count of exactly one payment request
        // after the next scan shows this rejected code sent none.
        Vbar.scan("not-a-code");
        assertTrue(driver.runUntil(3000, () -> driver.toasts.contains("Not a payment code, please try again.")));
        // 2871 was never given to approveCode, so the stub's reply shows as declined and nothing
        // prints.
        Vbar.scan("2871");
        assertTrue(driver.runUntil(5000, () -> StubServers.requests("shop.example", "/kiosk/api/payment.php").size() == 1));
        // Lets the reply reach the UI before the screen text is read.
        driver.runFor(300);
        assertTrue(driver.screenText().contains("payment code declined"));
        assertTrue(UsbDriver.printed().isEmpty());

        // Only codes registered here are approved; this attempt has to print exactly one ticket
        // and hand back to the calling app.
        KioskServer.approveCode("6281");
        tap(R.id.btnPayment);
        Vbar.scan("6281");
        assertTrue(driver.runUntil(6000, () -> driver.handBackTo("com.lorrirex.fmt") != null));
        assertEquals(1, UsbDriver.printed().size());
    }

    @Test
    public void scanPayThatThePayServerAnswersWithAnHttpErrorShowsTheError() {
        driver.start(cart(MainActivity.class));
        assertTrue(waitFor(OrderActivity.class));
        // Waits for the order screen's printer-option and pay-method fetches to finish, so the 500
        // route set below only meets the payment call.
        assertTrue(driver.runUntil(5000, () -> !StubServers.requests("shop.example", "/kiosk/api/printer_option.php").isEmpty()
                && !StubServers.requests("shop.example", "/kiosk/api/payment_method.php").isEmpty()));
        driver.runFor(300);
        // The "/" route covers the payment.php path too, so the payment call gets the 500.
        StubServers.route("shop.example", "/", r -> new StubServers.Reply(500, "text/html", "error"));
        try {
            tap(R.id.btnPayment);
            Vbar.scan("2871");
            assertTrue(driver.runUntil(5000, () -> driver.screenText().contains("HTTP 500")));
        } finally {
            KioskServer.install();
        }
        assertTrue(driver.top() instanceof OrderActivity);
        // The loading dialog must be gone after the error is shown.
        assertFalse(driver.screenText(), driver.screenText().contains("Loading..."));
    }

    @Test
    public void payMethodsShowTheServersMethodsAndCashAndCashPrintsTheReceipt() {
        PayMethodActivity screen = payMethods();
        LinearLayout methods = screen.findViewById(R.id.ll_paymentList);
        UsbDriver.clearPrinted();
        methods.getChildAt(6).performClick();
        driver.advance(100);
        assertEquals(1, UsbDriver.printed().size());
        assertTrue(UsbDriver.printed().get(0).contains("Pay method\t\tCash\n"));
        // After reset, the stub gives the first uploaded order id "1".
        assertEquals("1", KioskServer.lastOrderId());
    }

    @Test
    public void weChatShowsTheQrAndStaysUnpaidUntilTheOrderIsPaidThenPrints() {
        PayMethodActivity screen = payMethods();
        ((LinearLayout) screen.findViewById(R.id.ll_paymentList)).getChildAt(0).performClick();
        assertTrue(waitFor(ResultPayActivity.class));
        assertEquals("WeChat Pay", driver.text(R.id.pay_name));
        assertNotNull(((ImageView) driver.top().findViewById(R.id.pay_qrcode)).getDrawable());
        // The status replies are handled when they come back from the worker thread.
        driver.runFor(2500);
        View print = driver.top().findViewById(R.id.print_order);
        // The print button stays hidden while the order is unpaid.
        assertEquals(View.GONE, print.getVisibility());

        // Marking the uploaded order paid lets the next status reply show the print button.
        KioskServer.setPaid(KioskServer.lastOrderId());
        assertTrue(driver.runUntil(5000, () -> print.getVisibility() == View.VISIBLE));
        int polls = StubServers.requests("shop.example", "/kiosk/api/payment.php").size();
        driver.runFor(2500);
        // The count of status requests taken when paid and again 2500 ms later must match, which
        // shows that polling stops once the order is paid.
        assertEquals(polls, StubServers.requests("shop.example", "/kiosk/api/payment.php").size());
        UsbDriver.clearPrinted();
        print.performClick();
        // Printing happens within the click, with no time advanced.
        assertEquals(1, UsbDriver.printed().size());
        assertTrue(UsbDriver.printed().get(0).contains("Pay method\t\tWeChat Pay\n"));
    }

    @Test
    public void payDonePrintsAndPostsTheKeptOrderOrShowsTheErrorAndCloses() {
        I3dsosApp app = (I3dsosApp) RuntimeEnvironment.getApplication();
        // orderMap holds a list for each order id. The assertions show that its first entry is
        // both printed and posted as the body, and that its fourth is sent as the keyCode
        // parameter.
        app.orderMap.put("77", new java.util.ArrayList<>(java.util.Arrays.asList("{\"order\":77}", "USB", "C001", "KIOSK-0001")));
        // err_code 1 takes the success path: print, toast and post.
        Intent done = new Intent(app, PayDoneActivity.class).putExtra("order_id", "77").putExtra("err_code", 1);
        driver.start(done);
        assertEquals(List.of("{\"order\":77}"), UsbDriver.printed());
        assertTrue(driver.runUntil(5000, () -> driver.toasts.contains("Payment successful")));
        StubServers.Request posted = StubServers.requests("ordering.example", "/order/update").get(0);
        assertEquals("{\"order\":77}", posted.body);
        assertEquals("KIOSK-0001", posted.param("keyCode"));

        // Order 78 has no orderMap entry and no err_code; the screen shows the balance message and
        // finishes once its dialog is confirmed.
        Activity failed = driver.start(new Intent(app, PayDoneActivity.class).putExtra("order_id", "78"));
        assertTrue(driver.screenText(), driver.screenText().contains("Not enough balance."));
        ok(lastDialog());
        driver.advance(100);
        assertTrue(failed.isFinishing());
    }

    /**
     * Opens the payment screen directly with a parcelable order of one line (Croissant, quantity
     * 1, total 4.50) and an empty attribute list, skipping the kiosk's earlier screens.
     */
    static Intent paymentScreen() {
        Orders orders = new Orders();
        orders.setKeycode("KIOSK-0001");
        orders.setGrandTotal(4.5);
        OrderDetail detail = new OrderDetail();
        detail.setQuantity(1);
        detail.setTotalPrice(4.5);
        Product product = new Product();
        product.setName("Croissant");
        detail.setProduct(product);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("orders", orders).putExtra("domain", "http://shop.example/kiosk/api/")
                .putParcelableArrayListExtra("orderDetailList", new ArrayList<>(List.of(detail)))
                .putParcelableArrayListExtra("orderDetailAttributeList", new ArrayList<OrderDetailAttribute>());
        return intent;
    }

    @Test
    public void paymentScreenUploadsTheOrderShowsTheQrAndPrintsAndExitsOncePaid() {
        driver.start(paymentScreen());
        // The order is uploaded during start, so the stub holds order 1 before any time is
        // advanced.
        assertEquals("1", KioskServer.lastOrderId());
        assertTrue(KioskServer.order("1").body.contains("\"name\":\"Croissant\""));
        LinearLayout methods = driver.top().findViewById(R.id.view_pay);
        // The three method rows arrive asynchronously.
        assertTrue(driver.runUntil(5000, () -> methods.getChildCount() == 3));
        methods.getChildAt(0).performClick();
        View qr = driver.top().findViewById(R.id.show_qrcode);
        assertTrue(driver.runUntil(5000, qr::isShown));
        driver.advance(1500);
        // Another 1500 ms while unpaid prints nothing.
        assertTrue(UsbDriver.printed().isEmpty());

        KioskServer.setPaid("1");
        assertTrue(driver.runUntil(5000, () -> driver.screenText().contains("Payment successful")));
        ok(lastDialog());
        driver.advance(100);
        // The driver records exit status 0 after the success dialog is confirmed.
        assertEquals(Integer.valueOf(0), driver.exitStatus);
        assertEquals(1, UsbDriver.printed().size());
        // The line prints 0.0 where a unit price would go, since neither the detail nor the
        // product built above has one set.
        assertTrue(UsbDriver.printed().get(0).contains("Croissant \t1\t0.0\n"));
    }

    @Test
    public void paymentScreenWhoseServerFailsShowsTheErrorAndOffersNoPayment() {
        StubServers.route("shop.example", "/", r -> new StubServers.Reply(500, "text/html", "down"));
        // Both the shop host and the order upload path fail with 500, so neither the upload nor
        // the pay methods succeed.
        StubServers.route("orders.example", "/content/0149/api/order.php", r -> new StubServers.Reply(500, "text/html", "down"));
        try {
            driver.start(paymentScreen());
            assertTrue(driver.runUntil(5000, () -> driver.screenText().contains("Payment error")));
        } finally {
            KioskServer.install();
        }
        assertTrue(driver.screenText(), driver.screenText().contains("Payment failed, please try again."));
        // The pay-method container is not shown, so no payment can be started.
        assertFalse(driver.top().findViewById(R.id.view_pay).isShown());
        assertTrue(driver.top() instanceof PaymentActivity);
    }
}
