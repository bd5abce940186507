/*
 * Configures the QR scanner serial port at 115200 baud and sends hex commands to it, remembering
 * the last one. Each received chunk is decoded as UTF-8, trimmed and handed straight to the
 * e-wallet processor taken from the shared Event.
 */
package com.lorrirex.vending.comm.gkashewallet;

import android.util.Log;

import com.lorrirex.vending.comm.ComAssistant.SerialHelper2;
import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.utils.SysPara;

import java.nio.charset.StandardCharsets;

public class GKashQrCodeRs232Ctrl extends SerialHelper2 {
    private static final String LOG_TAG = "GKashQrCodeRs232Ctrl";

    private final Event rx;
    private String lastCommand;
    private GKashEWalletProcessor gKashEWallet;

    public GKashQrCodeRs232Ctrl(Event rx) {
        this.rx = rx;
        setPort(SysPara.DEV_TTY_QR_SCANNER);
        setBaudRate(115200);
    }

    public void send(String arrCmd) {
        // Recorded before sending, so it holds the command even if sendHex throws.
        lastCommand = arrCmd;
        Log.i("RS232", "QR Send = " + arrCmd);
        sendHex(arrCmd);
    }

    @Override
    protected void onDataReceived(byte[] data) {
        if (data == null) return;

        Log.i("RS232", "QR receive = " + data.length);
        try {
            String strData = new String(data, StandardCharsets.UTF_8);
            Log.d(LOG_TAG, "Content QR-Code ==> " + strData);

            // The processor is fetched from the Event on the first received chunk and reused for
            // later chunks.
            if (gKashEWallet == null)
                gKashEWallet = rx.gKashEWallet.get();
            gKashEWallet.processQrCode(strData.trim());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getLastCommand() {
        return lastCommand;
    }
}
