/*
 * Reads the QR scanner port at 115200 baud, trims each received chunk and buffers it in a
 * QrCodeCollector. After a 200 ms pause, the collector calls back onQrDataReceived to forward the
 * joined code to the registered listener.
 */
package com.lorrirex.vending.comm.qrcode_voucher;

import android.util.Log;

import com.lorrirex.vending.comm.ComAssistant.SerialHelper2;
import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.utils.Serial;
import com.lorrirex.vending.utils.SysPara;

public class QrCodeRs232Ctrl extends SerialHelper2 {
    private static final String LOG_TAG = "QrCodeRs232Ctrl";

    /**
     * Listener for a completed scan, called on the collector's handler thread.
     */
    public interface OnQrDataReady {
        void onDataReceived(String qrData);
    }

    private final Event rx;
    private OnQrDataReady onDataReady;
    private final QrCodeCollector qrData;

    public QrCodeRs232Ctrl(Event rx) {
        super(SysPara.DEV_TTY_QR_SCANNER, 115200);
        this.rx = rx;
        qrData = new QrCodeCollector(this);
    }

    public void send(String arrCmd) {
        Log.i("RS232", "QR Send = " + arrCmd);
        sendHex(arrCmd);
    }

    public void clearQrData() {
        qrData.clear();
    }

    @Override
    protected void onDataReceived(byte[] data) {
        if (data == null) return;
        Log.i("RS232", "QR receive = " + data.length);

        try {
            // Decoded with the platform default charset. Trimming per chunk also removes spaces at
            // chunk edges, so "AB " followed by "CD" becomes "ABCD".
            String strData = new String(data, 0, data.length);
            Log.d(LOG_TAG, "Content Data ==> " + Serial.bytesToHex(data));
            qrData.append(strData.trim());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onQrDataReceived(String qrData) {
        // With no listener set, the completed code is discarded.
        if (onDataReady != null)
            onDataReady.onDataReceived(qrData);
    }

    public void setOnQrDataReady(OnQrDataReady onDataReady) {
        this.onDataReady = onDataReady;
    }
}
