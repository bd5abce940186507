/*
 * Fills each receipt row with a product's name, quantity, discount, unit price and total, plus its
 * chosen options. For each row the options are loaded from the database by the order detail id.
 * Two texts are built side by side: option names grouped under bold attribute headings, and a
 * price column whose lines match them one for one. Row views are reused through a ViewHolder kept
 * in each view's tag.
 */
package com.zentanor.i3sos.orm.i3sos.adapter;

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
import com.zentanor.i3sos.orm.i3sos.orm.Attribute;
import com.zentanor.i3sos.orm.i3sos.orm.AttributeOption;
import com.zentanor.i3sos.orm.i3sos.orm.OrderDetail;
import com.zentanor.i3sos.orm.i3sos.orm.OrderDetailAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListViewReceiptAdapter extends ArrayAdapter {
    private ViewHolder viewHolder;
    /**
     * The list handed to ArrayAdapter; getView reads it directly by position.
     */
    private ArrayList<OrderDetail> orderList = new ArrayList<>();
    private ArrayList<OrderDetailAttribute> listOrderDetailAttribute = new ArrayList<>();
    private ArrayList<Attribute> listAttribute = new ArrayList<>();
    private ArrayList<AttributeOption> listAttributeOption = new ArrayList<>();
    private final Activity context;

    public ListViewReceiptAdapter(Activity context, ArrayList<OrderDetail> listProduct,
                                  ArrayList<OrderDetailAttribute> listOrderDetailAttribute,
                                  ArrayList<Attribute> listAttribute,
                                  ArrayList<AttributeOption> listAttributeOption) {
        super(context, R.layout.row_receipt_item, listProduct);
        this.context = context;
        orderList = listProduct;
        this.listOrderDetailAttribute = listOrderDetailAttribute;
        this.listAttribute = listAttribute;
        this.listAttributeOption = listAttributeOption;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {

        OrderDetail orderDetail = orderList.get(position);
        SpannableStringBuilder options = new SpannableStringBuilder();
        SpannableStringBuilder totalPrice = new SpannableStringBuilder();
        int start;

        // A row view is inflated only when none is offered for reuse; a recycled view brings its
        // ViewHolder in the tag, so the view lookups run once per view.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.row_receipt_item, null, false);

            viewHolder.tvReceiptProductName = (TextView) view.findViewById(R.id.tvReceiptProductName);
            viewHolder.tvReceiptProductOption = (TextView) view.findViewById(R.id.tvReceiptProductOption);
            viewHolder.tvReceiptQuantity = (TextView) view.findViewById(R.id.tvReceiptQuantity);
            viewHolder.tvReceiptPrice = (TextView) view.findViewById(R.id.tvReceiptPrice);
            viewHolder.tvItemDiscount = (TextView) view.findViewById(R.id.tvDiscount);
            viewHolder.tvReceiptPriceOption = (TextView) view.findViewById(R.id.tvReceiptPriceOption);
            viewHolder.tvReceiptPriceWithOption = (TextView) view.findViewById(R.id.tvReceiptPriceWithOption);

            view.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) view.getTag();

        }


        // Options are looked up by the id of this row's orderDetail.
        List<OrderDetailAttribute> listOption = OrderDetailAttribute.find(OrderDetailAttribute.class,
                "ORDER_DETAIL_ID = ?", String.valueOf(orderDetail.getOrderDetailId()));

        // Starts at -1 so that, for ids other than -1, the first option's attribute always gets a
        // heading.
        long tmpId = -1;

        // 按属性分组列出选项，属性名加粗且每组只显示一次
        for (int i = 0; i < listOption.size(); i++) {
            Attribute attribute = Attribute.findById(Attribute.class, listOption.get(i).getAttributeId());
            // A heading is written only when the attribute differs from the previous option's, so
            // options of one attribute must come one after another; if they are split, the heading
            // repeats.
            if (attribute.getId() != tmpId) {
                start = options.length();
                options.append(attribute.getName());
                options.setSpan(new StyleSpan(Typeface.BOLD), start, options.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                options.append(System.getProperty("line.separator"));
                // A blank price line opposite each heading keeps the two columns aligned.
                totalPrice.append(System.getProperty("line.separator"));
                tmpId = attribute.getId();
            }

            // Looked up by id, so one match is expected and only the first is read; this local
            // hides the field of the same name.
            List<AttributeOption> listAttributeOption = AttributeOption.find(AttributeOption.class, "ID = ?",
                    String.valueOf(listOption.get(i).getAttributeOptionId()));

            // A free option gets an empty price line. For example, Size with Large at 2.0 and
            // Small at 0, then Sauce with Chili at 0.5, gives options Size, Large, Small, Sauce,
            // Chili and prices blank, 2.0, blank, blank, 0.5, one per line.
            if (listAttributeOption.get(0).getPrice() > 0) {
                totalPrice.append(String.valueOf(listAttributeOption.get(0).getPrice()));
                totalPrice.append(System.getProperty("line.separator"));
            } else {
                totalPrice.append(System.getProperty("line.separator"));
            }

            options.append(listAttributeOption.get(0).getName());
            options.append(System.getProperty("line.separator"));
        }

        viewHolder.tvReceiptProductName.setText("" + orderDetail.getProduct().getFullname());
        viewHolder.tvReceiptProductOption.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        viewHolder.tvReceiptProductOption.setText(options);
        viewHolder.tvReceiptQuantity.setText(String.valueOf(orderDetail.getQuantity()));
        // The discount total is shown with "%" appended.
        viewHolder.tvItemDiscount.setText(orderDetail.getDiscountTotal() + "%");

        viewHolder.tvReceiptPrice.setText(String.valueOf(orderDetail.getUnitPrice()));
        // toString drops any spans; the price column carries none.
        viewHolder.tvReceiptPriceOption.setText(totalPrice.toString());

        // Formatted to two decimals in the device locale, so 12.5 shows as "12.50", or as "12,50"
        // where a comma is the decimal mark.
        viewHolder.tvReceiptPriceWithOption.setText(String.format(Locale.getDefault(),
                "%.2f", orderDetail.getTotalPrice()));

        return view;
    }

    private static class ViewHolder {
        TextView tvReceiptProductName;
        TextView tvReceiptProductOption;
        TextView tvReceiptQuantity;
        TextView tvReceiptPrice;
        TextView tvReceiptPriceOption;
        TextView tvReceiptPriceWithOption;
        TextView tvItemDiscount;
    }

}
