/*
 * Reads a QR scanner over a serial port at 115200 baud and passes each received chunk to a
 * QrCodeCollector. It then forwards the joined scan text to the registered OnQrDataReady listener.
 * Data moves from onDataReceived, through the collector's delayed submit, and back into
 * onQrDataReceived.
 */
package com.lorrirex.vending.comm.qrcode_vouceher;

import android.util.Log;

import com.lorrirex.vending.comm.ComAssistant.SerialHelper2;
import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.utils.Serial;
import com.lorrirex.vending.utils.SysPara;

public class QrCodeRs232Ctrl extends SerialHelper2 {
    private Event rx;
    private static final String LOG_TAG="QrCodeRs232Ctrl";

    public QrCodeRs232Ctrl(Event rx) {
        super(SysPara.DEV_TTY_QR_SCANNER, 115200);
        this.rx = rx;
        // The collector keeps a reference to this controller so its delayed submit can call
        // onQrDataReceived.
        this.qrData = new QrCodeCollector(this);
    }

    public void send(String s) {
        Log.i("RS232", "QR Send = " + s);
        sendHex(s);
    }
    private QrCodeCollector qrData;

    public void clearQrData() {
        qrData.clear();
    }

    /**
     * Null chunks are ignored. Any exception while decoding or appending is printed and swallowed,
     * so reception continues with the next chunk.
     */
    protected void onDataReceived(byte[] bytesReceived) {
        if (bytesReceived == null)
            return;

        Log.i("RS232", "QR receive = " + bytesReceived.length);
        try {
            // Decodes with the platform default charset; control characters at chunk edges are
            // removed before joining, while spaces are kept as part of the payload.
            String returnData = new String(bytesReceived, 0, bytesReceived.length);
            Log.d(LOG_TAG, "Content Data ==> " + Serial.bytesToHex(bytesReceived));
            // The regex strips only control characters at the start and end of the chunk. For
            // example, bytes 0x0D 'A' 'B' 0x0A become "AB".
            qrData.append(returnData.replaceAll("^[\\x00-\\x1F]+|[\\x00-\\x1F]+$", ""));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private QrCodeRs232Ctrl.OnQrDataReady onDataReady;

    public interface OnQrDataReady {
        void onDataReceived(String error);
    }

    public void onQrDataReceived(String msg) {
        // Reading the listener once into a local stops a concurrent setOnQrDataReady(null) from
        // clearing it between the check and the call.
        QrCodeRs232Ctrl.OnQrDataReady cb = onDataReady;
        if (cb != null) {
            cb.onDataReceived(msg);
        }
    }

    public void setOnQrDataReady(QrCodeRs232Ctrl.OnQrDataReady onDataReady) {
        this.onDataReady = onDataReady;
    }
}
