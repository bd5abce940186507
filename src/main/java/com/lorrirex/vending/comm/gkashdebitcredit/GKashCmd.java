package com.lorrirex.vending.comm.gkashdebitcredit;

import com.lorrirex.vending.utils.Utils;

/**
 * Commands for the GKash card terminal, as hex frames for GKashRs232Ctrl.send. A frame is the one
 * GKashSerialData reads: STX (02), the data length as four decimal digits in two bytes (126 bytes
 * give 01 26), the data, ETX (03) and BCC (the XOR of every byte after STX up to ETX). The data is
 * laid out as GKashRequest lays it out, in ASCII: transaction type 2, amount 12 (in cents,
 * zero-padded), currency 3, cart id 35, e-mail 40, QR method 30, card brand 2, phone number 2,
 * text fields padded with spaces.
 */
public class GKashCmd {
  public static final String TRX_READY = "00";
  public static final String TRX_SALE = "01";
  public static final String TRX_CANCEL = "99";

  private static final int[] WIDTHS = {2, 12, 3, 35, 40, 30, 2, 2};

  /** Asks whether the terminal is ready for a sale. */
  public static String ready() {
    return genSaleReq(GKashRequest.createForSale(TRX_READY, "0", "", "", ""));
  }

  /** Cancels the sale that the terminal is waiting on. */
  public static String cancelPayment() {
    return genSaleReq(GKashRequest.createForSale(TRX_CANCEL, "0", "", "", ""));
  }

  /** The frame for a request; "1250" as the amount is sent as "000000001250". */
  public static String genSaleReq(GKashRequest req) {
    String[] values = {req.transType, req.amount, req.currency, req.cartId, req.email, req.qrMethod, req.cardBrand,
        req.phoneNumber};
    StringBuilder data = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      data.append(i == 1 ? zeroPadded(values[i], WIDTHS[i]) : spacePadded(values[i], WIDTHS[i]));
    }
    return frame(Utils.ascii2hex(data.toString()));
  }

  static String frame(String dataHex) {
    String body = String.format("%04d", dataHex.length() / 2) + dataHex + "03";
    int bcc = 0;
    for (int i = 0; i < body.length(); i += 2) bcc ^= Integer.parseInt(body.substring(i, i + 2), 16);
    return "02" + body + String.format("%02X", bcc);
  }

  private static String spacePadded(String value, int width) {
    String v = value == null ? "" : value;
    StringBuilder sb = new StringBuilder(v.length() > width ? v.substring(0, width) : v);
    while (sb.length() < width) sb.append(' ');
    return sb.toString();
  }

  private static String zeroPadded(String value, int width) {
    String v = value == null ? "" : value;
    StringBuilder sb = new StringBuilder(v.length() > width ? v.substring(v.length() - width) : v);
    while (sb.length() < width) sb.insert(0, '0');
    return sb.toString();
  }
}
