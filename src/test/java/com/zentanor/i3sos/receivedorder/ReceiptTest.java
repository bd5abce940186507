package com.zentanor.i3sos.receivedorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.printsdk.usbsdk.UsbDriver;
import com.zentanor.i3sos.R;
import com.zentanor.i3sos.activity.KioskTest;
import com.zentanor.i3sos.activity.Receipt;
import com.zentanor.i3sos.activity.ReceiptText;
import com.zentanor.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.Orders;
import com.zentanor.i3sos.testing.AppDriver;
import com.zentanor.i3sos.testing.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

import stubs.KioskServer;
import stubs.StubServers;

/** Order confirmation, queue number and receipt, from the calling app's cart. */
@RunWith(AppTestRunner.class)
public class ReceiptTest {

    AppDriver driver;

    @Before
    public void setUp() {
        KioskServer.reset();
        UsbDriver.clearPrinted();
        driver = new AppDriver("com.lorrirex.fmt");
    }

    /**
     * Confirms the order screen on top and returns the receipt screen; the 100 ms advance lets the
     * driver launch the screen that the click started.
     */
    ReceiptText confirm() {
        Activity order = driver.top();
        order.findViewById(R.id.btnConfirm).performClick();
        driver.advance(100);
        assertTrue(driver.top() instanceof ReceiptText);
        return (ReceiptText) driver.top();
    }

    @Test
    public void confirmListsTheCartAndOpensTheReceiptWithTheOrder() {
        driver.start(KioskTest.cart(MainActivity.class));
        // The cart has two lines, and the subtotal and tax are shown without padding (23.5, not
        // 23.50).
        assertEquals(2, ((ListView) driver.top().findViewById(R.id.lvOrderItem)).getAdapter().getCount());
        assertEquals("23.5", driver.text(R.id.tvOrderSubTotal));
        assertEquals("1.41", driver.text(R.id.tvOrderServiceTax));
        Intent sent = confirm().getIntent();
        // The receipt gets the order itself, its two detail lines, the three attribute entries and
        // the server address.
        assertEquals("KIOSK-0001", ((Orders) sent.getParcelableExtra("orders")).getKeycode());
        assertEquals(2, sent.getParcelableArrayListExtra("orderDetailList").size());
        assertEquals(3, sent.getParcelableArrayListExtra("orderDetailAttributeList").size());
        assertEquals("http://shop.example/kiosk/api/", sent.getStringExtra("domain"));
    }

    @Test
    public void cancelClosesAndWithoutAClientCodeTheDialogReturnsToTheCallingApp() {
        Activity order = driver.start(KioskTest.cart(MainActivity.class));
        order.findViewById(R.id.btnCancel).performClick();
        // Cancel only finishes the order screen; nothing is handed back in this case.
        assertTrue(order.isFinishing());

        // A null clientCode makes the screen show a dialog, and pressing OK hands back to the
        // calling package.
        Intent noClient = KioskTest.cart(MainActivity.class).putExtra("clientCode", (String) null);
        driver.start(noClient);
        assertTrue(driver.screenText().contains("Please place your order on the i3D screen."));
        KioskTest.ok(ShadowDialog.getLatestDialog());
        driver.advance(100);
        assertNotNull(driver.handBackTo("com.lorrirex.fmt"));
    }

