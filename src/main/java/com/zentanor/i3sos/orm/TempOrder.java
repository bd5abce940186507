/*
 * Carries one product line, a chosen attribute detail and tax data as a plain Parcelable, not a
 * database record. Every product, attribute and tax value is a public String, so whoever uses them
 * must parse quantities, prices and percentages. writeToParcel and the Parcel constructor use the
 * same order: id first, the eleven strings next and updated last.
 */
package com.zentanor.i3sos.orm;

import android.os.Parcel;
import android.os.Parcelable;

public class TempOrder implements Parcelable{


    public String product_id;

    public String product_name;

    public String product_qty;

    public String product_price;


    public String attribute_id;

    public String attribute_name;

    public String attribute_detail_id;

    public String attribute_detail_name;

    public String attribute_detail_price;

    public String tax_code;

    public String tax_percent;

    /**
     * Boxed so it can be null; writeValue and readValue keep a null id intact across the parcel.
     */
    public Long id;

    /**
     * Starts at 1 for objects made with the no-argument constructor. The Parcel constructor
     * overwrites it with the written value, which may be null.
     */
    public Integer updated = 1;

    public TempOrder() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeString(this.product_id);
        dest.writeString(this.product_name);
        dest.writeString(this.product_qty);
        dest.writeString(this.product_price);
        dest.writeString(this.attribute_id);
        dest.writeString(this.attribute_name);
        dest.writeString(this.attribute_detail_id);
        dest.writeString(this.attribute_detail_name);
        dest.writeString(this.attribute_detail_price);
        dest.writeString(this.tax_code);
        dest.writeString(this.tax_percent);
        dest.writeValue(this.updated);
    }

    protected TempOrder(Parcel in) {
        // readValue returns Object, so the cast relies on writeToParcel having written a Long or
        // null in this position.
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.product_id = in.readString();
        this.product_name = in.readString();
        this.product_qty = in.readString();
        this.product_price = in.readString();
        this.attribute_id = in.readString();
        this.attribute_name = in.readString();
        this.attribute_detail_id = in.readString();
        this.attribute_detail_name = in.readString();
        this.attribute_detail_price = in.readString();
        this.tax_code = in.readString();
        this.tax_percent = in.readString();
        this.updated = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<TempOrder> CREATOR = new Creator<TempOrder>() {
        @Override
        public TempOrder createFromParcel(Parcel source) {
            return new TempOrder(source);
        }

        @Override
        public TempOrder[] newArray(int size) {
            return new TempOrder[size];
        }
    };
}
