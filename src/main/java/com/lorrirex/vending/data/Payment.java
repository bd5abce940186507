package com.lorrirex.vending.data;

import com.lorrirex.vending.comm.gkashdebitcredit.GKashResponse;
import com.lorrirex.vending.comm.gkashewallet.GKashEWalletResponse;
import com.lorrirex.vending.comm.gkashrevalidate.GKashPaidResponse;

/** The order's payment as the payment methods record it on the events hub. */
public class Payment {
    public String orderId;
    public String cartId;
    /** GKASH_TERMINAL, GKASH_QRCODE, PANTRY_QRCODE, VOUCHER_REDEEM or DEV-PAY. */
    public String method;
    /** The payment provider's reference (PO / remittance id). */
    public String poRemId;
    public boolean isPaid;

    public GKashResponse gKashTerminalResp;
    public GKashEWalletResponse gKashEWalletResponse;
    public GKashPaidResponse.Result gKashPaidResponse;

    public boolean isPaid() {
        return isPaid;
    }

    @Override
    public String toString() {
        return "Payment{orderId='" + orderId + "', cartId='" + cartId + "', method='" + method + "', poRemId='" + poRemId
                + "', isPaid=" + isPaid + ", gKashTerminalResp=" + gKashTerminalResp + '}';
    }
}
