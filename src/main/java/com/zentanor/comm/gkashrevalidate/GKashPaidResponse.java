/*
 * JSON-mapped shape of the payment status reply: an outer status plus a nested result whose status
 * prefix decides whether the cart counts as paid.
 */
package com.zentanor.comm.gkashrevalidate;

public class GKashPaidResponse {

    public String status;
    public Result resp;

    public static class Result {
        public String cartid;
        public String CID;
        public String description;
        public String status;
        public String POID;

        public String PaymentType;
        public String amount;
        public String currency;
        public String refundamount;
        public String refunddate;
        public String refundstatus;


        /**
         * True when the trimmed status begins with "88"; a null status throws.
         */
        public boolean isPaid() {
            return status.trim().startsWith("88");
        }
    }
}
