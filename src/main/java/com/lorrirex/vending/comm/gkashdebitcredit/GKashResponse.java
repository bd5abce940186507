/*
 * Decodes a completed terminal reply into named text fields and answers status questions about it.
 * parse takes the hex data section from a GKashSerialData frame, cuts it at fixed offsets, turns
 * each slice from hex into ASCII and trims it. The predicates then compare the transaction type
 * and response code with fixed codes. OnComplete is the callback shape GKashSerialData uses to
 * hand a parsed reply onward.
 */
package com.lorrirex.vending.comm.gkashdebitcredit;

public class GKashResponse {

  /**
   * Offsets count hex characters, two per byte, chained end to start: type 0-4, code 4-8, text
   * 8-104, amount 104-128, currency 128-134, cart id 134-204, poRemId 204-244, brand 244-284.
   */
  private final static int[] transTypePos = new int[]{0, 4};
  private final static int[] respCodePos = new int[]{transTypePos[1], 4 + transTypePos[1]};
  private final static int[] respTextPos = new int[]{respCodePos[1], 96 + respCodePos[1]};
  private final static int[] amountPos = new int[]{respTextPos[1], 24 + respTextPos[1]};
  private final static int[] currencyPos = new int[]{amountPos[1], 6 + amountPos[1]};
  private final static int[] cartIdPos = new int[]{currencyPos[1], 70 + currencyPos[1]};
  private final static int[] poRemIdPos = new int[]{cartIdPos[1], 40 + cartIdPos[1]};
  private final static int[] cardBrandPos = new int[]{poRemIdPos[1], 40 + poRemIdPos[1]};

  public String tranType;
  public String respCode;
  public String respText;
  public String amount;
  public String currency;
  public String cartId;
  public String poRemId;
  public String cardBrand;

  public String original;

  /**
   * The data section must hold at least 284 hex characters, or substring throws
   * StringIndexOutOfBoundsException and nothing is returned.
   */
  public static GKashResponse parse(GKashSerialData serialData) {
    String hex = serialData.getData();
    System.out.println("GKash data raw = " + hex);

    GKashResponse resp = new GKashResponse();
    resp.tranType = hex.substring(transTypePos[0], transTypePos[1]);
    resp.respCode = hex.substring(respCodePos[0], respCodePos[1]);
    resp.respText = hex.substring(respTextPos[0], respTextPos[1]);
    resp.amount = hex.substring(amountPos[0], amountPos[1]);
    resp.currency = hex.substring(currencyPos[0], currencyPos[1]);
    resp.cartId = hex.substring(cartIdPos[0], cartIdPos[1]);
    resp.poRemId = hex.substring(poRemIdPos[0], poRemIdPos[1]);
    resp.cardBrand = hex.substring(cardBrandPos[0], cardBrandPos[1]);

    // Each pair of hex digits becomes one character, so "3031" gives "01"; trim then removes
    // surrounding spaces and control characters.
    resp.tranType = GKashSerialData.hexStrToAscii(resp.tranType).trim();
    resp.respCode = GKashSerialData.hexStrToAscii(resp.respCode).trim();
    resp.respText = GKashSerialData.hexStrToAscii(resp.respText).trim();
    resp.amount = GKashSerialData.hexStrToAscii(resp.amount).trim();
    resp.currency = GKashSerialData.hexStrToAscii(resp.currency).trim();
    resp.cartId = GKashSerialData.hexStrToAscii(resp.cartId).trim();
    resp.poRemId = GKashSerialData.hexStrToAscii(resp.poRemId).trim();
    resp.cardBrand = GKashSerialData.hexStrToAscii(resp.cardBrand).trim();

    resp.original = hex;

    return resp;
  }


  /**
   * True only for a sale reply with code "00"; this and the other predicates throw
   * NullPointerException on an instance not filled by parse.
   */
  public boolean isPaymentSuccess() {
    return tranType.equals("01") && respCode.equals("00");
  }

  public boolean isTransTypeSale() {
    return tranType.equals("01");
  }

  public boolean isTransTypeReady() {
    return tranType.equals("00");
  }

  public boolean isRespCodeSuccess() {
    return respCode.equals("00");
  }

  public boolean isRespCodeFail() {
    return !respCode.equals("00");
  }

  public boolean isTransTypeCancel() {
    return tranType.equals("99");
  }
  public String summarize() {
    return respCode + " " + respText;
  }
  public boolean isResponseCode(String code) {
    return respCode.equals(code);
  }

  @Override
  public String toString() {
    return "GKashResponse{" +
        "tranType='" + tranType + '\'' +
        ", respCode='" + respCode + '\'' +
        ", respText='" + respText + '\'' +
        ", amount='" + amount + '\'' +
        ", currency='" + currency + '\'' +
        ", cartId='" + cartId + '\'' +
        ", poRemId='" + poRemId + '\'' +
        ", cardBrand='" + cardBrand + '\'' +
        '}';
  }

  public static abstract class OnComplete {
    public abstract void run(GKashResponse data);
  }
}
