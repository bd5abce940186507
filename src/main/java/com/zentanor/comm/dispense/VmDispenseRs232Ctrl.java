/*
 * Drives the dispenser serial port at 9600 baud through SerialHelper2. send stores the command for
 * getLastCommand and writes it as hex. onDataReceived decodes each received buffer as text and
 * passes it, trimmed, to the pantry QR processor reached through the shared Event.
 */
package com.zentanor.comm.dispense;

import android.util.Log;

import com.bjw.ComAssistant.SerialHelper2;
import com.bjw.ComAssistant.bean.ComBean;
import com.zentanor.comm.Event;
import com.zentanor.utils.Serial;
import com.valvoto.utils.SysPara;

import java.util.LinkedList;
import java.util.Queue;

public class VmDispenseRs232Ctrl extends SerialHelper2 {

    private static final String LOG_TAG = "VmDispenseRs232Ctrl";
    private String lastCommand;

    private Event rx;

    public VmDispenseRs232Ctrl(Event rx){
        super(SysPara.DEV_TTY_DISPENSER, 9600);
        this.rx = rx;
    }

    public void send(String command){
        lastCommand = command;
        Log.i("RS232","Dispense Send = "+command);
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

        Log.i("RS232","response receive = "+buffer.length);

        try {
            // Decodes with the platform default charset and treats each buffer as a whole message,
            // with no joining of split reads. Any exception from decoding or processing is only
            // printed.
            String Content = new String(buffer, 0, buffer.length);
            Log.d(LOG_TAG, "Content Data ==> " + Serial.bytesToHex(buffer));
            Log.d(LOG_TAG, "Content QR-Code ==> " + Content);

            rx.pantryQrCode.get().processQrCode(Content.trim());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Polls its queue until interrupted and sleeps 100 ms after each item it removes. The removed
     * items are dropped without being read.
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