    @Test
    public void receiptTakesQueueNumbersInTurnPrintsAndEndsWhenThePaymentIsSet() throws Exception {
        driver.start(KioskTest.cart(MainActivity.class));
        // The first confirm takes order 1; going back and confirming again takes order 2, so both
        // the order id and the queue number below are 2.
        confirm();
        driver.top().findViewById(R.id.btnBack).performClick();
        driver.advance(100);
        ReceiptText receipt = confirm();
        assertEquals("Order ID: 2", driver.text(R.id.tvOrderId));
        // The total of 24.9 is 0.01 below subtotal plus tax (23.5 + 1.41 = 24.91).
        assertEquals("Total amount: 24.9", driver.text(R.id.tvTotalAmount));
        // The receipt's QR picture is decoded to its JSON text: order id, amount, email and
        // keycode.
        assertEquals("{\"order_id\":\"2\",\"amount\":\"24.9\",\"email\":\"customer@mail.example\",\"keycode\":\"KIOSK-0001\"}",
                qr(receipt.findViewById(R.id.ivQR)));
        // The server's copy of order 2 holds the same queue number.
        assertTrue(KioskServer.order("2").body.contains("\"queueData\":\"2\""));

        receipt.findViewById(R.id.btnPrint).performClick();
        assertEquals(1, UsbDriver.printed().size());
        // The printed slip shows queue 2, with 0 still being served.
        assertTrue(UsbDriver.printed().get(0).contains("Queue No\t\t2\nNow serving\t0\n"));
        driver.advance(6500);
        // After 6.5 s of looper clock, no dialog is left showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        // Marks the order paid on the stub server; the receipt's next status poll finds it.
        KioskServer.setPaid("2");
        // The status reply is handled when it comes back from the worker thread.
        assertTrue(driver.runUntil(5000, () -> driver.screenText().contains("Payment successful")));
        KioskTest.ok(ShadowDialog.getLatestDialog());
        // Idling the main looper runs the work queued by OK: the second print job, finishing, and
        // starting the screen below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, UsbDriver.printed().size());
        assertTrue(receipt.isFinishing());
        // The receipt returns to MainActivity with EXIT set and CLEAR_TOP, so the screens above it
        // close.
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("EXIT", false));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aStatusPollThatFailsKeepsTheReceiptWaitingForThePayment() {
        driver.start(KioskTest.cart(MainActivity.class));
        confirm();
        // From here every request to that host gets a 500 reply. The count taken before waiting
        // means the test passes only after at least two more polls have failed.
        StubServers.route("shop.example", "/", r -> new StubServers.Reply(500, "text/html", "down"));
        try {
            int polls = StubServers.requests("shop.example", "/kiosk/api/payment.php").size();
            assertTrue(driver.runUntil(8000, () -> StubServers.requests("shop.example", "/kiosk/api/payment.php").size() > polls + 1));
        } finally {
            // The finally block restores the normal stub routes even when the wait fails, so later
            // steps and tests are not left on the failing route.
            KioskServer.install();
        }
        // Only one confirm ran in this test, so the order is 1.
        KioskServer.setPaid("1");
        assertTrue(driver.runUntil(5000, () -> driver.screenText().contains("Payment successful")));
    }

    @Test
    public void receiptPictureListsTheItemsWithTheTotalsAndPrintsTheView() {
        Orders orders = new Orders();
        orders.setSubTotal(18.5);
        orders.setTotalTax(1.11);
        orders.setGrandTotal(19.6);
        // The totals are set as doubles and shown with two decimals, e.g. 19.6 becomes 19.60.
        orders.setRounding("-0.01");
        ArrayList<OrderDetail> details = new ArrayList<>();
        for (String name : new String[] {"Latte", "Muffin"}) {
            OrderDetail d = new OrderDetail();
            com.zentanor.i3sos.orm.Product p = new com.zentanor.i3sos.orm.Product();
            p.setFullname(name);
            d.setProduct(p);
            details.add(d);
        }
        driver.start(new Intent(RuntimeEnvironment.getApplication(), Receipt.class)
                .putExtra("orders", orders).putExtra("orderDetailList", details));
        assertEquals(2, ((ListView) driver.top().findViewById(R.id.lvReceiptItem)).getAdapter().getCount());
        assertEquals("19.60", driver.text(R.id.tvReceiptGrandTotal));
        assertEquals("18.50", driver.text(R.id.tvReceiptSubTotal));
        driver.advance(100);
        driver.top().findViewById(R.id.btnPrint).performClick();
        // The print job reaches Android printing, which has no print service here.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").stream().anyMatch(l -> l.msg.contains("print not available")));
    }

    /**
     * Reads the ImageView's bitmap into ARGB ints, binarizes them, and decodes them with the ZXing
     * QR reader. The drawable must be a BitmapDrawable, and a picture with no readable QR code
     * makes decode throw.
     */
    static String qr(ImageView view) throws Exception {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
