/*
 * Carries one printer's five string fields with plain getters and setters, and nothing is checked
 * or converted.
 */
package com.zentanor.i3sos.payment.PO;

/**
 * One printer from printer_option.php; type "USB" is the receipt printer.
 */
public class Printer {
    private String id;
    private String description;
    /**
     * Kept as text and never parsed here, so any string passes through unchanged.
     */
    private String ip;
    private String type;
    /**
     * Like the other fields, this holds whatever text it is given; the underscore name carries
     * into getPrinter_status and setPrinter_status.
     */
    private String printer_status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPrinter_status() {
        return printer_status;
    }

    public void setPrinter_status(String printer_status) {
        this.printer_status = printer_status;
    }
}
