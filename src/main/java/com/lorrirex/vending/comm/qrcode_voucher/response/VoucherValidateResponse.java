package com.lorrirex.vending.comm.qrcode_voucher.response;

/** The voucher API's validate reply; the processor keeps it (and its raw text) for the log. */
public class VoucherValidateResponse {
    public String status;
    public String message;
}
