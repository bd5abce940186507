/*
 * Holds the JSON reply of a payment query: GKashPaidStatus parses the body straight into Result,
 * and Result's isPaid() decides whether that cart counts as paid.
 */
package com.lorrirex.vending.comm.gkashrevalidate;

import android.util.Log;

public class GKashPaidResponse {

    public static class Result {

        public String status;
        public String CID;
        public String POID;
        public String cartid;
        public String amount;
        public String currency;
        public String description;
        public String refundstatus;
        public String refundamount;
        public String refunddate;
        public String PaymentType;

        /**
         * Counts as paid when the trimmed status contains "88" anywhere, not only at its start.
         * The log line prints both tests, but only contains decides the result.
         */
        public boolean isPaid() {
            Log.d("GKash", "isPaid() status" + status + " " + status.trim().contains("88") + " " + status.trim().startsWith("88"));
            return status.trim().contains("88");
        }

    }

    public String status;
    public Result resp;

}
