/*
 * Renders each OrderDetail of a receipt as a row with product name, quantity, unit price, discount
 * percent and formatted total, plus a column of chosen options and a parallel column of their
 * prices. getView queries the order detail's attribute links from the database on every call and
 * bolds each attribute name as a heading. It writes one price line for every option or heading
 * line, so the two columns stay aligned. Rows are recycled through a ViewHolder stored as the
 * view's tag.
 */
package com.zentanor.i3sos.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zentanor.i3sos.R;
import com.zentanor.i3sos.orm.Attribute;
import com.zentanor.i3sos.orm.AttributeOption;
import com.zentanor.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.OrderDetailAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListViewReceiptAdapter extends ArrayAdapter {

    private final Activity context;
    /**
     * Shared across calls and reassigned on every getView to the holder of the row being bound.
     */
    private ViewHolder viewHolder;
    private ArrayList<OrderDetail> orderList = new ArrayList<>();
    private ArrayList<OrderDetailAttribute> listOrderDetailAttribute = new ArrayList<>();
    private ArrayList<Attribute> listAttribute = new ArrayList<>();
    private ArrayList<AttributeOption> listAttributeOption = new ArrayList<>();
    /**
     * listProduct backs the adapter's count and rows; the three lookup lists are stored, but
     * getView queries the database instead.
     */
    public ListViewReceiptAdapter(Activity context, ArrayList<OrderDetail> listProduct, ArrayList<OrderDetailAttribute> listOrderDetailAttribute, ArrayList<Attribute> listAttribute, ArrayList<AttributeOption> listAttributeOption) {
        super(context, R.layout.row_receipt_item, listProduct);
        this.context = context;
        this.orderList = listProduct;
        this.listOrderDetailAttribute = listOrderDetailAttribute;
        this.listAttribute = listAttribute;
        this.listAttributeOption = listAttributeOption;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        OrderDetail orderDetail = orderList.get(position);
        SpannableStringBuilder options = new SpannableStringBuilder();
        SpannableStringBuilder totalPrice = new SpannableStringBuilder();
        // Views and their holder are created only when no recycled row is passed in.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.row_receipt_item, null, false);
            viewHolder.tvReceiptProductName = view.findViewById(R.id.tvReceiptProductName);
            viewHolder.tvReceiptProductOption = view.findViewById(R.id.tvReceiptProductOption);
            viewHolder.tvReceiptQuantity = view.findViewById(R.id.tvReceiptQuantity);
            viewHolder.tvReceiptPrice = view.findViewById(R.id.tvReceiptPrice);
            viewHolder.tvItemDiscount = view.findViewById(R.id.tvDiscount);
            viewHolder.tvReceiptPriceOption = view.findViewById(R.id.tvReceiptPriceOption);
            viewHolder.tvReceiptPriceWithOption = view.findViewById(R.id.tvReceiptPriceWithOption);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Options are matched by the OrderDetail's id.
        List<OrderDetailAttribute> listOption = OrderDetailAttribute.find(OrderDetailAttribute.class, "ORDER_DETAIL_ID = ?", String.valueOf(orderDetail.getOrderDetailId()));
        // Id of the last attribute heading written. A heading is added only when the attribute
        // differs from the previous link's, so links of one attribute must be consecutive to share
        // one heading.
        long tmpId = -1;
        for (int i = 0; i < listOption.size(); i++) {
            Attribute attribute = Attribute.findById(Attribute.class, listOption.get(i).getAttributeId());
            if(attribute.getId() != tmpId) {
                int start = options.length();
                options.append(attribute.getName());
                options.setSpan(new StyleSpan(Typeface.BOLD), start, options.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                options.append(System.getProperty("line.separator"));
                // The blank price line keeps the price column level with the heading line.
                totalPrice.append(System.getProperty("line.separator"));
                tmpId = attribute.getId();
            }
            List<AttributeOption> listAttributeOption = AttributeOption.find(AttributeOption.class, "ID = ?", String.valueOf(listOption.get(i).getAttributeOptionId()));
            // Zero or negative prices give a blank line. Example: heading Size, then option Large
            // at 2.0 and option Small at 0, gives options "Size, Large, Small" and prices "blank,
            // 2.0, blank", three lines each.
            if(listAttributeOption.get(0).getPrice() > 0) {
                totalPrice.append(String.valueOf(listAttributeOption.get(0).getPrice()));
                totalPrice.append(System.getProperty("line.separator"));
            }else {
                totalPrice.append(System.getProperty("line.separator"));
            }
            options.append(listAttributeOption.get(0).getName());
            options.append(System.getProperty("line.separator"));
        }
        viewHolder.tvReceiptProductName.setText("" + orderDetail.getProduct().getFullname());
        viewHolder.tvReceiptProductOption.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        viewHolder.tvReceiptProductOption.setText(options);
        viewHolder.tvReceiptQuantity.setText(String.valueOf(orderDetail.getQuantity()));
        // The discount is shown as its stored number with a percent sign appended.
        viewHolder.tvItemDiscount.setText(orderDetail.getDiscountTotal() + "%");
        viewHolder.tvReceiptPrice.setText(String.valueOf(orderDetail.getUnitPrice()));
        viewHolder.tvReceiptPriceOption.setText(totalPrice.toString());
        // Two decimals in the device locale; for example, 12.5 shows as 12.50, or as 12,50 where
        // the comma is the decimal mark.
        viewHolder.tvReceiptPriceWithOption.setText(String.format(Locale.getDefault(), "%.2f", orderDetail.getTotalPrice()));
        return view;
    }

    /**
     * Caches the row's views so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView tvReceiptProductName;
        TextView tvReceiptProductOption;
        TextView tvReceiptQuantity;
        TextView tvReceiptPrice;
        TextView tvItemDiscount;
        TextView tvReceiptPriceOption;
        TextView tvReceiptPriceWithOption;
    }
}
