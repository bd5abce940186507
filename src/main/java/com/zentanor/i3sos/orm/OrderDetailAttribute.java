/*
 * Stores which attribute and attribute option were chosen for an order detail as a Sugar ORM
 * record. The same object can also be passed between Android components as a Parcelable. The three
 * ids declared without @Ignore become table columns. orderDetailOptionId is @Ignore, so it is
 * never stored and only survives through the parcel. writeToParcel and the Parcel constructor
 * handle the same four longs in the same order, which keeps the two sides in step.
 */
package com.zentanor.i3sos.orm;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

public class OrderDetailAttribute extends SugarRecord implements Parcelable{
    long orderDetailId;
    long attributeOptionId;
    long attributeId;

    /**
     * Sugar ORM skips this field, so a record read back from the database has 0 here until the
     * setter is called.
     */
    @Ignore
    long orderDetailOptionId;


    /**
     * Sugar ORM builds records through a no-argument constructor when loading rows.
     */
    public OrderDetailAttribute() {
    }

    public OrderDetailAttribute(long orderDetailId, long attributeOptionId, long attributeId) {
        this.orderDetailId = orderDetailId;
        this.attributeOptionId = attributeOptionId;
        this.attributeId = attributeId;
    }

    public long getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(long attributeId) {
        this.attributeId = attributeId;
    }

    public long getOrderDetailId() {
        return orderDetailId;
    }

    public void setOrderDetailId(long orderDetailId) {
        this.orderDetailId = orderDetailId;
    }

    public long getAttributeOptionId() {
        return attributeOptionId;
    }

    public void setAttributeOptionId(long attributeOptionId) {
        this.attributeOptionId = attributeOptionId;
    }

    public long getOrderDetailOptionId() {
        return orderDetailOptionId;
    }

    public void setOrderDetailOptionId(long orderDetailOptionId) {
        this.orderDetailOptionId = orderDetailOptionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of fields here is the wire format; the Parcel constructor must read the same
        // four longs in this order.
        dest.writeLong(this.orderDetailId);
        dest.writeLong(this.attributeOptionId);
        dest.writeLong(this.attributeId);
        dest.writeLong(this.orderDetailOptionId);
    }

    public static final Creator<OrderDetailAttribute> CREATOR = new Creator<OrderDetailAttribute>() {
        @Override
        public OrderDetailAttribute createFromParcel(Parcel source) {
            return new OrderDetailAttribute(source);
        }

        @Override
        public OrderDetailAttribute[] newArray(int size) {
            return new OrderDetailAttribute[size];
        }
    };

    protected OrderDetailAttribute(Parcel in) {
        this.orderDetailId = in.readLong();
        this.attributeOptionId = in.readLong();
        this.attributeId = in.readLong();
        this.orderDetailOptionId = in.readLong();
    }
}
