/*
 * Holds one order's totals, a rounding value, identifiers and a raw JSON string as a Sugar ORM
 * record, with only plain getters and setters. It implements Serializable rather than Parcelable,
 * so it can go into an Intent or Bundle through Java serialization. There is no hand-written field
 * order to keep in step.
 */
package com.zentanor.i3sos.orm;

import com.orm.SugarRecord;

import java.io.Serializable;

public class OrderList extends SugarRecord implements Serializable{

    double grandTotal;
    /**
     * Kept as text while the other totals are doubles; nothing here converts between them.
     */
    String rounding;

    double totalTax;

    double subTotal;

    long listId;


    /**
     * Stored as an unparsed string; any structure inside it is left to callers to read.
     */
    String jsonData;

    String orderId;
    String flagNum;


    public double getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(double grandTotal) {
        this.grandTotal = grandTotal;
    }

    public String getRounding() {
        return rounding;
    }

    public void setRounding(String rounding) {
        this.rounding = rounding;
    }

    public double getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(double totalTax) {
        this.totalTax = totalTax;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public long getListId() {
        return listId;
    }

    public void setListId(long listId) {
        this.listId = listId;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getFlagNum() {
        return flagNum;
    }

    public void setFlagNum(String flagNum) {
        this.flagNum = flagNum;
    }
}
