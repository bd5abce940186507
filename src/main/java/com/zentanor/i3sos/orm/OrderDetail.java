/*
 * Holds one order line's ids, quantity and money fields as a Sugar record. Its Product is kept
 * only in memory. writeToParcel and the Parcel constructor must write and read the same values in
 * the same order, and CREATOR is what Android calls to rebuild the line from the parcel. Only the
 * product's id, name and fullname travel, behind a one-byte presence flag.
 */
package com.zentanor.i3sos.orm;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

/**
 * Sugar record for one order line. It travels between screens as a Parcelable, with its product.
 */
public class OrderDetail extends SugarRecord implements Parcelable {
    /**
     * Separate from Sugar's own id (getId/setId); both are parcelled.
     */
    long orderDetailId;
    long orderId;
    long productId;
    int quantity;
    double unitPrice;
    double totalPrice;
    double discountRate;
    double discountTotal;

    /**
     * Sugar maps no column for this field, so a line saved and loaded again has a null product
     * until setProduct is called.
     */
    @Ignore
    Product product;

    public OrderDetail() {
    }

    public long getOrderDetailId() {
        return orderDetailId;
    }

    public void setOrderDetailId(long orderDetailId) {
        this.orderDetailId = orderDetailId;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public double getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(double discountRate) {
        this.discountRate = discountRate;
    }

    public double getDiscountTotal() {
        return discountTotal;
    }

    public void setDiscountTotal(double discountTotal) {
        this.discountTotal = discountTotal;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    @Override
    public int describeContents() {
        // No file descriptors are among the written values.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue rather than writeLong, because getId() is null for a line never saved;
        // writeValue tags the type, so a null id reads back as null.
        dest.writeValue(getId());
        dest.writeLong(this.orderDetailId);
        dest.writeLong(this.orderId);
        dest.writeLong(this.productId);
        dest.writeInt(this.quantity);
        dest.writeDouble(this.unitPrice);
        dest.writeDouble(this.totalPrice);
        dest.writeDouble(this.discountRate);
        dest.writeDouble(this.discountTotal);
        // The flag tells the reader whether product fields follow: 0 means none, 1 means id, name
        // and fullname come next.
        dest.writeByte((byte) (product == null ? 0 : 1));
        if (product != null) {
            dest.writeLong(product.getId());
            dest.writeString(product.getName());
            dest.writeString(product.getFullname());
        }
    }

    public static final Creator<OrderDetail> CREATOR = new Creator<OrderDetail>() {
        @Override
        public OrderDetail createFromParcel(Parcel source) {
            return new OrderDetail(source);
        }

        @Override
        public OrderDetail[] newArray(int size) {
            return new OrderDetail[size];
        }
    };

    protected OrderDetail(Parcel in) {
        // Reads must match writeToParcel's order exactly. A field added at a different position in
        // either method makes every later value come from the wrong place.
        setId((Long) in.readValue(Long.class.getClassLoader()));
        this.orderDetailId = in.readLong();
        this.orderId = in.readLong();
        this.productId = in.readLong();
        this.quantity = in.readInt();
        this.unitPrice = in.readDouble();
        this.totalPrice = in.readDouble();
        this.discountRate = in.readDouble();
        this.discountTotal = in.readDouble();
        // Any byte other than 1 leaves product null, which matches the writer's 0.
        if (in.readByte() == 1) {
            this.product = new Product();
            this.product.setId(in.readLong());
            this.product.setName(in.readString());
            this.product.setFullname(in.readString());
        }
    }
}
