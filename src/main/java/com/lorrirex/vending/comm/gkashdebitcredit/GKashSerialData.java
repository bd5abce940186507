/*
 * Accumulates hex text from the serial port until a whole frame has arrived, then reports it. A
 * frame starts with "02" and a four-digit length; init reads these once, and collect fires
 * onComplete when the buffer reaches the expected size. onComplete calls the raw callback first
 * and then the parsed GKashResponse callback.
 */
package com.lorrirex.vending.comm.gkashdebitcredit;

public class GKashSerialData {

  public String len = "";
  public StringBuilder message;
  public int dataLength = 0;
  private boolean doneInit = false;
  private OnComplete onComplete;
  private GKashResponse.OnComplete onCompleteData;
  private String stx = "";
  private int expMsgLen = 0;

  /**
   * Reads two hex digits per character; an odd-length string throws on the last pair.
   */
  public static String hexStrToAscii(String hex){
    char[] charArray = hex.toCharArray();
    String ascii = "";

    for(int i = 0; i < charArray.length; i+=2){
      String st = "" + charArray[i] + charArray[i + 1];
      char ch = (char)Integer.parseInt(st, 16);
      ascii =ascii + ch;
    }
    return ascii;
  }

  /**
   * Parses the length digits as decimal, not hex: "0142" means 142 data bytes.
   */
  public static int getLength(String s) {
    return Integer.valueOf(s);
  }

  public synchronized void init() {
    if (doneInit) return;
    if (message.length() >= 6) {
      String mgUp = message.toString().toUpperCase();
      // If the buffer does not start with "02", init stays undone and later chunks keep appending
      // without a frame ever completing.
      if (mgUp.startsWith("02")) {
        stx = message.substring(0 ,2);
        len = message.substring(2,6);
        dataLength = getLength(len);
        // For 142 bytes: 284 data chars plus 10 gives 294.
        expMsgLen = (dataLength * 2) + 10; // data hex chars plus STX, length, ETX and BCC hex chars
        doneInit = true;
      }

    }
  }

  public void collect(String s) {
    if (message == null) {
      message = new StringBuilder(s);
    } else {
      message.append(s);
    }

    if (!doneInit) {
      System.out.println("SerialD init");
      init();
    }

    System.out.println("SerialD expected length:" + expMsgLen);
    System.out.println("SerialD current length:" + message.length());
    System.out.println("SerialD message:" + message.toString());
    if (doneInit) {
      if (message.length() >= expMsgLen) {
        onComplete();
      }
    }
  }

  /**
   * Skips the 6 header chars: for length 142, returns chars 6 to 290.
   */
  public String getData() {
    return message.substring(6 ,dataLength * 2 + 6);
  }

  public void clear() {
    this.doneInit = false;
    this.stx = "";
    this.len = "";
    this.message = new StringBuilder();
    this.dataLength = 0;
    this.expMsgLen = 0;
  }

  public void setOnComplete(GKashResponse.OnComplete oc) {
    this.onCompleteData = oc;
  }
  public void setOnComplete(OnComplete oc) {
    this.onComplete = oc;
  }
  private void onComplete() {
    System.out.println("SerialD completed");
    if (this.onComplete != null) this.onComplete.run(this);
    if (this.onCompleteData != null) {
      GKashResponse gKashResponse = GKashResponse.parse(this);
      this.onCompleteData.run(gKashResponse);
    }
  }

  public static abstract class OnComplete {
    public abstract void run(GKashSerialData d);
  }
}
