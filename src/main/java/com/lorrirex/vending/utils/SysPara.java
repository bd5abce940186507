package com.lorrirex.vending.utils;

/**
 * Settings shared across the vending classes. The board's serial port paths are set from the
 * order's VM data (VendingEvents.onMetaDataReady) before any device controller is opened; the
 * GKash merchant id and key are replaced by the VM's own when it carries both; ORDER_API_PATH is
 * the calling app's domain with a trailing "/".
 */
public class SysPara {
    public static String DEV_TTY_DBCR_TERMINAL;
    public static String DEV_TTY_QR_SCANNER;
    public static String DEV_TTY_DISPENSER;

    public static String GKASH_CID_MERCHID = "YOUR_GKASH_CID";
    public static String GKASH_SIGNATURE_KEY = "YOUR_GKASH_SIGNATURE_KEY";

    public static String ORDER_API_PATH = "";

    /** Preference key of the card payment's retry delay. */
    public static final String DELAY_DEBITCREDIT = "DELAY_DEBITCREDIT";
}
