/*
 * Holds the JSON fields returned by the e-wallet charge call and decides success from the status.
 */
package com.lorrirex.vending.comm.gkashewallet;

import android.util.Log;

public class GKashEWalletResponse {
  public String CID; // Merchant ID
  public String cartid;
  public String currency;
  public String amount;
  public String POID;
  public String PaymentType;
  public String status; //  88 Success, else fail
  public String description;
  public String signature;

  /**
   * Any status containing "88" passes, so " 88 " and "188" succeed; null fails.
   */
  public boolean isPaymentSuccess() {
    Log.d("GKash", "isPaid() status" + status + " " + (status != null && status.trim().contains("88")) + " " + (status != null && status.trim().startsWith("88")));
    return status != null && status.trim().contains("88");
  }

}
