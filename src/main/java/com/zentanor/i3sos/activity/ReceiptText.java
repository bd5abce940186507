/*
 * Runs one checkout on the receipt screen: the order and its item and option lists arrive as
 * intent extras, a queue number is fetched and stored on the order, the receipt text is built, and
 * the order is uploaded, each network call waited on before the next step. The returned order id,
 * grand total and keycode are serialized to JSON and shown as a QR code. A Handler runnable then
 * sends a payment-status request, waits for the reply on a worker thread and schedules the next
 * check INTERVAL ms after handling it on the main thread. A status of 1 leads to the success
 * dialog, receipt printing and return to the order screen; a status of 0 pauses polling behind an
 * error dialog. Printing goes through one USB driver opened in init and closed in onDestroy, and
 * uses the built text held in m_strPrintData.
 */
package com.zentanor.i3sos.activity;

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
import com.zentanor.i3sos.net.HttpPaymentResponse;
import com.zentanor.i3sos.net.HttpUploadOrder;
import com.zentanor.i3sos.orm.Attribute;
import com.zentanor.i3sos.orm.AttributeOption;
import com.zentanor.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.OrderDetailAttribute;
import com.zentanor.i3sos.orm.Orders;
import com.zentanor.i3sos.orm.PaymentInfo;
import com.zentanor.i3sos.util.Constant;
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

/**
 * Receipt screen: it takes a queue number, uploads the order, shows a payment QR code and polls
 * the payment status every INTERVAL ms. When payment succeeds it prints the receipt on the USB
 * printer and closes the order screen that started it, which returns to the calling app.
 */
public class ReceiptText extends AppCompatActivity {
    private TextView tvReceiptDate, tvReceiptTime, tvReceiptNum, tvReceiptQueueNumber,
            tvReceiptText, tvOrderId, tvTotalAmount;
    private Button btnBack, btnPrint;
    private ImageView ivQR;

    private Context context;
    private Intent intent;
    private Orders orders;
    private ArrayList<OrderDetail> orderDetailList;
    private ArrayList<OrderDetailAttribute> orderDetailAttributeList;
    private ArrayList<AttributeOption> attributeDetailList;
    private ArrayList<Attribute> attributeList;

    /**
     * Base address passed to every HTTP task; read from the "domain" extra, so it is null until
     * retrieveIntent runs.
     */
    String domain;

    /**
     * Delay between handling one payment reply and sending the next check, so checks follow
     * replies rather than a fixed clock.
     */
    static private final int INTERVAL = 3000;//3 sec

    //USB Printer
    final int SERIAL_BAUDRATE = 115200;
    /**
     * Single USB printer driver, created in getFTDriverService, opened again before each print and
     * closed in onDestroy.
     */
    UsbDriver mSerial;

    /**
     * Encoded print data; filled from the language sample text during init and rebuilt from
     * m_strPrintData right before each print, so the built receipt is what gets written.
     */
    byte[] bytes = null;

    /**
     * Layout values sent unchanged by SetCommonSettings at the start of each print job.
     */
    private int Rotate = 0, Align = 0, Hriseat = 2, Underline = 0;

    /**
     * Kept as text and parsed with Integer.valueOf at print time, so "10" becomes line spacing 10;
     * a non-numeric value would throw NumberFormatException.
     */
    private String Linespace = "10";

    /**
     * 0 when Utils.isZh reports Chinese, otherwise 1; set by getPrintTypeByLanguage.
     */
    public int m_intLanguage = 0;

    //Customize
    public String m_strPrintData = "",
            m_strLanguage1 = Constant.m_strUS1,
            m_strLanguage2 = Constant.m_strUS2,
            m_strLanguage3 = Constant.m_strUS3,
            m_strLanguage4 = Constant.m_strUS4;

    /**
     * Last parsed payment status; "-1" until a reply parses, and any value other than "1" or "0"
     * just keeps the polling going.
     */
    private String paymentStatus = "-1";
    private String paymentMessage = "Payment failed, please try again.";
    /**
     * Request body for every payment check, filled at the end of onCreate with mode
     * "payment_response" and the uploaded order id.
     */
    JSONObject obj = new JSONObject();

    /**
     * Raw reply to the latest check and its parsed form; the raw text is written on the worker
     * thread and read on the main thread.
     */
    JSONObject jsonObjectPaymentResponse = new JSONObject();
    String paymentResponseMessage = "";


