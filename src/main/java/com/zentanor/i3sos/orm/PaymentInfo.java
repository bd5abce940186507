/*
 * Plain holder of four strings with getters and setters and no checks. Amount is text, so no
 * rounding or number format is applied here.
 */
package com.zentanor.i3sos.orm;

/**
 * What the payment QR carries: its Gson JSON uses these field names as keys.
 */
public class PaymentInfo {
    /**
     * Renaming a field changes its JSON key and so the QR's content.
     */
    String order_id;
    String amount;
    String email;
    String keycode;

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getKeycode() {
        return keycode;
    }

    public void setKeycode(String keycode) {
        this.keycode = keycode;
    }
}
