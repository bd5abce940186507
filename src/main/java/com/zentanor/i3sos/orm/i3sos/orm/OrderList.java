/*
 * Stores one saved order list as a Sugar ORM row. It keeps the totals as doubles, rounding as a
 * string, and the order content as a single JSON string in jsonData. It implements Serializable
 * rather than Parcelable, so it moves through Java serialization, and its members are plain
 * getters and setters with no logic.
 */
package com.zentanor.i3sos.orm.i3sos.orm;

import com.orm.SugarRecord;

import java.io.Serializable;

public class OrderList extends SugarRecord implements Serializable {

    long listId;
    /**
     * Raw JSON text. Nothing here parses or checks it, so its format is up to the code that sets
     * and reads it.
     */
    String jsonData;
    String orderId;
    String flagNum;
    double subTotal;
    double totalTax;
    String rounding;
    double grandTotal;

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
