/*
 * Carries the fields of an outgoing terminal sale request as strings, defaulting currency to MYR
 * and amount to "0", with a factory that fills the sale fields and a text form for logging.
 * Private offset pairs describe a fixed-width layout for those fields.
 */
package com.lorrirex.vending.comm.gkashdebitcredit;

public class GKashRequest {

  /**
   * Each pair is {start, end}, and every start equals the previous end, so offsets chain: amount
   * spans 4 to 28, currency 28 to 34, cart id 34 to 104, and phone number ends at 252.
   */
  private final static int[] transTypePos = new int[]{0, 4};
  private final static int[] amountPos = new int[]{transTypePos[1], 24 + transTypePos[1]};
  private final static int[] currencyPos = new int[]{amountPos[1], 6 + amountPos[1]};
  private final static int[] cartIdPos = new int[]{currencyPos[1], 70 + currencyPos[1]};
  private final static int[] emailPos = new int[]{cartIdPos[1], 80 + cartIdPos[1]};
  private final static int[] qrMethodPos = new int[]{emailPos[1], 60 + emailPos[1]};
  private final static int[] cardBrandPos = new int[]{qrMethodPos[1], 4 + qrMethodPos[1]};
  private final static int[] phoneNumberPos = new int[]{cardBrandPos[1], 4 + cardBrandPos[1]};

  public String transType = "";
  public String amount = "0";
  public String currency = "MYR";
  public String cartId = "";
  public String email = "";
  public String qrMethod = "";
  public String cardBrand = "";
  public String phoneNumber = "";

  public static GKashRequest createForSale(String transType, String amount, String cartId, String email, String phoneNumber) {
    GKashRequest gKashRequest = new GKashRequest();
    gKashRequest.transType = transType;
    gKashRequest.amount = amount;
    gKashRequest.cartId = cartId;
    gKashRequest.email = email;
    gKashRequest.phoneNumber = phoneNumber;
    return gKashRequest;
  }

  @Override
  public String toString() {
    return "GKashRequest{" +
        "transType='" + transType + '\'' +
        ", amount='" + amount + '\'' +
        ", currency='" + currency + '\'' +
        ", cartId='" + cartId + '\'' +
        ", email='" + email + '\'' +
        ", qrMethod='" + qrMethod + '\'' +
        ", cardBrand='" + cardBrand + '\'' +
        ", phoneNumber='" + phoneNumber + '\'' +
        '}';
  }
}
