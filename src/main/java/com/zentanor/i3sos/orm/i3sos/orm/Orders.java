/*
 * Models an order header. Seventeen fields become Sugar ORM columns, and four @Ignore fields
 * (totalAfterDiscount, totalSST, orderId, discount_id) live only in memory. The full constructor
 * fills all twenty-one fields at once. writeToParcel and the Parcel constructor copy every field,
 * ignored ones included, so a parcelled order carries more than its stored row. The getters and
 * setters do no checks or arithmetic, so no total is derived from another here, and callers must
 * keep subTotal, totalDiscount, totalTax and grandTotal consistent.
 */
package com.zentanor.i3sos.orm.i3sos.orm;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

public class Orders extends SugarRecord implements Parcelable {

    int tableNumber;
    /**
     * The money amounts are doubles, while rounding below is held as text.
     */
    double subTotal;
    double totalDiscount;
    double totalTax;
    double grandTotal;
    String cashierName;
    String clientCode;
    String integrationCode;
    String currency;
    /**
     * Unlike the totals, rounding is a String, so code that uses it as an amount must parse it
     * first.
     */
    String rounding;
    String orderDate;
    String orderTime;
    String receiptNumber;
    String keycode;
    String queueId;
    String queueData;
    String queueCurrent;
    @Ignore
    double totalAfterDiscount;
    @Ignore
    double totalSST;
    @Ignore
    long orderId;
    @Ignore
    long discount_id;

    /**
     * Sugar ORM uses this no-argument constructor to create the records it loads.
     */
    public Orders() {
    }

    //region Getter & Setter

    public Orders(int tableNumber, double subTotal, double totalDiscount, double totalTax, double grandTotal, String cashierName,
                  String clientCode, String integrationCode, String currency, String rounding, String orderDate, String orderTime,
                  String receiptNumber, String keycode, String queueId, String queueData, String queueCurrent, double totalAfterDiscount,
                  double totalSST, long orderId, long discount_id) {
        // Assigns each argument to the field of the same name, with no validation or computation.
        // Passing subTotal 10.0 and grandTotal 0.0 stores exactly those values. Several String
        // parameters sit next to each other, so swapping two of them compiles without complaint.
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

    //endregion

    @Override
    public int describeContents() {
        // Returning 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The layout is one int, four doubles, twelve strings, two doubles, then two longs. The
        // Parcel constructor reads them in this exact sequence. A change on one side must be
        // matched on the other, or every later field is read as the wrong value.
        dest.writeInt(this.tableNumber);
        dest.writeDouble(this.subTotal);
        dest.writeDouble(this.totalDiscount);
        dest.writeDouble(this.totalTax);
        dest.writeDouble(this.grandTotal);
        // writeString accepts null, so an unset string field comes back as null.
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
        dest.writeDouble(this.totalAfterDiscount);
        dest.writeDouble(this.totalSST);
        // The inherited record id is not among the values written, so the parcel does not carry
        // it.
        dest.writeLong(this.orderId);
        dest.writeLong(this.discount_id);
    }

    /**
     * Android finds this field by its exact name when it unparcels an Orders.
     */
    public static final Parcelable.Creator<Orders> CREATOR = new Parcelable.Creator<Orders>() {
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
     * Reads fields in the order writeToParcel wrote them. For example, readInt first gives
     * tableNumber, then four readDouble calls give subTotal, totalDiscount, totalTax and
     * grandTotal.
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
        // The @Ignore values are restored here as well. An Orders rebuilt from a parcel keeps
        // totalAfterDiscount, totalSST, orderId and discount_id, which a database reload would not
        // restore.
        this.totalAfterDiscount = in.readDouble();
        this.totalSST = in.readDouble();
        this.orderId = in.readLong();
        this.discount_id = in.readLong();
    }
}
