package com.zentanor.comm.pantry;

import android.util.Log;

import com.bjw.ComAssistant.SerialHelper2;
import com.bjw.ComAssistant.bean.ComBean;
import com.zentanor.comm.Event;
import com.zentanor.utils.Serial;
import com.valvoto.utils.SysPara;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Reads the QR scanner serial port at 115200 baud. Received chunks are collected until the scanner's
 * line terminator, and each terminated line is treated as one complete QR code.
 */
public class PantryQrCodeRs232Ctrl extends SerialHelper2 {

    private static final String LOG_TAG = "PantryQrCodeRs232Ctrl";
    private String lastCommand;
    private final StringBuilder pending = new StringBuilder();

    private Event rx;

    public PantryQrCodeRs232Ctrl(Event rx){
        super(SysPara.DEV_TTY_QR_SCANNER, 115200);
        this.rx = rx;
    }

    public void send(String command){
        // Stored before sending, so it holds the most recent command even if sendHex fails.
        lastCommand = command;
        Log.i("RS232","QR Send = "+command);
        sendHex(command);
    }

    public String getLastCommand(){
        return lastCommand;
    }



    @Override
    protected void onDataReceived(byte[] buffer) {

        if(buffer==null){
            return;
        }

        Log.i("RS232","QR receive = "+buffer.length);

        try {
            // Decodes with the platform default charset. A code split across reads is collected
            // until its line terminator arrives.
            String Content = new String(buffer, 0, buffer.length);
            Log.d(LOG_TAG, "Content Data ==> " + Serial.bytesToHex(buffer));
            Log.d(LOG_TAG, "Content QR-Code ==> " + Content);
            // Trimmed to drop the scanner's line terminator and whitespace. Any exception is
            // caught so the serial reader is not stopped.
            pending.append(Content);
            int end;
            while ((end = indexOfTerminator(pending)) >= 0) {
                String code = pending.substring(0, end).trim();
                pending.delete(0, end + 1);
                if (!code.isEmpty()) {
                    rx.pantryQrCode.get().processQrCode(code);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // hostToHost throws before its request (e.g. a missing preference), after status 22.
            rx.pantryQrCode.trigger(6);
        }

    }

    private static int indexOfTerminator(StringBuilder sb) {
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (c == '\r' || c == '\n') {
                return i;
            }
        }
        return -1;
    }

    /**
     * The thread discards queued items, pausing 100 ms after each one. When the queue is empty it
     * loops without sleeping.
     */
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

}
