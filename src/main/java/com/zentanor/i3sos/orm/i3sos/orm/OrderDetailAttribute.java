/*
 * Holds one attribute choice tied to an order line, stored as a Sugar ORM row and passed between
 * Android components as a Parcelable. Three ids become table columns, while orderDetailOptionId is
 * marked @Ignore and so exists only in memory and in parcels. writeToParcel and the Parcel
 * constructor must handle the four longs in the same order, or values land in the wrong fields.
 */
package com.zentanor.i3sos.orm.i3sos.orm;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

public class OrderDetailAttribute extends SugarRecord implements Parcelable{
    long orderDetailId;
    long attributeOptionId;
    long attributeId;

    @Ignore
    long orderDetailOptionId;

    /**
     * Sugar ORM uses this no-argument constructor to build the records it loads.
     */
    public OrderDetailAttribute(){

    }
    public OrderDetailAttribute(long orderDetailId, long attributeOptionId, long attributeId){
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
        // This order fixes the parcel layout: orderDetailId, attributeOptionId, attributeId, then
        // orderDetailOptionId. The inherited record id is not written.
        dest.writeLong(this.orderDetailId);
        dest.writeLong(this.attributeOptionId);
        dest.writeLong(this.attributeId);
        dest.writeLong(this.orderDetailOptionId);
    }

    /**
     * Android finds this public static field by its exact name when it rebuilds instances from a
     * parcel.
     */
    public static final Parcelable.Creator<OrderDetailAttribute> CREATOR = new Parcelable.Creator<OrderDetailAttribute>() {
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
