/*
 * Drives the card terminal over a serial port at 115200 baud: send writes hex commands, and
 * incoming bytes are turned into hex and fed into one GKashSerialData collector, whose parsed
 * reply is passed to the event hub's terminal handler.
 */
package com.lorrirex.vending.comm.gkashdebitcredit;

import android.util.Log;

import com.lorrirex.vending.comm.ComAssistant.SerialHelper2;
import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.utils.Serial;
import com.lorrirex.vending.utils.SysPara;

public class GKashRs232Ctrl extends SerialHelper2 {

  private static final String LOG_TAG = "GKashRs232Ctrl";
  private final GKashSerialData recvData = new GKashSerialData();
  private final Event rx;
  private String lastCommand;

  public GKashRs232Ctrl(Event rx) {
    super();

    this.rx = rx;

    super.setPort(SysPara.DEV_TTY_DBCR_TERMINAL);
    super.setBaudRate(115200);

    recvData.setOnComplete(new GKashResponse.OnComplete() {
      public void run(GKashResponse rawHex) {
        // The buffer is reset before the handler runs, since parse has already read it and the
        // next frame must start empty.
        recvData.clear();
        rx.gKashDbCr.get().onTerminalResult(rawHex);
      }
    });
  }

  public void send(String hex) {
    this.lastCommand = hex;
    Log.i("RS232", "GKash Send = " + hex);
    try {
      sendHex(hex);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void onDataReceived(final byte[] data) {
    final String str = Serial.bytesToHex(data);
    this.recvData.collect(str);
  }

}
