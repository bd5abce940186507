/*
 * Runs the final checkout screen of an ordering kiosk: it reads the order passed in the intent,
 * requests a queue number, builds the receipt text and prints it on a USB receipt printer.
 * onCreate calls init (views, sample print text, USB driver, listeners), then retrieveIntent, then
 * generateQueue, whose reply runs on the main thread and replaces m_strPrintData with the built
 * receipt. Tapping Print sends that text to the printer, uploads the order and, once the server
 * returns an order id, clears the order and closes the task. A separate handler task polls a
 * payment endpoint every three seconds and, on status "1", prints and returns to MainActivity.
 */
package com.zentanor.i3sos.receivedorder;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentanor.i3sos.R;
import com.zentanor.i3sos.activity.MainActivity;
import com.zentanor.i3sos.net.HttpGenerateQueueNumber;
import com.zentanor.i3sos.net.HttpPaymentResponse;
import com.zentanor.i3sos.net.HttpUploadOrder;
import com.zentanor.i3sos.orm.Attribute;
import com.zentanor.i3sos.orm.AttributeOption;
import com.zentanor.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.OrderDetailAttribute;
import com.zentanor.i3sos.orm.Orders;
import com.zentanor.i3sos.util.Constant;
import com.zentanor.i3sos.util.UserPreference;
import com.zentanor.i3sos.util.Utils;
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
     * Initialised with this activity's context in onCreate before anything reads or clears it.
     */
    public UserPreference UserPreference = new UserPreference();

    /**
     * Passed to every openUsbDevice call, both on startup, on each print and when the USB receiver
     * sees a device attached.
     */
    final int SERIAL_BAUDRATE = 115200;
    /**
     * Holds the encoded bytes of m_strPrintData; each print re-encodes it, so this is refreshed
     * whenever text is sent.
     */
    byte[] bytes = null;
    private Button btnPrint;
    private Button btnBack;
    UsbDriver mSerial;
    private int Rotate = 0, Alignment = 0, Hriseat = 2, Underline = 0;
    /**
     * Kept as text and parsed with Integer.valueOf on each print, giving a line spacing of 10.
     */
    private String Linespace = "10";
    public int m_intLanguage = 0;
    /**
     * Starts as a language-dependent sample text and is overwritten with the real receipt once the
     * queue reply is handled.
     */
    public String m_strPrintData = "";
    public String m_strLanguage1 = Constant.m_strUS1, m_strLanguage2 = Constant.m_strUS2, m_strLanguage3 = Constant.m_strUS3, m_strLanguage4 = Constant.m_strUS4;

    private Context context;

    private Orders orders;
    private ArrayList<OrderDetail> orderDetailList;
    private ArrayList<OrderDetailAttribute> orderDetailAttributeList;
    private TextView tvOrderId;
    private TextView tvReceiptText;
    private TextView tvReceiptDate;
    private TextView tvReceiptTime;
    private TextView tvReceiptQueueNumber;
    private TextView tvReceiptNum;
    private TextView tvTotalAmount;
    private Intent intent;
    private ArrayList<Attribute> attributeList;
    private ArrayList<AttributeOption> attributeDetailList;
    private ImageView ivQR;

    /**
     * "-1" matches neither "1" (success) nor "0" (failure), so until the server answers, the poll
     * loop just keeps waiting.
     */
    private String paymentStatus = "-1";
    /**
     * Also the message shown when the order upload fails; a payment poll reply with a "message"
     * field replaces it.
     */
    private String paymentMessage = "Payment failed, please try again.";
    private static final int INTERVAL = 3000; //3000 is 3secs interval
    /**
     * Its JSON text is the request body of every payment poll; nothing shown here adds fields to
     * it.
     */
    JSONObject obj = new JSONObject();
    JSONObject jsonObjectPaymentResponse = new JSONObject();
    String paymentResponseMessage = "";

    String domain;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receipt_activity_text);
        context = this;
        UserPreference.init(context);
        // init runs before retrieveIntent because it only sets up views, print text and the USB
        // driver, none of which needs the order.
        init();
        intent = getIntent();
        retrieveIntent(intent);
        // Must follow retrieveIntent: the queue request needs domain, and its reply writes into
        // orders and reads both detail lists.
        generateQueue();
    }


    private void init() {
        findView();
        getPrintTypeByLanguage();
        getFTDriverService();
        setListener();
    }

    /**
     * Registered only after a print attempt throws while the printer is disconnected; on attach it
     * reopens the device at SERIAL_BAUDRATE.
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mSerial.usbAttached(intent);
                mSerial.openUsbDevice(SERIAL_BAUDRATE);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                mSerial.usbDetached(intent);
            }
        }
    };

    private void getFTDriverService() {
        // The driver is built once per activity and shared by the receiver, both print paths and
        // onDestroy.
        mSerial = new UsbDriver((UsbManager) getSystemService(Context.USB_SERVICE), this);
        Utils.getDriver(mSerial, mUsbReceiver, this);
        if (mSerial.openUsbDevice(SERIAL_BAUDRATE)) {

        }
    }

    private void findView() {
        btnPrint = (Button) findViewById(R.id.btnPrint);
        btnBack = (Button) findViewById(R.id.btnBack);
    }

    private void getPrintTypeByLanguage() {

        // Chinese locale selects the CN sample text; every other locale selects the US text and
        // resets the four US language strings.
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
        // Only encodes when no bytes exist yet; since bytes starts null, this always runs on first
        // init.
        if (bytes == null) {
            bytes = PrintCmd.PrintString(m_strPrintData, 1);
        }
    }

    private void setListener() {

        btnPrint.setOnClickListener(new clicklistener());
        btnBack.setOnClickListener(new clicklistener());
    }

    /**
     * Feeds 5 lines so the last printed line clears the cutter, then cuts in the given mode and
     * resets printer state for the next job.
     */
    private void SetFeedCutClean(int iMode) {
        mSerial.write(PrintCmd.PrintFeedline(5));
        mSerial.write(PrintCmd.PrintCutpaper(iMode));
        mSerial.write(PrintCmd.SetClean());
    }

    /**
     * Rotation, alignment and underline are all 0 from the fields, so each job starts unrotated,
     * with default alignment and no underline.
     */
    private void SetCommonSettings() {
        mSerial.write(PrintCmd.SetRotate(Rotate));
        mSerial.write(PrintCmd.SetAlignment(Alignment));
        mSerial.write(PrintCmd.SetUnderline(Underline));
    }

    class clicklistener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.btnBack:
                        onBackPressed();
                        break;
                    case R.id.btnPrint:
                        // If the device does not open, printing is skipped but the upload below
                        // still runs.
                        if (mSerial.openUsbDevice(SERIAL_BAUDRATE)) {
                            bytes = PrintCmd.PrintString(m_strPrintData, 1);
                            SetCommonSettings();
                            mSerial.write(PrintCmd.SetSizetext(8, 8));
                            mSerial.write(PrintCmd.SetLinespace(Integer.valueOf(Linespace)));
                            mSerial.write(bytes, bytes.length);
                            SetFeedCutClean(0);
                        }
                        HttpUploadOrder uploadOrder = new HttpUploadOrder(orders, orderDetailList, orderDetailAttributeList, domain);
                        String response = "";
                        try {
                            // get() blocks the UI thread until the upload task finishes; on
                            // interruption or failure response stays "" and the JSON check below
                            // treats it as not uploaded.
                            response = uploadOrder.execute().get();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                        // An upload that fails or gives no order id keeps the order and says so, so
                        // Print can be tapped again.
                        boolean uploaded;
                        try {
                            uploaded = new JSONObject(response).has("order_id");
                        } catch (JSONException e) {
                            uploaded = false;
                        }
                        if (!uploaded) {
                            new AlertDialog.Builder(context).setTitle(R.string.payment_error)
                                    .setMessage(paymentMessage).setPositiveButton(R.string.ok, null).show();
                            break;
                        }

                        // After a successful upload the order and its lists are emptied and all
                        // saved preferences removed, so no part of this order survives into the
                        // next one.
                        orders = new Orders();
                        orderDetailList.clear();
                        orderDetailAttributeList.clear();
                        UserPreference.removeAllString();
                        // Closes this activity together with the activities below it in the same
                        // task.
                        finishAffinity();
                        break;
                }
            } catch (Exception e) {
                // Printer not reachable: listen for the USB device being plugged in or removed
                if (!mSerial.isConnected()) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                    registerReceiver(mUsbReceiver, filter);
                }
            }
        }
    }

    /**
     * wait needs the activity's monitor, hence synchronized; an interrupt ends the pause early and
     * is ignored.
     */
    public synchronized void sleep(long msec) {
        try {
            wait(msec);
        } catch (InterruptedException ex) {
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mUsbReceiver);
        mSerial.closeUsbDevice();
        super.onDestroy();
    }

    /**
     * Day-month-year with two-digit day and month; read fresh each time the receipt is built, so
     * the printed date is the build time, not the print time.
     */
    public String getCurrentDate() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        String strDate = simpleDateFormat.format(date);
        return strDate;
    }

    /**
     * 24-hour time, built at the same moment as the date in receiptOutput.
     */
    public String getCurrentTime() {
        Date date = new Date();
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String strTime = simpleTimeFormat.format(date);
        return strTime;
    }

    private void retrieveIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Assumes the starting intent always carries these extras; a missing bundle or key leaves
        // the fields null and later code reads them.
        orders = bundle.getParcelable("orders");
        orderDetailList = (ArrayList<OrderDetail>) bundle.getSerializable("orderDetailList");
        orderDetailAttributeList = (ArrayList<OrderDetailAttribute>) bundle.getSerializable("orderDetailAttributeList");
        domain = intent.getStringExtra("domain");

    }

    /**
     * Produces the whole receipt as one string: header with date and time, queue block, one block
     * per order line with its attribute options, then totals from orders.
     */
    private String receiptOutput(Orders orders, ArrayList<OrderDetail> orderDetailList, ArrayList<OrderDetailAttribute> orderDetailAttributeList) {

        StringBuilder output = new StringBuilder();

        //Header
        output.append(getString(R.string.welcome_to) + " Example Store" + "\n");
        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.receipt_date) + "\t\t     " + getCurrentDate() + "\n");
        output.append(getString(R.string.receipt_time) + "\t\t     " + getCurrentTime() + "\n");
        output.append("--------------------------------" + "\n");

        //  Queue
        output.append(getString(R.string.receipt_queue_num) + "\t\t" + orders.getQueueData() + "\n");
        output.append(getString(R.string.receipt_current_queue_num) + "\t" + orders.getQueueCurrent() + "\n");
        output.append(getString(R.string.receipt_num) + "\t   " + "1234567890" + "\n");
        output.append("--------------------------------" + "\n");

        // Body
        output.append(getString(R.string.receipt_item) + "\t\t" + getString(R.string.quantity) + "\t" + getString(R.string.price) + "\n");

        if (orderDetailList != null) {


            for (int i = 0; i < orderDetailList.size(); i++) {

                String name = orderDetailList.get(i).getProduct().getName();
                // Names are cut to 10 characters and padded to 10 so the quantity column lines up:
                // a 21-character name prints its first 10, and "Tea" becomes "Tea" plus 7 spaces.
                if (orderDetailList.get(i).getProduct().getName().length() > 10) {
                    name = orderDetailList.get(i).getProduct().getName().substring(0, 10);
                }
                name = String.format("%-10s", name);

                output.append(name + "\t");
                output.append(orderDetailList.get(i).getQuantity() + "\t");
                output.append(orderDetailList.get(i).getUnitPrice() + "\n");

                Attribute attribute;
                AttributeOption attributeDetail;

                // Reset per order line, so the first matching attribute of each line always prints
                // its heading.
                long tmpAttrId = -1;


                // Scans the whole attribute list for each order line and keeps rows whose order
                // detail id matches; each kept row costs two database lookups by id.
                for (int y = 0; y < orderDetailAttributeList.size(); y++) {
                    if (orderDetailList.get(i).getOrderDetailId() == orderDetailAttributeList.get(y).getOrderDetailId()) {

                        //check if there is same attribute or not
                        if (tmpAttrId != orderDetailAttributeList.get(y).getAttributeId()) {
                            tmpAttrId = orderDetailAttributeList.get(y).getAttributeId();
                            attribute = Attribute.findById(Attribute.class, tmpAttrId);
                            output.append(attribute.getName() + "\n");
                        }

                        attributeDetail = AttributeOption.findById(AttributeOption.class, orderDetailAttributeList.get(y).getAttributeOptionId());
                        output.append(attributeDetail.getName() + "\t\t");
                        output.append(attributeDetail.getPrice() + "\n");

                    }
                }

                // A discount line appears only for a rate above zero; a zero rate prints nothing.
                if (orderDetailList.get(i).getDiscountRate() > 0.0) {
                    output.append("Discount " + orderDetailList.get(i).getDiscountRate() + "\n");
                }

                // The line total sits three tabs in, under the price column, followed by a blank
                // line separating items.
                output.append("\t\t\t" + orderDetailList.get(i).getTotalPrice() + "\n" + "\n");
            }

        }


        // Footer
        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.receipt_subtotal) + "\t\t" + orders.getSubTotal() + "\n");
        output.append(getString(R.string.receipt_service_tax) + "\t" + orders.getTotalTax() + "\n");
        output.append(getString(R.string.receipt_rounding) + "\t\t" + orders.getRounding() + "\n");
        output.append(getString(R.string.receipt_total) + "\t\t\t" + orders.getGrandTotal() + "\n");
        output.append("--------------------------------" + "\n");
        output.append(getString(R.string.thank_you) + "\n");

        return output.toString();
    }

    Handler mHandler = new Handler();

    /**
     * Each run blocks on the payment request, updates paymentStatus and paymentMessage from the
     * reply and schedules itself again 3000 ms later. A reply that is not valid JSON, or lacks
     * either field, leaves the previous values in place.
     */
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {

            HttpPaymentResponse paymentResponse = new HttpPaymentResponse(obj.toString(), domain);


            try {
                paymentResponseMessage = paymentResponse.execute().get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            try {
                System.out.println("Inside try " + paymentResponseMessage);
                jsonObjectPaymentResponse = new JSONObject(paymentResponseMessage);
                paymentStatus = jsonObjectPaymentResponse.getString("status");
                paymentMessage = jsonObjectPaymentResponse.getString("message");

            } catch (JSONException e) {
                e.printStackTrace();
            }


            // Rescheduled before the status check, so a failure keeps polling and
            // stopRepeatingTask must remove this pending run.
            mHandler.postDelayed(mHandlerTask, INTERVAL);

            System.out.println("Looping and waiting for payment : status = " + paymentStatus);

            // Status "1" ends polling; "0" shows a failure dialog but polling continues, so a
            // further dialog appears every three seconds while the server keeps answering "0".
            if (paymentStatus.equals("1")) {
                stopRepeatingTask();
            } else if (paymentStatus.equals("0")) {
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setTitle(getString(R.string.payment_error));
                b.setMessage(paymentMessage);
                b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                b.setCancelable(false);
                b.create().show();
            }

        }
    };

    /**
     * Runs the first poll immediately on the caller's thread; later polls run on mHandler's
     * thread.
     */
    void startRepeatingTask() {
        mHandlerTask.run();
    }

    /**
     * Shows the success dialog and cancels the poll already queued by run; printing and leaving
     * happen only when OK is tapped.
     */
    void stopRepeatingTask() {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(getString(R.string.payment_success));
        b.setMessage(R.string.payment_success_detail);
        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Prints whatever m_strPrintData holds, using the same command sequence as the
                // Print button.
                if (mSerial.openUsbDevice(SERIAL_BAUDRATE)) {
                    bytes = PrintCmd.PrintString(m_strPrintData, 1);
                    SetCommonSettings();
                    mSerial.write(PrintCmd.SetSizetext(8, 8));
                    mSerial.write(PrintCmd.SetLinespace(Integer.valueOf(Linespace)));
                    mSerial.write(bytes, bytes.length);
                    SetFeedCutClean(0);
                }
                orders = new Orders();
                orderDetailList.clear();
                orderDetailAttributeList.clear();
                dialog.dismiss();

                // CLEAR_TOP brings an existing MainActivity forward and drops activities above it;
                // the EXIT extra is passed for MainActivity to read.
                Intent intent = new Intent(context, MainActivity.class);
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
        // The request task runs via execute; the waiting thread below blocks on get, keeping the
        // UI thread free.
        final HttpGenerateQueueNumber httpGenerateQueueNumber = new HttpGenerateQueueNumber("1", "1", domain);
        httpGenerateQueueNumber.execute();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = "";
                try {
                    response = httpGenerateQueueNumber.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                final String queueResponse = response;

                // The reply is handled on mHandler's thread, so changes to orders and
                // m_strPrintData happen on the same thread as clicks and dialogs.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObjectGenQueue = null;

                        try {
                            jsonObjectGenQueue = new JSONObject(queueResponse);
                            // Only a case-insensitive "OK" status fills the queue fields; any
                            // other status, or a reply that fails to parse, leaves them as they
                            // were and the receipt is still built.
                            if (jsonObjectGenQueue.getString("status").equalsIgnoreCase("OK")) {

                                JSONObject jsonObjectQueue = jsonObjectGenQueue.getJSONObject("queue");

                                orders.setQueueData(jsonObjectQueue.getString("data"));
                                orders.setQueueCurrent(jsonObjectQueue.getString("current"));
                                orders.setQueueId(jsonObjectQueue.getString("id"));


                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Once the queue reply is handled, this replaces the language sample text set in
                        // init, so both print paths send the receipt built here (a print before that
                        // sends the sample text).
                        m_strPrintData = receiptOutput(orders, orderDetailList, orderDetailAttributeList);
                    }
                });
            }
        }).start();
    }



}
