/*
 * Runs the receipt and payment screen for an order that arrives in the launching intent. It asks
 * the server for a queue number, builds the receipt text from the order, uploads the order and
 * shows a QR code holding the payment details. It then polls the payment-response endpoint through
 * a main-thread Handler every three seconds until the status is "1". At that point a success
 * dialog prints the receipt on a USB printer and returns to OrderActivity. Printing writes
 * PrintCmd byte commands through one UsbDriver, which a BroadcastReceiver reopens when a device is
 * attached. The polling code and the dialogs share orders, m_strPrintData, obj and the payment
 * status fields.
 */
package com.zentanor.i3sos.orm.i3sos.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.zentanor.i3sos.R;
import com.zentanor.i3sos.net.HttpGenerateQueueNumber;
import com.zentanor.i3sos.orm.i3sos.net.HttpPaymentResponse;
import com.zentanor.i3sos.orm.i3sos.net.HttpUploadOrder;
import com.zentanor.i3sos.orm.i3sos.orm.Attribute;
import com.zentanor.i3sos.orm.i3sos.orm.AttributeOption;
import com.zentanor.i3sos.orm.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.i3sos.orm.OrderDetailAttribute;
import com.zentanor.i3sos.orm.i3sos.orm.Orders;
import com.zentanor.i3sos.orm.i3sos.orm.PaymentInfo;
import com.zentanor.i3sos.orm.i3sos.util.Constant;
import com.zentanor.i3sos.orm.i3sos.util.Utils;
import com.printsdk.cmd.PrintCmd;
import com.printsdk.usbsdk.UsbDriver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptText extends AppCompatActivity {
    /**
     * Delay in milliseconds between payment polls, and before a poll resumes after the error
     * dialog is dismissed.
     */
    private static final int INTERVAL = 1000 * 3; //3 seconds
    private Context context;
    private Button btnPrint, btnBack;
    UsbDriver mSerial;
    /**
     * Passed to every openUsbDevice call, both here and in the USB receiver.
     */
    final int SERIAL_BAUDRATE = 115200;
    private Orders orders;
    private ArrayList<OrderDetail> orderDetailList;
    private ArrayList<AttributeOption> attributeDetailList;
    private ArrayList<Attribute> attributeList;
    private ArrayList<OrderDetailAttribute> orderDetailAttributeList;
    private Intent intent;
    private TextView tvReceiptQueueNumber, tvReceiptDate, tvReceiptTime, tvReceiptNum, tvReceiptText;
    private TextView tvOrderId, tvTotalAmount;
    private ImageView ivQR;
    /**
     * Encoded print data. It is first filled from the language template, then re-encoded from
     * m_strPrintData before each print.
     */
    byte[] bytes = null;
    /**
     * Rotate, Align and Underline are written to the printer by SetCommonSettings before each
     * print. All three are 0 here.
     */
    private int Rotate = 0, Align = 0, Hriseat = 2, Underline = 0;
    /**
     * Kept as text and parsed with Integer.valueOf at print time, so it must stay a valid integer.
     */
    private String Linespace = "10";
    public int m_intLanguage = 0;
    /**
     * Holds the language template after init. onCreate then replaces it with the receipt text,
     * which is what gets printed.
     */
    public String m_strPrintData = "";
    public String m_strLanguage1 = Constant.m_strUS1, m_strLanguage2 = Constant.m_strUS2, m_strLanguage3 = Constant.m_strUS3, m_strLanguage4 = Constant.m_strUS4;
    String domain;
    /**
     * "-1" means no result yet. It is overwritten by the "status" field of each parsed poll reply.
     */
    private String paymentStatus = "-1";
    private String paymentMessage = "Payment failed, please try again.";
    /**
     * Request body for every poll, holding mode and order_id. It is filled once in onCreate and
     * reused by each run of mHandlerTask.
     */
    JSONObject obj = new JSONObject();
    JSONObject jsonObjectPaymentResponse = new JSONObject();
    /**
     * Written on the worker thread, then read by the runnable that the worker posts to the main
     * thread afterwards.
     */
    String paymentResponseMessage = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receipt_activity_text);

        context = this;
        // mHandler and mHandlerTask are field initializers, so they already exist here. The views
        // and the driver set up by init are not tied to the order data.
        init();
        intent = getIntent();
        retrieveIntent(intent);
        // Must follow retrieveIntent, because it writes the queue fields into orders, and must
        // precede receiptOutput, which prints them.
        generateQueue();
        // Here, we can set queue data, current, id to orders
        m_strPrintData = receiptOutput(orders, orderDetailList, orderDetailAttributeList);
        String uploadOrderResponse = "";
        HttpUploadOrder uploadOrder = new HttpUploadOrder(orders, orderDetailList, orderDetailAttributeList, domain);
        try {
            // get() waits for the upload result. If the wait is interrupted or the task fails, the
            // response stays "" and parsing it below throws JSONException.
            uploadOrderResponse = uploadOrder.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        JSONObject jsonObjectUploadOrder = new JSONObject();

        PaymentInfo paymentInfo = new PaymentInfo();
        try {
            jsonObjectUploadOrder = new JSONObject(uploadOrderResponse);
            // A reply of {"order_id":"57"} gives "57", and {"order_id":"0"} gives "0". An
            // unparsable reply leaves the order id unset.
            if (jsonObjectUploadOrder.getString("order_id") != null && !jsonObjectUploadOrder.getString("order_id").equals("0"))
                paymentInfo.setOrder_id(jsonObjectUploadOrder.getString("order_id"));
            else
                paymentInfo.setOrder_id("0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        paymentInfo.setAmount(String.valueOf(orders.getGrandTotal()));
        paymentInfo.setEmail("payer@mail.example");
        paymentInfo.setKeycode(orders.getKeycode());
        Gson gson = new Gson();
        // The QR content is the Gson JSON of paymentInfo: order id, amount, email and keycode.
        generateQR(gson.toJson(paymentInfo));
        tvOrderId.setText(getString(R.string.order_id_x, paymentInfo.getOrder_id()));
        tvTotalAmount.setText(getString(R.string.total_amount_x, paymentInfo.getAmount()));
        try {
            obj.put("mode", "payment_response");
            // Throws when the upload reply has no order_id. In that case the catch shows the
            // default payment-failed message and polling is never started.
            obj.put("order_id", jsonObjectUploadOrder.getString("order_id"));
            // Posted rather than run directly, so the first poll runs from the main queue once
            // onCreate has returned.
            mHandler.post(mHandlerTask);
        } catch (JSONException e) {
            e.printStackTrace();
            new AlertDialog.Builder(context).setTitle(R.string.payment_error).setMessage(paymentMessage).setPositiveButton(R.string.ok, null).show();
        }
    }

    private void init() {
        // findView must run before setListener, which attaches listeners to the buttons it finds.
        findView();
        getPrintTypeByLanguage();
        getFTDriverService();
        setListener();
    }

    private void getFTDriverService() {
        mSerial = new UsbDriver((UsbManager) getSystemService(Context.USB_SERVICE), this);
        Utils.getDriver(mSerial, mUsbReceiver, this);
        // The result of this first open is not acted on. printTick and the success dialog call
        // openUsbDevice again before writing.
        if (mSerial.openUsbDevice(SERIAL_BAUDRATE)) {
        }
    }

    private void findView() {
        tvOrderId = (TextView) findViewById(R.id.tvOrderId);
        tvTotalAmount = (TextView) findViewById(R.id.tvTotalAmount);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnPrint = (Button) findViewById(R.id.btnPrint);
        ivQR = (ImageView) findViewById(R.id.ivQR);
    }

    private void getPrintTypeByLanguage() {
        // Chinese devices get language 0 and the CN template. All others get 1 with the US
        // template and strings.
        if (Utils.isZh(this)) {
            m_intLanguage = 0;
        } else {
            m_intLanguage = 1;
        }
        if (m_intLanguage == 0) {
            m_strPrintData = Constant.m_PrintDataCN;
        } else {
            m_strPrintData = Constant.m_PrintDataUS;
            m_strLanguage1 = Constant.m_strUS1;
            m_strLanguage2 = Constant.m_strUS2;
            m_strLanguage3 = Constant.m_strUS3;
            m_strLanguage4 = Constant.m_strUS4;
        }

        // Encodes only once, so a second call leaves bytes unchanged.
        if (bytes == null) {
            bytes = PrintCmd.PrintString(m_strPrintData, 1);
        }
    }

    private void setListener() {
        btnBack.setOnClickListener(new clicklistener());
        btnPrint.setOnClickListener(new clicklistener());
    }

    /**
     * Feeds five lines, cuts with iMode (callers pass 0), then clears the printer's command
     * buffer.
     */
    private void SetFeedCutClean(int iMode) {
        mSerial.write(PrintCmd.PrintFeedline(5));
        mSerial.write(PrintCmd.PrintCutpaper(iMode));
        // clear command buffer
        mSerial.write(PrintCmd.SetClean());
    }

    private void SetCommonSettings() {
        mSerial.write(PrintCmd.SetRotate(Rotate));
        mSerial.write(PrintCmd.SetAlignment(Align));
        mSerial.write(PrintCmd.SetUnderline(Underline));

    }

    /**
     * Waits on this object's monitor for up to msec; a notify on it ends the wait early.
     * Interruption is swallowed.
     */
    public synchronized void sleep(long msec) {
        try {
            wait(msec);
        } catch (InterruptedException e) {
        }
    }

    public void onDestroy() {
        // Only mHandlerTask is removed here. The result runnable posted by the worker thread is a
        // separate object, which is why it checks isDestroyed.
        mHandler.removeCallbacks(mHandlerTask);
        unregisterReceiver(mUsbReceiver);
        mSerial.closeUsbDevice();
        super.onDestroy();
    }

    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // On attach, the driver is told about the device and reopens it at the same baud rate.
            // On detach it is only told.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mSerial.usbAttached(intent);
                mSerial.openUsbDevice(SERIAL_BAUDRATE);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                mSerial.usbDetached(intent);
            }
        }
    };

    public String getCurrentDate() {
        Date date = new Date();

        // Day-month-year with two-digit day and month, in the device's default locale.
        SimpleDateFormat myFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        return myFormat.format(date); //record current date
    }

    public String getCurrentTime() {

        Date date = new Date();

        // 24-hour time with seconds.
        SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return myFormat.format(date); //record current time
    }

    private void retrieveIntent(Intent intent) {
        // Expects extras named "orders" (Parcelable), the two lists (Serializable) and "domain".
        // With no extras at all, bundle is null and the next line throws.
        Bundle bundle = intent.getExtras();
        orders = bundle.getParcelable("orders");
        orderDetailList = (ArrayList<OrderDetail>) bundle.getSerializable("orderDetailList");
        orderDetailAttributeList = (ArrayList<OrderDetailAttribute>) bundle.getSerializable("orderDetailAttributeList");
        domain = intent.getStringExtra("domain");

    }

    /**
     * Builds plain receipt text, with tabs lining columns up under 32-character dash separators.
     * The string is what printTick and the success dialog send to the printer.
     */
    private String receiptOutput(Orders orders, ArrayList<OrderDetail> orderDetailList, ArrayList<OrderDetailAttribute> orderDetailAttributeList) {
        StringBuilder output = new StringBuilder();
        output.append(getString(R.string.welcome_to) + " Demo Store" + "\n");
        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.receipt_date) + "\t\t     " + getCurrentDate() + "\n");
        output.append(getString(R.string.receipt_time) + "\t\t     " + getCurrentTime() + "\n");
        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.receipt_queue_num) + "\t\t" + orders.getQueueData() + "\n");
        output.append(getString(R.string.receipt_current_queue_num) + "\t" + orders.getQueueCurrent() + "\n");
        output.append(getString(R.string.receipt_num) + "\t   " + "1234567890" + "\n");
        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.receipt_item) + "\t\t" + getString(R.string.quantity) + "\t" + getString(R.string.price) + "\n");
        Attribute attribute;
        AttributeOption attributeDetail;
        if (orderDetailList != null) {
            for (int i = 0; i < orderDetailList.size(); i++) {
                String slashedName = orderDetailList.get(i).getProduct().getName();
                if (orderDetailList.get(i).getProduct().getName().length() > 10) {
                    // Names longer than 10 characters are cut to 10. For example "Chicken Rice
                    // Set" becomes "Chicken Ri", and "%-10s" pads "Tea" to "Tea" followed by seven
                    // spaces.
                    slashedName = orderDetailList.get(i).getProduct().getName().substring(0, 10);
                }
                String name = String.format("%-10s", slashedName);
                output.append(name + "\t");
                output.append(orderDetailList.get(i).getQuantity() + "\t");
                output.append(orderDetailList.get(i).getUnitPrice() + "\n");
                // Reset for each item, so the first matching attribute row always prints its
                // attribute header.
                long tmpAttrId = -1;
                // Scans every attribute row for each item, so orderDetailAttributeList must be
                // non-null whenever orderDetailList has items.
                for (int y = 0; y < orderDetailAttributeList.size(); y++) {
                    if (orderDetailList.get(i).getOrderDetailId() == orderDetailAttributeList.get(y).getOrderDetailId()) {
                        // A header prints only when the attribute id changes between matching
                        // rows. Rows (5,A),(5,B),(7,C) print header 5, A, B, header 7, C.
                        // Non-adjacent rows of the same attribute repeat the header.
                        if (tmpAttrId != orderDetailAttributeList.get(y).getAttributeId()) {
                            tmpAttrId = orderDetailAttributeList.get(y).getAttributeId();
                            // Looks up the attribute and option names and prices by id for each
                            // row, rather than reading them from the row.
                            attribute = Attribute.findById(Attribute.class, tmpAttrId);
                            output.append(attribute.getName() + "\n");
                        }
                        attributeDetail = AttributeOption.findById(AttributeOption.class, orderDetailAttributeList.get(y).getAttributeOptionId());
                        output.append(attributeDetail.getName() + "\t\t");
                        output.append(attributeDetail.getPrice() + "\n");
                    }
                }
                if (orderDetailList.get(i).getDiscountRate() > 0) {
                    output.append("Discount " + orderDetailList.get(i).getDiscountRate() + "\n");
                }
                // The line total is pushed right by three tabs and followed by a blank line
                // separating items.
                output.append("\t\t\t" + orderDetailList.get(i).getTotalPrice() + "\n\n");

            }
        }
        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.receipt_subtotal) + "\t\t" + orders.getSubTotal() + "\n");
        output.append(getString(R.string.receipt_service_tax) + "\t" + orders.getTotalTax() + "\n");
        output.append(getString(R.string.receipt_rounding) + "\t\t" + orders.getRounding() + "\n");
        output.append(getString(R.string.receipt_total) + "\t\t\t" + orders.getGrandTotal() + "\n");
        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.thank_you) + "\n");
        output.append("\n");
        output.append("\n");
        return output.toString();
    }

    private void generateQR(String paymentInfo) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // 200 by 200 pixel QR code. On WriterException the image view keeps whatever it showed
            // before.
            BitMatrix bitMatrix = multiFormatWriter.encode(paymentInfo, BarcodeFormat.QR_CODE, 200, 200);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            ivQR.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    class clicklistener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // Ids other than the two buttons fall through and do nothing.
                switch (v.getId()) {
                    case R.id.btnBack: {
                        onBackPressed();
                        break;
                    }

                    case R.id.btnPrint: {
                        printTick();
                        break;
                    }
                }

            } catch (Exception e) {
                // Any exception from back or print lands here. If the printer is not connected,
                // the receiver is registered so that attaching a device reopens it.
                if (mSerial.isConnected() == false) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                    registerReceiver(mUsbReceiver, filter);
                }
            }

        }
    }

    public void printTick() {
        // Prints only if the device opens. Otherwise nothing is written and nothing is thrown.
        if (mSerial.openUsbDevice(SERIAL_BAUDRATE) == true) {
            // Re-encodes the current receipt text with mode 1 on each print. The order is
            // settings, 8x8 text size, line spacing, text, then feed and cut.
            bytes = PrintCmd.PrintString(m_strPrintData, 1);

            SetCommonSettings();
            mSerial.write(PrintCmd.SetSizetext(8, 8));
            mSerial.write(PrintCmd.SetLinespace(Integer.valueOf(Linespace)));
            mSerial.write(bytes, bytes.length);

            SetFeedCutClean(0);
        }
    }

    Handler mHandler = new Handler();

    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            // Each run sends one request asynchronously, waits for it on a new thread, and hands
            // the reply back to the main thread.
            final HttpPaymentResponse paymentResponse = new HttpPaymentResponse(obj.toString(), domain);
            paymentResponse.execute();
            // The reply is awaited on a worker thread and handled back on the main thread, so a
            // slow network does not freeze the screen; a reply after the screen is gone is dropped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        paymentResponseMessage = paymentResponse.get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isDestroyed()) {
                                return;
                            }
                            try {
                                System.out.println("Inside try " + paymentResponseMessage);
                                jsonObjectPaymentResponse = new JSONObject(String.valueOf(paymentResponseMessage));
                                paymentStatus = jsonObjectPaymentResponse.getString("status");
                                paymentMessage = jsonObjectPaymentResponse.getString("message");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The next poll is queued before the status is checked. The "1" and
                            // "0" branches remove it again, so for example a status of "2" simply
                            // polls again three seconds later.
                            mHandler.postDelayed(mHandlerTask, INTERVAL);
                            System.out.println("Looping and waiting for payment : status = " + paymentStatus);
                            // Only "1" ends polling. "0" pauses polling until its error dialog is dismissed. "-1"
                            // (the start value) or any other status keeps polling with no dialog. A response that
                            // fails to parse, or a failed request (null reply), keeps the previous status and message.
                            if (paymentStatus.equals("1")) {
                                stopRepeatingTask();
                            } else if (paymentStatus.equals("0")) {
                                // Polling stops while the error dialog is open, and resumes only
                                // from its OK button.
                                mHandler.removeCallbacks(mHandlerTask);
                                AlertDialog.Builder b = new AlertDialog.Builder(context);
                                b.setTitle(getString(R.string.payment_error));
                                b.setMessage(paymentMessage);
                                b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // A later reply that fails to parse keeps the previous
                                        // status. Without this reset, a stale "0" would show the
                                        // dialog again on the next poll.
                                        paymentStatus = "-1";
                                        mHandler.postDelayed(mHandlerTask, INTERVAL);
                                    }
                                });
                                // Not cancelable, so polling can resume only through the OK
                                // handler.
                                b.setCancelable(false);
                                b.create().show();
                            }
                        }
                    });
                }
            }).start();
        }
    };

    void startRepeatingTask() {
        // Runs one poll directly on the calling thread instead of posting it.
        mHandlerTask.run();
    }

    void stopRepeatingTask() {
        // Shows the success dialog, then cancels the pending poll. Printing, clearing and
        // navigating happen only when OK is pressed.
        final AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(getString(R.string.payment_success));
        b.setMessage(R.string.payment_success_detail);
        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Uses the same print sequence as printTick, skipped if the device will not open.
                if (mSerial.openUsbDevice(SERIAL_BAUDRATE) == true) {
                    bytes = PrintCmd.PrintString(m_strPrintData, 1);
                    SetCommonSettings();
                    mSerial.write(PrintCmd.SetSizetext(8, 8));
                    mSerial.write(PrintCmd.SetLinespace(Integer.valueOf(Linespace)));
                    mSerial.write(bytes, bytes.length);
                    SetFeedCutClean(0);
                }

                // Drops the order data held by this screen before returning to ordering.
                orders = new Orders();
                orderDetailList.clear();
                orderDetailAttributeList.clear();
                dialog.dismiss();
                Intent intent = new Intent(context,OrderActivity.class);
                // CLEAR_TOP finishes any activities above an existing OrderActivity in the task,
                // which then receives this intent with the EXIT extra.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                finish();
            }
        });
        b.setCancelable(false);
        b.create().show();
        mHandler.removeCallbacks(mHandlerTask);
    }

    private void generateQueue() {
        // Waits for the queue request to finish before onCreate continues. A failed wait leaves
        // response as "", which fails to parse below.
        HttpGenerateQueueNumber httpGenerateQueueNumber = new HttpGenerateQueueNumber("1", "1", domain);
        String response = "";
        try {
            response = httpGenerateQueueNumber.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jsonObjectGenQueue = new JSONObject(response);
            // The status check ignores case, so "ok" also matches. On any other status, orders
            // keeps its queue fields and the receipt prints those.
            if (jsonObjectGenQueue.getString("status").equalsIgnoreCase("OK")) {
                JSONObject jsonObjectQueue = jsonObjectGenQueue.getJSONObject("queue");
                orders.setQueueData(jsonObjectQueue.getString("data"));
                orders.setQueueCurrent(jsonObjectQueue.getString("current"));
                orders.setQueueId(jsonObjectQueue.getString("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
