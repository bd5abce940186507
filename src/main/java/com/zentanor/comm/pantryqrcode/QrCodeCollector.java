/*
 * Joins QR text chunks in order; the code counts as complete once at least 64 characters have
 * arrived.
 */
package com.zentanor.comm.pantryqrcode;

public class QrCodeCollector {
  StringBuilder qrData = new StringBuilder();

  public void append(String s) {
    qrData.append(s);
  }

  public boolean isComplete() {
    return qrData.length() >= 64;
  }

  public void clear() {
    qrData = new StringBuilder();
  }

  @Override
  public String toString() {
    return qrData.toString();
  }
}
