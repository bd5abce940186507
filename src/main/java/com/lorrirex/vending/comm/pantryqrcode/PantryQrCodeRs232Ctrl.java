package com.lorrirex.vending.comm.pantryqrcode;

import android.util.Log;

import com.lorrirex.vending.comm.ComAssistant.SerialHelper2;
import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.utils.Serial;
import com.lorrirex.vending.utils.SysPara;

/**
 * Pantry QR scanner on the shared scanner port at 115200 baud; chunks go to the collector, which
 * submits them after a pause.
 */
public class PantryQrCodeRs232Ctrl extends SerialHelper2 {
    private static final String LOG_TAG = "PantryQrCodeRs232Ctrl";

    private final Event rx;
    private final PantryQrCodeCollector qrData;

    public PantryQrCodeRs232Ctrl(Event rx) {
        super(SysPara.DEV_TTY_QR_SCANNER, 115200);
        this.rx = rx;
        qrData = new PantryQrCodeCollector(rx);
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
            // Decoded with the platform default charset, not UTF-8 as in the e-wallet reader.
            String strData = new String(data, 0, data.length);
            Log.d(LOG_TAG, "Content Data ==> " + Serial.bytesToHex(data));
            // Each chunk is trimmed before joining, so spaces at chunk edges are lost from the
            // joined code.
            qrData.append(strData.trim());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
