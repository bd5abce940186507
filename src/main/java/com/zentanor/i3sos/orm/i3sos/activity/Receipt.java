/*
 * Shows a receipt for an order passed in through the launching Intent and lets the user print it.
 * onCreate reads an Orders parcelable and an OrderDetail list from the extras, fills a
 * non-scrolling list through the adapter, and writes the current date, the current time and the
 * formatted totals into text views. The print button draws the already laid-out receipt container
 * into a bitmap and hands it to PrintHelper, so printing relies on the views having been measured
 * first.
 */
package com.zentanor.i3sos.orm.i3sos.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.print.PrintHelper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.zentanor.i3sos.R;
import com.zentanor.i3sos.orm.i3sos.adapter.ListViewReceiptAdapter;
import com.zentanor.i3sos.orm.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.i3sos.orm.Orders;
import com.zentanor.i3sos.orm.i3sos.util.NonScrollListView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Receipt extends AppCompatActivity {

    /**
     * Kept so the anonymous click listener can reach the activity, since inside the listener this
     * refers to the listener itself.
     */
    private Context context;

    //views
    private NonScrollListView lvReceiptList;
    private TextView tvReceiptMessage;
    private TextView tvReceiptDate;
    private TextView tvReceiptTime;
    private TextView tvReceiptQueueNumber;
    private TextView tvReceiptNum;

    private TextView tvReceiptSubTotal;
    private TextView tvReceiptBillDiscount;
    private TextView tvReceiptAfterDisc;

    private TextView tvReceiptSST;
    private TextView tvReceiptServiceCharge;
    private TextView tvReceiptRounding;
    private TextView tvReceiptGrandTotal;
    private TextView tvReceiptPayment;
    private TextView tvReceiptChange;
    private TextView tvFooterMsg;

    private ListViewReceiptAdapter listViewReceiptAdapter;
    private Button btnPrint;
    /**
     * Root container of the receipt; its measured size sets the size of the printed bitmap.
     */
    private LinearLayout lyReceipt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.receipt_activity);

        context = this;

        lvReceiptList = (NonScrollListView) findViewById(R.id.lvReceiptItem);

        tvReceiptMessage = (TextView) findViewById(R.id.tvReceiptMessage);
        tvReceiptDate = (TextView) findViewById(R.id.tvReceiptDate);
        tvReceiptTime = (TextView) findViewById(R.id.tvReceiptTime);
        tvReceiptQueueNumber = (TextView) findViewById(R.id.tvReceiptQueueNumber);
        tvReceiptNum = (TextView) findViewById(R.id.tvReceiptNum);
        tvReceiptSubTotal = (TextView) findViewById(R.id.tvReceiptSubTotal);
        tvReceiptBillDiscount = (TextView) findViewById(R.id.tvReceiptBillDiscount);
        tvReceiptAfterDisc = (TextView) findViewById(R.id.tvReceiptAfterDisc);
        tvReceiptSST = (TextView) findViewById(R.id.tvReceiptSST);
        tvReceiptRounding = (TextView) findViewById(R.id.tvReceiptRounding);
        tvReceiptGrandTotal = (TextView) findViewById(R.id.tvReceiptGrandTotal);
        tvFooterMsg = (TextView) findViewById(R.id.tvFooterMsg);
        btnPrint = (Button) findViewById(R.id.btnPrint);
        lyReceipt = (LinearLayout) findViewById(R.id.lyReceipt);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The keys "orders" and "orderDetailList" must match the ones the sending activity put
        // into the extras.
        Orders orders = bundle.getParcelable("orders");
        ArrayList<OrderDetail> orderList = (ArrayList<OrderDetail>) bundle.getSerializable("orderDetailList");
        // Copies each detail's order id into its id field before the list reaches the adapter.
        for(int i = 0; i < orderList.size(); i++){
            orderList.get(i).setId(orderList.get(i).getOrderId());
        }

        Log.e("list at receipt", new GsonBuilder().create().toJson(orderList));

        // The three extra arguments are new empty lists, so only orderList supplies rows.
        listViewReceiptAdapter = new ListViewReceiptAdapter(this, orderList, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        lvReceiptList.setAdapter(listViewReceiptAdapter);

        tvReceiptMessage = (TextView) findViewById(R.id.tvReceiptMessage);

        tvReceiptDate.setText(getCurrentDate());
        tvReceiptTime.setText(getCurrentTime());
        // Parses the stored string as a double and shows two decimals in the device locale, so
        // "12.5" becomes "12.50", or "12,50" where a comma is the decimal mark. A non-numeric
        // string makes Double.valueOf throw NumberFormatException.
        tvReceiptSubTotal.setText(String.format(Locale.getDefault(), "%.2f", Double.valueOf(orders.getSubTotal())));
        tvReceiptBillDiscount.setText(String.format(Locale.getDefault(), "%.2f", Double.valueOf(orders.getTotalDiscount())));
        // Works on the exact decimal strings instead of doubles and rounds half up to two places.
        // For example, 19.245 is shown as 19.25. The output always uses a dot,
        // unlike the locale-formatted lines around it.
        tvReceiptAfterDisc.setText(new BigDecimal(orders.getTotalAfterDiscount()).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        tvReceiptSST.setText(String.format(Locale.getDefault(), "%.2f", Double.valueOf(orders.getTotalTax())));
        // Shown exactly as stored, with no parsing or two-decimal formatting.
        tvReceiptRounding.setText(orders.getRounding());
        tvReceiptGrandTotal.setText(String.format(Locale.getDefault(), "%.2f", Double.valueOf(orders.getGrandTotal())));

        //printer button
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new helper is built on every click.
                PrintHelper printHelper = new PrintHelper(context);
                // Fit mode scales the whole bitmap to fit inside the page and keeps its aspect
                // ratio.
                printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                Bitmap bitmap = createBitmapFromLayoutWithText();
                // The first argument is the job name shown by the print framework.
                printHelper.printBitmap("Print Bitmap", bitmap);
            }
        });

    }

    /**
     * obtain current date
     *
     * @return date
     */
    public String getCurrentDate() {
        // Each call reads the clock on its own, so the date and time shown come from two separate
        // reads.
        Date c = new Date();
        // Day, month and four-digit year, separated by hyphens.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        String formattedDate = df.format(c);
        return formattedDate;
    }

    /**
     * obtain current time
     *
     * @return time
     */
    public String getCurrentTime() {
        Date c = new Date();
        // Uses a 24-hour clock with seconds.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String formattedDate = df.format(c);
        return formattedDate;
    }

    public Bitmap createBitmapFromLayoutWithText() {

        // ARGB_8888 stores four bytes per pixel, so a 600 by 2000 layout needs 4.8 MB.
        // Bitmap.createBitmap throws IllegalArgumentException when the width or height is zero,
        // which is the case before the layout has been measured.
        Bitmap bitmap = Bitmap.createBitmap(lyReceipt.getMeasuredWidth(), lyReceipt.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Paints the container and all of its children onto the bitmap in their current on-screen
        // state.
        lyReceipt.draw(canvas);
        return bitmap;
    }

}
