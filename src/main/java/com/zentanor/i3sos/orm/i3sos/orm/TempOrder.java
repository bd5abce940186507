/*
 * Holds one line of an order being built (product, chosen attribute detail and tax data) in public
 * fields with no persistence, and passes it between Android components as a Parcelable. Quantity,
 * prices and tax percent are Strings, so any arithmetic on them needs parsing by the caller.
 */
package com.zentanor.i3sos.orm.i3sos.orm;

import android.os.Parcel;
import android.os.Parcelable;

public class TempOrder implements Parcelable {

    /**
     * A boxed Long that may be null. It is sent with writeValue and readValue, which keep null
     * distinct from a number.
     */
    public Long id;
    public String product_id;
    public String product_name;
    public String product_qty;      //Quantity of each product chosen
    public String product_price;    //Price of each product chosen
    public String attribute_id;
    public String attribute_name;
    public String attribute_detail_id;
    public String attribute_detail_name;
    public String attribute_detail_price;
    public String tax_code;
    public String tax_percent;
    /**
     * Starts at 1 for objects made with the no-argument constructor. The Parcel constructor
     * replaces it with whatever was written, null included.
     */
    public Integer updated = 1;

    public TempOrder() {

    }

    protected TempOrder(Parcel in) {
        // Reads in the same order writeToParcel writes: id, then the eleven strings, then updated.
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

    /**
     * Android finds this field by its exact name to rebuild TempOrder objects and arrays of them.
     */
    public static final Parcelable.Creator<TempOrder> CREATOR = new Parcelable.Creator<TempOrder>() {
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
