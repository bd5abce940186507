/*
 * Carries one payment method's five string fields with plain getters and setters. Nothing is
 * checked or converted, so each value stays exactly as set.
 */
package com.zentanor.i3sos.payment.PO;

/**
 * One payment method from payment_method.php; value is the method code ("wechat", "alipay", ...).
 */
public class PayMethod {
    private String id;
    private String name;
    private String value;
    /**
     * Status is kept as text, and this class gives it no meaning.
     */
    private String status;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
