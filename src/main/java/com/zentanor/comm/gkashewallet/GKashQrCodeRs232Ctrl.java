/*
 * Reads the QR scanner's serial port and hands each received chunk to the e-wallet processor. The
 * constructor fixes the port and baud rate. onDataReceived decodes the bytes as UTF-8 and passes
 * the trimmed text to processQrCode, fetching the processor from the event hub the first time a
 * read arrives.
 */
package com.zentanor.comm.gkashewallet;

import android.util.Log;

import com.bjw.ComAssistant.SerialHelper2;
import com.bjw.ComAssistant.bean.ComBean;
import com.zentanor.comm.Event;
import com.valvoto.utils.SysPara;

import java.util.LinkedList;
import java.util.Queue;

public class GKashQrCodeRs232Ctrl extends SerialHelper2 {

    private static final String LOG_TAG = "GKashQrCodeRs232Ctrl";

    private GKashEWalletProcessor gKashEWallet;
    private Event rx;
    private String lastCommand;

    public GKashQrCodeRs232Ctrl(Event rx) {
        super();
        this.rx = rx;
        setPort(SysPara.DEV_TTY_QR_SCANNER);
        setBaudRate(115200);
    }

    /**
     * Records the command so getLastCommand can return it, then writes it through the base class
     * as a hex string.
     */
    public void send(String cmd) {
        lastCommand = cmd;
        Log.i("RS232", "QR Send = " + cmd);
        sendHex(cmd);
    }

    private class DispQueueThread extends Thread {
        private final Queue<ComBean> QueueList = new LinkedList<ComBean>();

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                if (QueueList.poll() != null) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public synchronized void AddQueue(ComBean ComData) {
            QueueList.add(ComData);
        }
    }

    /**
     * Each buffer is treated as one whole code; exceptions, including those rethrown by
     * processQrCode, are printed and swallowed here.
     */
    @Override
    protected void onDataReceived(byte[] buffer) {
        if (buffer == null) {
            return;
        }
        Log.i("RS232", "QR receive = " + buffer.length);
        try {
            String text = new String(buffer, "UTF-8");
            Log.d(LOG_TAG, "Content QR-Code ==> " + text);
            // The processor is cached after the first non-null fetch; if rx.gKashEWallet still
            // holds null, the call below throws and the catch block handles it.
            if( gKashEWallet == null ) {
                gKashEWallet = rx.gKashEWallet.get();
            }
            gKashEWallet.processQrCode( text.trim() );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getLastCommand() {
        return this.lastCommand;
    }

}
