package com.lorrirex.vending.comm.qrcode_voucher.response;

import com.fasterxml.jackson.databind.JsonNode;

/** The voucher API's redeem reply: status "OK" when redeemed. */
public class VoucherRedeemResponse {
    public String status;
    public String message;
    public Voucher voucher;
    /** Passed on to the calling app in the hand-back (OrderMetaData.voucher_stage_2). */
    public JsonNode stage_2;

    public static class Voucher {
        public String id;
        public String code;
    }
}
