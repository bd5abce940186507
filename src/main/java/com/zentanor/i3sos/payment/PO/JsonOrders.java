/*
 * Holds one order's id, total, paid total, tax and product list, with a plain getter and setter
 * for each field.
 */
package com.zentanor.i3sos.payment.PO;

import java.util.ArrayList;

public class JsonOrders {

    /** 订单总额 */
    private float total;
    /** 订单支付总额 */
    private float payTotal;
    /** 订单ID */
    private String orderId;
    /** 订单税额 */
    private float totalTax;
    /** 产品列表 */
    private ArrayList productList;

    /**
     * The product list starts empty, so getProductList returns a non-null list unless
     * setProductList is later given null.
     */
    public JsonOrders() {
        productList = new ArrayList();
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public float getPayTotal() {
        return payTotal;
    }

    public void setPayTotal(float payTotal) {
        this.payTotal = payTotal;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public float getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(float totalTax) {
        this.totalTax = totalTax;
    }

    public ArrayList getProductList() {
        return productList;
    }

    /**
     * Keeps the caller's list itself, so later changes made through either reference are shared.
     */
    public void setProductList(ArrayList productList) {
        this.productList = productList;
    }
}
