package com.lorrirex.vending.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.lorrirex.vending.utils.Const;
import com.lorrirex.vending.utils.Utils;
import com.zentanor.i3sos.BuildConfig;

import java.util.List;
import java.util.Locale;

/**
 * The order as the calling app describes it in the ORDER_META_DATA extra (read with Jackson), plus
 * the state of its payment on this machine.
 */
public class OrderMetaData {
    public String order_id;
    public String keycode;
    public String temp_order_json;
    public String total;
    public String order_data;
    public String processRef;

    public boolean isDevMode;
    public boolean isPaid;
    public boolean isDispensed;

    public Customer customer;
    public Vm vm;
    public Order order;
    public List<Voucher> vouchers;
    /** Kept from the voucher redeem reply and handed back to the calling app. */
    public JsonNode voucher_stage_2;

    private boolean paymentCancelled;
    private boolean paymentOnGoing;
    private long paymentOnGoingSince;
    private int paymentTimeOutSecs;

    /** The vending machine that takes the order. */
    public static class Vm {
        public Long id;
        public String keycode;
        public String vm_type_value;
        public String vm_preset_value;
        public String dev_tty_dbcr;
        public String dev_tty_qrcode;
        public String dev_tty_vending;
        public String payment_merchant_id;
        public String payment_signature_key;
        public String payment_terminal;

        /**
         * The board type for a VM type value: "A"/"TYPE_A" gives TYPE_A, "B"/"TYPE_B" TYPE_B and
         * "B_V1"/"TYPE_B_V1" TYPE_B_V1; any other value gives this build's VM type.
         */
        public static String resolveVmType(String value) {
            String v = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
            if (v.startsWith("TYPE_")) v = v.substring(5);
            switch (v) {
                case "A": return Const.TYPE_A;
                case "B": return Const.TYPE_B;
                case "B_V1": return "TYPE_B_V1";
                default: return BuildConfig.VM_TYPE;
            }
        }
    }

    public static class Voucher {
        public String code;
        /** "PRODUCT_SKU" or "SALE_DISCOUNT". */
        public String type;
    }

    /** One item to dispense: its slot and product, numbered in dispense order. */
    public static class DispenseStock {
        public String slot;
        public Long product_id;
        public String product_name;
        public String code;
        public String date_created;
        public Integer sequence;

        @Override
        public String toString() {
            return "DispenseStock{slot='" + slot + "', product_id=" + product_id + ", product_name='" + product_name
                    + "', code='" + code + "', date_created='" + date_created + "', sequence=" + sequence + '}';
        }
    }

    @JsonIgnore
    public boolean isNotCancelledYet() {
        return !paymentCancelled;
    }

    @JsonIgnore
    public boolean isPaymentHasCancelled() {
        return paymentCancelled;
    }

    public void setPaymentCancelled(boolean cancelled) {
        paymentCancelled = cancelled;
    }

    @JsonIgnore
    public boolean isNotPaidYet() {
        return !isPaid;
    }

    /** True from setPaymentProcessIsOnGoing until it is stopped or the time-out has passed. */
    @JsonIgnore
    public boolean isPaymentProcessIsOnGoing() {
        return paymentOnGoing && System.currentTimeMillis() - paymentOnGoingSince < paymentTimeOutSecs * 1000L;
    }

    public void setPaymentProcessIsOnGoing() {
        paymentOnGoing = true;
        paymentOnGoingSince = System.currentTimeMillis();
    }

    public void setPaymentProcessHasStopped() {
        paymentOnGoing = false;
    }

    public void setPaymentProcessTimeOut(int seconds) {
        paymentTimeOutSecs = seconds;
    }

    @JsonIgnore
    public Voucher getVoucherTypeSaleDiscount() {
        return firstVoucher("SALE_DISCOUNT");
    }

    @JsonIgnore
    public Voucher getVoucherTypeProductSku() {
        return firstVoucher("PRODUCT_SKU");
    }

    private Voucher firstVoucher(String type) {
        if (vouchers == null) return null;
        for (Voucher v : vouchers) if (type.equals(v.type)) return v;
        return null;
    }

    public void setVoucherStage2(JsonNode stage2) {
        voucher_stage_2 = stage2;
    }

    @Override
    public String toString() {
        return Utils.toJson(this);
    }
}
