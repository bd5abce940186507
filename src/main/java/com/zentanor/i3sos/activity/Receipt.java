/*
 * Shows a receipt for an order passed in by the launching intent and lets the user print it.
 * onCreate inflates the layout, reads an Orders parcelable and an OrderDetail list from the
 * extras, binds the list to a non-scrolling list view, and fills the total fields. The print
 * button draws the receipt container into a bitmap and hands it to PrintHelper. This works only
 * after the layout has been measured, which happens after onCreate returns.
 */
package com.zentanor.i3sos.activity;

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
import com.zentanor.i3sos.adapter.ListViewReceiptAdapter;
import com.zentanor.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.Orders;
import com.zentanor.i3sos.util.NonScrollListView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Receipt extends AppCompatActivity {

    /**
     * Holds the activity itself so the anonymous click listener can pass it to PrintHelper.
     */
    private Context context;
    private NonScrollListView lvReceiptList;
    private ListViewReceiptAdapter listViewReceiptAdapter;
    private LinearLayout lyReceipt;
    private TextView tvReceiptMessage,
            tvReceiptDate,
            tvReceiptTime,
            tvReceiptQueueNumber,
            tvReceiptNum,
            tvReceiptSubTotal,
            tvReceiptBillDiscount,
            tvReceiptAfterDisc,
            tvReceiptSST,
            tvReceiptRounding,
            tvReceiptGrandTotal,
            tvReceiptPayment,
            tvReceiptChange,
            tvReceiptServiceCharge,
            tvFooterMsg;
    private Button btnPrint;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receipt_activity);

        context = this;
        lvReceiptList = findViewById(R.id.lvReceiptItem);
        tvReceiptMessage = findViewById(R.id.tvReceiptMessage);
        tvReceiptDate = findViewById(R.id.tvReceiptDate);
        tvReceiptTime = findViewById(R.id.tvReceiptTime);
        tvReceiptQueueNumber = findViewById(R.id.tvReceiptQueueNumber);
        tvReceiptNum = findViewById(R.id.tvReceiptNum);
        tvReceiptSubTotal = findViewById(R.id.tvReceiptSubTotal);
        tvReceiptBillDiscount = findViewById(R.id.tvReceiptBillDiscount);
        tvReceiptAfterDisc = findViewById(R.id.tvReceiptAfterDisc);
        tvReceiptSST = findViewById(R.id.tvReceiptSST);
        tvReceiptRounding = findViewById(R.id.tvReceiptRounding);
        tvReceiptGrandTotal = findViewById(R.id.tvReceiptGrandTotal);
        tvFooterMsg = findViewById(R.id.tvFooterMsg);
        btnPrint = findViewById(R.id.btnPrint);
        lyReceipt = findViewById(R.id.lyReceipt);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Both the "orders" and "orderDetailList" extras must be present, because the bundle and
        // both values are used without null checks.
        Orders orders = (Orders) bundle.getParcelable("orders");
        ArrayList<OrderDetail> orderList = (ArrayList<OrderDetail>) bundle.getSerializable("orderDetailList");

        // Overwrites each detail's id with its order id before the list is logged and handed to
        // the adapter. An empty list skips the loop.
        for (int i = 0; i < orderList.size(); i++) {
            orderList.get(i).setId(orderList.get(i).getOrderId());
        }
        // Logs the whole detail list as JSON at error level.
        Log.e("list at receipt",new GsonBuilder().create().toJson(orderList));

        // The adapter gets only the detail list, and its other three lists start empty.
        listViewReceiptAdapter = new ListViewReceiptAdapter(this, orderList, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        lvReceiptList.setAdapter(listViewReceiptAdapter);
        tvReceiptMessage = findViewById(R.id.tvReceiptMessage);
        tvReceiptDate.setText(getCurrentDate());
        tvReceiptTime.setText(getCurrentTime());
        // Formats with the device locale, so 7.5 shows as 7.50, or as 7,50 where the comma is the
        // decimal separator.
        tvReceiptSubTotal.setText(String.format(Locale.getDefault(), "%.2f", Double.valueOf(orders.getSubTotal())));
        tvReceiptBillDiscount.setText(String.format(Locale.getDefault(), "%.2f", Double.valueOf(orders.getTotalDiscount())));
        // Rounds half-up to two places through BigDecimal instead of the locale format used by the
        // other totals. For example, 10.125 becomes 10.13 and always has a dot separator.
        tvReceiptAfterDisc.setText((new BigDecimal(orders.getTotalAfterDiscount())).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        tvReceiptSST.setText(String.format(Locale.getDefault(), "%.2f", Double.valueOf(orders.getTotalTax())));
        // Shown exactly as stored, with no formatting.
        tvReceiptRounding.setText(orders.getRounding());
        tvReceiptGrandTotal.setText(String.format(Locale.getDefault(), "%.2f", Double.valueOf(orders.getGrandTotal())));

        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrintHelper printHelper= new PrintHelper(context);
                // Fit scales the bitmap to lie wholly within the page, so nothing is cropped.
                printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                // print the receipt layout as rendered on screen
                Bitmap bitmap = createBitmapFromLayoutWithText();
                // Opens the system print flow with this bitmap under the job name given.
                printHelper.printBitmap("Print Bitmap", bitmap);
            }
        });
    }

    /**
     * Two-digit day and month and a four-digit year, joined by hyphens, for the moment of the
     * call.
     */
    public String getCurrentDate() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        String currentDate = sdf.format(date);
        return currentDate;
    }

    /**
     * 24-hour clock with seconds, taken at the moment of the call.
     */
    public String getCurrentTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String currentTime = sdf.format(date);
        return currentTime;
    }

    /**
     * Uses the container's measured size, which is zero before layout. Bitmap.createBitmap rejects
     * a zero size, so this must run after the view is measured. ARGB_8888 takes four bytes per
     * pixel, so a 1080 by 3000 receipt needs about 13 MB.
     */
    public Bitmap createBitmapFromLayoutWithText() {
        Bitmap bitmap = Bitmap.createBitmap(lyReceipt.getMeasuredWidth() ,lyReceipt.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        lyReceipt.draw(canvas);
        return bitmap;
    }

}
