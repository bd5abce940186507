/*
 * Holds one order record as ten string fields, exposed through plain getter and setter pairs with
 * no validation or conversion. Every field starts as an empty string, so a fresh instance returns
 * "" rather than null from each getter, while the setters store whatever they are given, null
 * included.
 */
package com.zentanor.i3sos.model;

public class OrderTemp {
    private String id = "";
    private String channel_id = "";
    private String channel_code = "";
    private String order_id = "";
    /**
     * data and queue_data hold opaque strings; nothing here checks or parses their content.
     */
    private String data = "";
    private String queue_id = "";
    private String queue_data = "";
    /**
     * status_completed and status are independent fields; nothing in this class keeps them
     * consistent with each other.
     */
    private String status_completed = "";
    private String status = "";
    /**
     * Kept as text like every other field; this class does no numeric parsing or formatting of the
     * total.
     */
    private String grand_total = "";


    public String getid() {
        return id;
    }

    public void setid(String id) {
        this.id = id;
    }

    public String getchannel_id() {
        return channel_id;
    }

    public void setchannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    public String getchannel_code() {
        return channel_code;
    }

    public void setchannel_code(String channel_code) {
        this.channel_code = channel_code;
    }

    public String getorder_id() {
        return order_id;
    }

    public void setorder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getdata() {
        return data;
    }

    public void setdata(String data) {
        this.data = data;
    }

    public String getqueue_id() {
        return queue_id;
    }

    public void setqueue_id(String queue_id) {
        this.queue_id = queue_id;
    }

    public String getqueue_data() {
        return queue_data;
    }

    public void setqueue_data(String queue_data) {
        this.queue_data = queue_data;
    }

    public String getstatus_completed() {
        return status_completed;
    }

    public void setstatus_completed(String status_completed) {
        this.status_completed = status_completed;
    }

    public String getstatus() {
        return status;
    }

    public void setstatus(String status) {
        this.status = status;
    }

    public String getgrand_total() {
        return grand_total;
    }

    public void setgrand_total(String grand_total) {
        this.grand_total = grand_total;
    }
}
