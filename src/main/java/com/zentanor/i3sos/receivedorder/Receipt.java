/*
 * Shows a receipt for an order passed in as extras and prints it as an image. onCreate binds the
 * views, reads the "orders" Parcelable and the "orderDetailList" list, fills the line list and the
 * formatted totals, and stamps the current date and time. The print button renders the receipt
 * layout into a bitmap through createBitmapFromLayoutWithText and hands it to PrintHelper.
 */
package com.zentanor.i3sos.receivedorder;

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
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Receipt extends AppCompatActivity {
    private NonScrollListView lvReceiptList;
    private ListViewReceiptAdapter listViewReceiptAdapter;
    private TextView tvReceiptMessage, tvReceiptDate, tvReceiptTime, tvReceiptQueueNumber, tvReceiptNum,
            tvReceiptSubTotal, tvReceiptBillDiscount, tvReceiptAfterDisc, tvReceiptSST,
            tvReceiptRounding, tvReceiptGrandTotal, tvFooterMsg, tvReceiptServiceCharge,
            tvReceiptPayment, tvReceiptChange;
    private Button btnPrint;
    private LinearLayout lyReceipt;
    private Context context;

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
        // Both extras must be present: a missing bundle or key yields null, and the lines below
        // throw NullPointerException.
        Bundle b = intent.getExtras();
        Orders orders = (Orders) b.getParcelable("orders");
        // The cast is unchecked, so a list holding another element type fails only once an element
        // is used.
        ArrayList<OrderDetail> orderList = (ArrayList<OrderDetail>) b.getSerializable("orderDetailList");

        // Each line's id is overwritten with its orderId before display.
        for (int i = 0; i < orderList.size(); i++) {
            orderList.get(i).setId(orderList.get(i).getOrderId());
        }
        Log.e("list at receipt", new GsonBuilder().create().toJson(orderList));

        // The adapter gets empty attribute lists, so no attribute data reaches it from this
        // screen.
        listViewReceiptAdapter = new ListViewReceiptAdapter(this, orderList, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        lvReceiptList.setAdapter(listViewReceiptAdapter);

        tvReceiptMessage = (TextView) findViewById(R.id.tvReceiptMessage);
        tvReceiptDate.setText(getCurrentDate());
        tvReceiptTime.setText(getCurrentTime());
        // Amounts use two decimals in the device's default locale, so the decimal separator can be
        // a comma.
        tvReceiptSubTotal.setText(String.format(Locale.getDefault(), "%.2f", orders.getSubTotal()));
        tvReceiptBillDiscount.setText(String.format(Locale.getDefault(), "%.2f", orders.getTotalDiscount()));
        // new BigDecimal(double) takes the exact binary value, so HALF_UP applies to that value: a
        // stored 2.675 lies just below it and gives 2.67.
        tvReceiptAfterDisc.setText(new BigDecimal(orders.getTotalAfterDiscount())
                .setScale(2, RoundingMode.HALF_UP).toString());
        tvReceiptSST.setText(String.format(Locale.getDefault(), "%.2f", orders.getTotalTax()));
        // Rounding is shown as stored, without reformatting.
        tvReceiptRounding.setText(orders.getRounding());
        tvReceiptGrandTotal.setText(String.format(Locale.getDefault(), "%.2f", orders.getGrandTotal()));

        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SCALE_MODE_FIT scales the whole bitmap to fit on the page.
                PrintHelper printHelper = new PrintHelper(context);
                printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                Bitmap bitmap = createBitmapFromLayoutWithText();
                printHelper.printBitmap("Print Bitmap", bitmap);
            }
        });

    }

    /**
     * Day first, dd-MM-yyyy, in the default locale; getCurrentTime gives the matching 24-hour
     * time.
     */
    public String getCurrentDate() {
        Date date = new Date();
        return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(date);
    }

    public String getCurrentTime() {
        Date date = new Date();
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date);
    }

    /**
     * Draws the receipt layout as it is currently laid out into an ARGB bitmap. It uses the sizes
     * from the last measure pass, so it must run after layout; a zero width or height makes
     * createBitmap throw IllegalArgumentException.
     */
    public Bitmap createBitmapFromLayoutWithText() {
        Bitmap bitmap = Bitmap.createBitmap(lyReceipt.getMeasuredWidth(), lyReceipt.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        lyReceipt.draw(c);

        return bitmap;
    }
}