    /**
     * The steps run in a fixed order: views and printer first, then the extras, since
     * generateQueue writes onto orders and needs domain, then the queue number, since
     * receiptOutput prints it, then the upload whose order id feeds both the QR code and the
     * polling request.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receipt_activity_text);
        //get context
        context = ReceiptText.this;

        //initialise and find view
        init();

        //retrieve intent
        intent = getIntent();
        // Must come before any network call, which reads domain, and before any use of orders or
        // the lists.
        retrieveIntent(intent);

        //generate queue number
        generateQueue();

        //receipt text for printing
        m_strPrintData = receiptOutput(orders, orderDetailList,
                orderDetailAttributeList);

        //upload order info
        String uploadOrderResponse ="";

        // get() waits for the upload to finish; if it is interrupted or fails, the response stays
        // "" and the JSON parse below throws, leaving paymentInfo without an order id.
        HttpUploadOrder uploadOrder = new HttpUploadOrder(orders, orderDetailList,
                orderDetailAttributeList, domain);

        try {
            uploadOrderResponse = uploadOrder.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        JSONObject jsonObjectUploadOrder  = new JSONObject();
        PaymentInfo paymentInfo = new PaymentInfo();

        try {
            jsonObjectUploadOrder = new JSONObject(uploadOrderResponse);
            // An id of "0" is stored as "0" like a missing one; a reply without "order_id" throws
            // here instead and skips both branches.
            if (jsonObjectUploadOrder.getString("order_id")!=null && !jsonObjectUploadOrder.getString("order_id").equals("0")){
                //setorder id for the paymentinfo json
                paymentInfo.setOrder_id(jsonObjectUploadOrder.getString("order_id"));
            }else{
                //setorder id 0 for the paymentinfo json
                paymentInfo.setOrder_id("0");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Amount and keycode come from the order as received; only the order id depends on the
        // upload reply.
        paymentInfo.setAmount(String.valueOf(orders.getGrandTotal()));
        paymentInfo.setEmail("customer@mail.example");
        paymentInfo.setKeycode(orders.getKeycode());
        Gson gson = new Gson();
        //generate payment QR
        generateQR(gson.toJson(paymentInfo));

        //text view
        tvOrderId.setText(getString(R.string.order_id_x, paymentInfo.getOrder_id()));
        tvTotalAmount.setText(getString(R.string.total_amount_x, paymentInfo.getAmount()));

        //start polling for the payment status when the upload returned an order id
        if (jsonObjectUploadOrder.has("order_id")) {
            // post runs the first check after onCreate returns, by which time obj below already
            // holds the order id; has only tests presence, so an id of "0" still starts polling.
            mHandler.post(mHandlerTask);
        } else {
            // paymentMessage still holds its default text here, since no status reply has been
            // parsed yet.
            new AlertDialog.Builder(context).setTitle(R.string.payment_error)
                    .setMessage(paymentMessage).setPositiveButton(R.string.ok, null).show();
        }

        //json object for getting payment Response

        try {
            // If the upload reply had no order_id, getString throws after mode is set and the body
            // gets no order id; polling is not running in that case.
            obj.put("mode","payment_response");
            obj.put("order_id",jsonObjectUploadOrder.getString("order_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * findView must run before setListener, which attaches to the buttons it finds.
     */
    private void init() {
        findView();
        getPrintTypeByLanguage();
        getFTDriverService();
        setListener();
    }

    /**
     * The driver and mUsbReceiver are handed to Utils.getDriver; the result of this first open is
     * ignored, since every print opens the device again.
     */
    private void getFTDriverService() {
        mSerial = new UsbDriver((UsbManager) getSystemService(Context.USB_SERVICE), this);
        Utils.getDriver(mSerial, mUsbReceiver, this);
        // on first init of the driver service, no error is shown if opening fails
        mSerial.openUsbDevice(SERIAL_BAUDRATE);
    }

    private void findView() {
        tvOrderId = (TextView) findViewById(R.id.tvOrderId);
        tvTotalAmount = (TextView) findViewById(R.id.tvTotalAmount);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnPrint = (Button) findViewById(R.id.btnPrint);
        ivQR = (ImageView) findViewById(R.id.ivQR);
    }

    /**
     * Sets the language flag and the default print text; the Chinese branch leaves the
     * m_strLanguage fields at their US starting values.
     */
    private void getPrintTypeByLanguage() {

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

        // Only encodes on the first call; printTick and the success dialog re-encode from
        // m_strPrintData anyway.
        if (bytes == null) {
            bytes = PrintCmd.PrintString(m_strPrintData, 1);
        }

    }

    /**
     * One listener class serves both buttons, telling them apart by view id.
     */
    private void setListener() {
        btnBack.setOnClickListener(new clicklistener());
        btnPrint.setOnClickListener(new clicklistener());
    }

