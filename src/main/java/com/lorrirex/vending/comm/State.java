/*
 * Integer keys that select handler lists in Stateable, also usable as values for Event.trigger.
 * Keys only need to differ within one slot, since each Stateable keeps its own handler maps and a
 * key fired on one slot never reaches another.
 */
package com.lorrirex.vending.comm;

public class State {
    /**
     * Stateable.set fires its literal 1 after storing a value, so handlers registered on UPDATED
     * see every value change.
     */
    public static final int UPDATED = 1;
    public static final int ORDER_UPDATED = 2;
    public static final int ORDER_DETAIL_UPDATED = 3;
    public static final int PAYMENT_UPDATED = 4;
    public static final int LOG = 8;
    public static final int ON_ORDER_DATA_READY = 10;
    public static final int ON_ORDER_COMPLETED = 11;
    public static final int ON_PAYMENT_PROCESSING = 22;
    public static final int ON_VOUCHER_VALIDATE_CHECKING = 21;
    public static final int ON_VOUCHER_VALIDATE_RESPONSE = 22;
    public static final int ON_VOUCHER_VALIDATE_FAIL = 23;


    public static final int ON_VOUCHER_REDEEM_START = 24;
    public static final int ON_VOUCHER_REDEEM_PRODUCT_SKU_SUCCESS = 25;
    public static final int ON_VOUCHER_REDEEM_PRODUCT_SKU_FAIL = 26;
    public static final int ON_VOUCHER_REDEEM_SALE_DISCOUNT_SUCCESS = 27;
    public static final int ON_VOUCHER_REDEEM_SALE_DISCOUNT_FAIL = 28;

    /**
     * Triggered on the payment slot by the UPDATED handler in VendingEvents when a payment reports
     * isPaid; an unpaid payment gets ON_PAYMENT_FAILED instead.
     */
    public static final int ON_PAYMENT_SUCCESS = 60;
    public static final int ON_PAYMENT_FAILED = 61;

    public static final int GK_RESULT_READY_OK = 62;
    public static final int GK_RESULT_READY_FAIL = 63;
    public static final int GK_RESULT_SALE_SUCCESS = 64;
    public static final int GK_RESULT_SALE_FAIL = 65;
    public static final int GK_RESULT_SALE_CANCEL = 66;
    public static final int GK_WAVE_NOW = 67;
    public static final int GK_WAVE_END = 68;

    public static final int GK_EWALLET_SUCCESS = 20;
    public static final int GK_EWALLET_FAIL = 21;

    public static final int GK_ONLINE_PAYMENT_STATUS = 69;


    public static final int ON_DISPENSING_ITEM = 70;
    public static final int ON_DISPENSING_FINISHED_NO_ERROR = 71;
    public static final int ON_DISPENSING_ERROR = 72;
    public static final int ON_DISPENSING_RESPONSE = 73;
    public static final int ON_DISPENSE_COMMAND_SENT = 74;
    /**
     * Triggered on the vm slot after a paid payment; the once-handler in VendingEvents then marks
     * the order dispensed and fires ON_DISPENSING_START.
     */
    public static final int ON_DISPENSE_TRIGGER = 90;
    public static final int ON_DISPENSING_START = 91;



}
