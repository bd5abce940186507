/*
 * Holds the host's JSON payment reply in public fields and decides success from its status code.
 */
package com.zentanor.comm.gkashewallet;

public class GKashEWalletResponse {

    /*
        "POID":"YOUR_POID",
        "cartid":"test10510",
        "CID":"YOUR_CID",
        "amount":"10",
        "currency":"MYR",
        "signature":"<SHA512 signature>",
        "PaymentType":"ALIPAY",
        "status":"8800",
        "description":"success"
     */

    public String POID;
    public String cartid;
    public String CID;
    public String amount;
    public String currency;
    public String signature;
    public String PaymentType;
    public String status;
    public String description;

    /**
     * A status counts as successful when, after trimming, it starts with 88: " 8800" succeeds,
     * while "8900" and a null status do not.
     */
    public boolean isPaymentSuccess() {
        boolean success = false;
        if( status != null ){
            if( status.trim().startsWith("88")) {
                success = true;
            }
        }
        return success;
    }

}