    /**
     * Ends each print job: feed five lines, cut in the given mode, then send the clean command.
     */
    private void SetFeedCutClean(int iMode) {
        mSerial.write(PrintCmd.PrintFeedline(5)); // print and wrap(Enter several lines)
        mSerial.write(PrintCmd.PrintCutpaper(iMode)); // Cut Paper
        mSerial.write(PrintCmd.SetClean());
    }

    /**
     * Sent first in each print job so rotation, alignment and underline come from these fields
     * rather than from earlier printer state.
     */
    private void SetCommonSettings() {

        // Common Settings	
        mSerial.write(PrintCmd.SetRotate(Rotate));                                 // Set Rotaion
        mSerial.write(PrintCmd.SetAlignment(Align));                               // set align
        mSerial.write(PrintCmd.SetUnderline(Underline));                          // Set underline

    }

    //Wait the given milliseconds, e.g. for the printer status
    public synchronized void sleep(long msec) {
        try {
            wait(msec);
        } catch (InterruptedException e) {
        }
    }

    /**
     * removeCallbacks drops a queued check; a reply already in flight is dropped by the
     * isDestroyed test in the polling runnable.
     */
    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mHandlerTask);
        unregisterReceiver(mUsbReceiver);
        mSerial.closeUsbDevice();
        super.onDestroy();
    }

    /**
     * Read once when the receipt is built in onCreate, so the printed date and time are when the
     * screen opened, not when printing happens; HH is 24-hour, so 2:07:09 in the afternoon prints
     * as 14:07:09.
     */
    public String getCurrentDate() {
        Date date = new Date();
        //Get the current date string
        return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(date);
    }

    public String getCurrentTime() {
        Date date = new Date();
        //Get the current time string
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date);

    }

    /**
     * Requires extras: without them getExtras returns null and the first getParcelable throws. The
     * lists are null when their extras are absent; receiptOutput checks only orderDetailList for
     * null.
     */
    private void retrieveIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        orders = bundle.getParcelable("orders");
        orderDetailList = (ArrayList<OrderDetail>) bundle.getSerializable("orderDetailList");
        orderDetailAttributeList = (ArrayList<OrderDetailAttribute>) bundle.getSerializable("orderDetailAttributeList");
        domain = intent.getStringExtra("domain");
    }

    /**
     * Builds the printable receipt as tab-aligned text: header with date, time and queue data, one
     * block per order line with its options, discount and line total, then the order totals.
     */
    private String receiptOutput(Orders orders, ArrayList<OrderDetail> orderDetailList,
                                 ArrayList<OrderDetailAttribute> orderDetailAttributeList) {

        StringBuilder output = new StringBuilder();

        output.append(getString(R.string.welcome_to) + " Sample Shop\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_date) + "\t\t     " + getCurrentDate() + "\n");
        output.append(getString(R.string.receipt_time) + "\t\t     " + getCurrentTime() + "\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_queue_num) + "\t\t" + orders.getQueueData() + "\n");
        output.append(getString(R.string.receipt_current_queue_num) + "\t" + orders.getQueueCurrent() + "\n");
        output.append(getString(R.string.receipt_num) + "\t   " + "1234567890" + "\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_item) + "\t\t"
                + getString(R.string.quantity) + "\t"
                + getString(R.string.price) + "\n");

        // With no detail list only the header and totals are printed; a non-empty list needs
        // orderDetailAttributeList to be non-null, since the inner loop calls size on it.
        if (orderDetailList != null) {
            for (int i = 0; i < orderDetailList.size(); i++) {

                // Names longer than 10 characters are cut to their first 10 so the quantity column
                // lines up.
                String slashedName = orderDetailList.get(i).getProduct().getName();

                if(orderDetailList.get(i).getProduct().getName().length() > 10){
                    slashedName = orderDetailList.get(i).getProduct().getName().substring(0,10);
                }

                // Pads on the right to exactly 10 characters: "Tea" becomes "Tea" plus seven
                // spaces, while a 19-character name, already cut to 10, is left as is.
                String name = String.format("%-10s",slashedName);
                output.append( name + "\t");
                output.append(orderDetailList.get(i).getQuantity() + "\t");
                output.append(orderDetailList.get(i).getUnitPrice() + "\n");

                // Reset for each order line so the first matching option of the line prints its
                // attribute name, unless that id is itself -1.
                long tmpAttrId = -1;
                //get order detail attributes (attribute option)
                for (int y = 0; y < orderDetailAttributeList.size(); y++) {
                    if (orderDetailList.get(i).getOrderDetailId() == orderDetailAttributeList.get(y).getOrderDetailId()) {
                        // The left side reads the old id before the assignment stores the new one,
                        // so the name prints only when the id changes among matching rows: ids 5,
                        // 5, 7 print the name of 5 once, then the name of 7.
                        if (tmpAttrId != (tmpAttrId = orderDetailAttributeList.get(y).getAttributeId())) {//change of attribute only
                            Attribute attribute = Attribute.findById(Attribute.class,
                                    orderDetailAttributeList.get(y).getAttributeId());
                            output.append(attribute.getName() + "\n");
                        }
                        AttributeOption attributeDetail = AttributeOption.findById(AttributeOption.class,
                                orderDetailAttributeList.get(y).getAttributeOptionId());
                        output.append(attributeDetail.getName() + "\t\t");
                        output.append(attributeDetail.getPrice() + "\n");
                    }
                }

                //discount for the order detail
                if (orderDetailList.get(i).getDiscountRate() > 0) {
                    output.append("Discount " +
                            orderDetailList.get(i).getDiscountRate() + "\n");
                }

                //order detail total
                output.append("\t\t\t" + orderDetailList.get(i).getTotalPrice() + "\n\n");
            }
        }

        output.append("--------------------------------\n");
        output.append(getString(R.string.receipt_subtotal) + "\t\t" + orders.getSubTotal() + "\n");
        output.append(getString(R.string.receipt_service_tax) + "\t" + orders.getTotalTax() + "\n");
        output.append(getString(R.string.receipt_rounding) + "\t\t" + orders.getRounding() + "\n");
        output.append(getString(R.string.receipt_total) + "\t\t\t" + orders.getGrandTotal() + "\n");
        output.append("--------------------------------\n");
        output.append(getString(R.string.thank_you) + "\n");

        return output.toString();
    }


    //generate QR
    private void generateQR(String paymentInfo) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

        try{
            // encode throws WriterException when the data cannot be encoded; then ivQR gets no
            // image and no QR is shown.
            BitMatrix bitMatrix = multiFormatWriter.encode(paymentInfo, BarcodeFormat.QR_CODE, 200,200);//create QR code 200*200
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            ivQR.setImageBitmap(bitmap);

        }catch (WriterException e) {
            e.printStackTrace();
        }
    }

    //button listener class for backpressed and print text
    class clicklistener implements View.OnClickListener {

        /**
         * Any exception from going back or printing lands in the catch below, and if the printer
         * is not connected the attach/detach receiver is registered so a printer plugged in later
         * gets opened.
         */
        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {

                    case R.id.btnBack:
                        onBackPressed();
                        break;

                    case R.id.btnPrint:

                        printTick();
                        break;

                }
            } catch (Exception e) {
                if (!mSerial.isConnected()) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                    ReceiptText.this.registerReceiver(mUsbReceiver, filter);
                }

            }
        }

    }

    /**
     * Manual print from the button; writes nothing when the device cannot be opened.
     */
    public void printTick() {
        if (mSerial.openUsbDevice(SERIAL_BAUDRATE)) {
            // Re-encodes from m_strPrintData, which holds the built receipt after onCreate.
            bytes = PrintCmd.PrintString(m_strPrintData, 1);

            SetCommonSettings();

            mSerial.write(PrintCmd.SetSizetext(0x08, 0x08));
            mSerial.write(PrintCmd.SetLinespace(Integer.valueOf(Linespace).intValue()));
            mSerial.write(bytes, bytes.length);

            SetFeedCutClean(0);// last textcontent cut paper
        }
    }

    //start looping and waiting for payment to be success
    void startRepeatingTask() {
        mHandlerTask.run();
    }

    //runnable for looping & waiting for payment variable
    //to get response from backend server
    Handler mHandler = new Handler();
    /**
     * One payment check: sends the request, waits for the reply off the main thread, then parses
     * it on the main thread and decides whether to keep polling, stop or pause.
     */
    Runnable mHandlerTask = new Runnable(){
        @Override
        public void run(){

            final HttpPaymentResponse paymentResponse = new HttpPaymentResponse(obj.toString(),domain);
            paymentResponse.execute();

            // The reply is awaited on a worker thread and handled back on the main thread, so a slow
            // network does not freeze the screen; a reply after the screen is gone is dropped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failed request gives null, which doesn't parse below, so the last parsed
                        // status is reused.
                        paymentResponseMessage = paymentResponse.get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Returning here after destroy keeps the check from rescheduling
                            // itself or showing dialogs on a finished screen.
                            if (isDestroyed()) {
                                return;
                            }

                            try {
                                //what is the response
                                System.out.println("Inside try " + paymentResponseMessage);
                                // A reply with "status" but no "message" throws after the status
                                // is stored, so paymentStatus updates while paymentMessage keeps
                                // its old text.
                                jsonObjectPaymentResponse = new JSONObject(String.valueOf(paymentResponseMessage));
                                paymentStatus = jsonObjectPaymentResponse.getString("status");
                                paymentMessage = jsonObjectPaymentResponse.getString("message");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            //schedule the next check
                            mHandler.postDelayed(mHandlerTask, INTERVAL);


                                System.out.println("Looping and waiting for payment : status = "+ paymentStatus);

                                // The next check is already scheduled at this point, so both the
                                // success and the error branch cancel it; any other status,
                                // including the initial "-1", leaves it in place.
                                if (paymentStatus.equals("1")){
                                    //payment success
                                    //remove the runnable and show print dialog
                                    stopRepeatingTask();
                                }else if (paymentStatus.equals("0")){
                                    //payment error: pause polling and show error dialog
                                    mHandler.removeCallbacks(mHandlerTask);

                                    // Not cancelable, so polling only resumes through the OK
                                    // button.
                                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                                    b.setTitle(getString(R.string.payment_error));
                                    b.setMessage(paymentMessage);
                                    b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Dismissing the error dialog resumes polling.
                                            dialog.dismiss();
                                            mHandler.postDelayed(mHandlerTask, INTERVAL);
                                        }
                                    });
                                    b.setCancelable(false);
                                    b.create().show();
                                }
                        }
                    });
                }
            }).start();
        }

    };

    /**
     * Despite the name, it shows the success dialog; the removeCallbacks at the end cancels the
     * check queued just before this call, and the dialog's OK does the printing and leaves the
     * screen.
     */
    void stopRepeatingTask() {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(getString(R.string.payment_success));
        b.setMessage(R.string.payment_success_detail);
        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //print receipt here
                if (mSerial.openUsbDevice(SERIAL_BAUDRATE)) {
                    // Same print sequence as printTick, run once when the success dialog is
                    // confirmed; skipped without notice if the printer cannot be opened.
                    bytes = PrintCmd.PrintString(m_strPrintData, 1);

                    SetCommonSettings();

                    mSerial.write(PrintCmd.SetSizetext(0x08, 0x08));
                    mSerial.write(PrintCmd.SetLinespace(Integer.valueOf(Linespace).intValue()));
                    mSerial.write(bytes, bytes.length);

                    SetFeedCutClean(0);// last textcontent cut paper
                }

                //reset the order and data
                orders = new Orders();
                orderDetailList.clear();
                orderDetailAttributeList.clear();

                //close the order screen that started this one
                dialog.dismiss();
                Intent intent = new Intent(context, com.zentanor.i3sos.receivedorder.MainActivity.class);
                // CLEAR_TOP finishes the order screen and the activities above it; its new
                // instance closes at once on EXIT.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                //finish current activity
                finish();
            }
        });
        // Not cancelable, so the screen only moves on through OK.
        b.setCancelable(false);
        b.create().show();

        //remove the payment status checking
        mHandler.removeCallbacks(mHandlerTask);

    }

    //HTTP generate queue
    private void generateQueue(){

        // Waits for the reply; if the call fails the response stays "" and the parse throws,
        // leaving the order's queue fields unchanged.
        HttpGenerateQueueNumber httpGenerateQueueNumber = new HttpGenerateQueueNumber("1","1",domain);
        String response = "";
        try {
            //generate queue HTTP request
            response = httpGenerateQueueNumber.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        try {
            // The status match ignores case, so "ok" also counts; any other status leaves the
            // queue fields as received in the extras.
            JSONObject jsonObjectGenQueue = new JSONObject(response);
            //check if status is OK
            if (jsonObjectGenQueue.getString("status").equalsIgnoreCase("OK")){
                //set orders QueueData, QueueCurrent and QueueID
                JSONObject jsonObjectQueue = jsonObjectGenQueue.getJSONObject("queue");
                orders.setQueueData(jsonObjectQueue.getString("data"));
                orders.setQueueCurrent(jsonObjectQueue.getString("current"));
                orders.setQueueId(jsonObjectQueue.getString("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // USB attach/detach receiver
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        // Keeps the driver in step with the cable: an attach is passed on and the device reopened
        // at SERIAL_BAUDRATE, while a detach is only passed on.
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

}
