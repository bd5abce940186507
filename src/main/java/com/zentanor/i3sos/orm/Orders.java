/*
 * Represents an order header as a Sugar ORM record that is also Parcelable: table number, money
 * totals, cashier and client data, date, time, receipt number and queue fields. Seventeen fields
 * become table columns. Four more, totalAfterDiscount, totalSST, orderId and discount_id, are
 * @Ignore, so they live only in memory and in the parcel. The full constructor, writeToParcel and
 * the Parcel constructor all handle the 21 fields in declaration order. The write and read
 * sequences must stay identical for an unparcelled copy to match the original.
 */
package com.zentanor.i3sos.orm;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

public class Orders  extends SugarRecord implements Parcelable{
    /**
     * Written with writeInt and read with readInt, so its type must match on both sides of the
     * parcel.
     */
    int tableNumber;
    double subTotal;
    double totalDiscount;
    double totalTax;
    double grandTotal;
    String cashierName;
    String clientCode;
    String integrationCode;
    String currency;
    String rounding;
    /**
     * Date and time are kept as separate strings, with no format enforced here.
     */
    String orderDate;
    String orderTime;
    String receiptNumber;
    String keycode;
    /**
     * The three queue values are plain strings; this class neither parses nor validates them.
     */
    String queueId;
    String queueData;
    String queueCurrent;

    @Ignore
    double totalAfterDiscount;
    @Ignore
    double totalSST;

    /**
     * A separate field from the id Sugar ORM stores, and not persisted itself.
     */
    @Ignore
    long orderId;
    @Ignore
    long discount_id;

    /**
     * Sugar ORM needs this no-argument constructor to create instances when reading rows.
     */
    public Orders() {
    }

    /**
     * Assigns all 21 fields in declaration order, ignored ones included. Many neighbouring
     * parameters share a type (four doubles, then twelve strings), so the compiler cannot catch
     * two swapped arguments such as subTotal and totalTax.
     */
    public Orders(int tableNumber, double subTotal, double totalDiscount, double totalTax, double grandTotal, String cashierName, String clientCode, String integrationCode, String currency, String rounding, String orderDate, String orderTime, String receiptNumber, String keycode, String queueId, String queueData, String queueCurrent, double totalAfterDiscount, double totalSST, long orderId, long discount_id) {
        this.tableNumber = tableNumber;
        this.subTotal = subTotal;
        this.totalDiscount = totalDiscount;
        this.totalTax = totalTax;
        this.grandTotal = grandTotal;
        this.cashierName = cashierName;
        this.clientCode = clientCode;
        this.integrationCode = integrationCode;
        this.currency = currency;
        this.rounding = rounding;
        this.orderDate = orderDate;
        this.orderTime = orderTime;
        this.receiptNumber = receiptNumber;
        this.keycode = keycode;
        this.queueId = queueId;
        this.queueData = queueData;
        this.queueCurrent = queueCurrent;
        this.totalAfterDiscount = totalAfterDiscount;
        this.totalSST = totalSST;
        this.orderId = orderId;
        this.discount_id = discount_id;
    }

    public int getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(int tableNumber) {
        this.tableNumber = tableNumber;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public double getTotalDiscount() {
        return totalDiscount;
    }

    public void setTotalDiscount(double totalDiscount) {
        this.totalDiscount = totalDiscount;
    }

    public double getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(double totalTax) {
        this.totalTax = totalTax;
    }

    public double getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(double grandTotal) {
        this.grandTotal = grandTotal;
    }

    public String getCashierName() {
        return cashierName;
    }

    public void setCashierName(String cashierName) {
        this.cashierName = cashierName;
    }

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public String getIntegrationCode() {
        return integrationCode;
    }

    public void setIntegrationCode(String integrationCode) {
        this.integrationCode = integrationCode;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getRounding() {
        return rounding;
    }

    public void setRounding(String rounding) {
        this.rounding = rounding;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public String getKeycode() {
        return keycode;
    }

    public void setKeycode(String keycode) {
        this.keycode = keycode;
    }

    public String getQueueId() {
        return queueId;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    public String getQueueData() {
        return queueData;
    }

    public void setQueueData(String queueData) {
        this.queueData = queueData;
    }

    public String getQueueCurrent() {
        return queueCurrent;
    }

    public void setQueueCurrent(String queueCurrent) {
        this.queueCurrent = queueCurrent;
    }

    public double getTotalAfterDiscount() {
        return totalAfterDiscount;
    }

    public void setTotalAfterDiscount(double totalAfterDiscount) {
        this.totalAfterDiscount = totalAfterDiscount;
    }

    public double getTotalSST() {
        return totalSST;
    }

    public void setTotalSST(double totalSST) {
        this.totalSST = totalSST;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getDiscount_id() {
        return discount_id;
    }

    public void setDiscount_id(long discount_id) {
        this.discount_id = discount_id;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Wire order is one int, four doubles, twelve strings, two doubles and two longs; the
        // Parcel constructor must read exactly this sequence.
        dest.writeInt(this.tableNumber);
        dest.writeDouble(this.subTotal);
        dest.writeDouble(this.totalDiscount);
        dest.writeDouble(this.totalTax);
        dest.writeDouble(this.grandTotal);
        // writeString accepts null, so null text fields come back as null.
        dest.writeString(this.cashierName);
        dest.writeString(this.clientCode);
        dest.writeString(this.integrationCode);
        dest.writeString(this.currency);
        dest.writeString(this.rounding);
        dest.writeString(this.orderDate);
        dest.writeString(this.orderTime);
        dest.writeString(this.receiptNumber);
        dest.writeString(this.keycode);
        dest.writeString(this.queueId);
        dest.writeString(this.queueData);
        dest.writeString(this.queueCurrent);
        // The @Ignore fields are included here, so they survive a pass through a parcel even
        // though they are never saved.
        dest.writeDouble(this.totalAfterDiscount);
        dest.writeDouble(this.totalSST);
        dest.writeLong(this.orderId);
        dest.writeLong(this.discount_id);
    }

    /**
     * Android uses this static CREATOR to rebuild Orders objects and arrays from a parcel.
     */
    public static final Creator<Orders> CREATOR = new Creator<Orders>() {
        @Override
        public Orders createFromParcel(Parcel source) {
            return new Orders(source);
        }

        @Override
        public Orders[] newArray(int size) {
            return new Orders[size];
        }
    };

    /**
     * Reads values back in the order writeToParcel wrote them. A parcel has no field names, so
     * reading totalTax before totalDiscount, for example, would silently swap the two amounts
     * rather than fail. Adding a field means adding it at the same position in both methods.
     */
    protected Orders(Parcel in) {
        this.tableNumber = in.readInt();
        this.subTotal = in.readDouble();
        this.totalDiscount = in.readDouble();
        this.totalTax = in.readDouble();
        this.grandTotal = in.readDouble();
        this.cashierName = in.readString();
        this.clientCode = in.readString();
        this.integrationCode = in.readString();
        this.currency = in.readString();
        this.rounding = in.readString();
        this.orderDate = in.readString();
        this.orderTime = in.readString();
        this.receiptNumber = in.readString();
        this.keycode = in.readString();
        this.queueId = in.readString();
        this.queueData = in.readString();
        this.queueCurrent = in.readString();
        this.totalAfterDiscount = in.readDouble();
        this.totalSST = in.readDouble();
        this.orderId = in.readLong();
        this.discount_id = in.readLong();
    }
}
