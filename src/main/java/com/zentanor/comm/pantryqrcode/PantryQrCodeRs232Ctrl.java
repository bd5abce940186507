/*
 * Reads the QR scanner's serial port and feeds the received text into a PantryQrCodeCollector,
 * which joins chunks and submits the code after a pause. The device path and 115200 baud are
 * passed to the SerialHelper2 superclass; send writes hex strings back to the scanner.
 */
package com.zentanor.comm.pantryqrcode;

import android.util.Log;

import com.bjw.ComAssistant.SerialHelper2;
import com.bjw.ComAssistant.bean.ComBean;
import com.zentanor.comm.Event;
import com.zentanor.utils.Serial;
import com.valvoto.utils.SysPara;

import java.util.LinkedList;
import java.util.Queue;

public class PantryQrCodeRs232Ctrl extends SerialHelper2 {

    private static final String LOG_TAG = "PantryQrCodeRs232Ctrl";

    private Event rx;
    private PantryQrCodeCollector qrData;

    public PantryQrCodeRs232Ctrl(Event rx) {
        super(SysPara.DEV_TTY_QR_SCANNER, 115200);
        this.rx = rx;
        this.qrData = new PantryQrCodeCollector(this.rx);
    }

    public void send(String hex) {
        Log.i("RS232", "QR Send = " + hex);
        sendHex(hex);
    }

    public void clearQrData()
    {
        // Drops partial scan data and cancels any pending submit.
        qrData.clear();
    }
    @Override
    protected void onDataReceived(byte[] buffer) {
        if (buffer == null)
            return;
        Log.i("RS232", "QR receive = "+buffer.length);

        try {
            // Bytes are decoded with the platform default charset, and each chunk is trimmed
            // before appending, so whitespace at chunk edges is lost.
            String receive = new String(buffer, 0, buffer.length);
            Log.d(LOG_TAG, "Content Data ==> " + Serial.bytesToHex(buffer));
            // Append failures are caught and printed, so one bad chunk does not stop later reads.
            qrData.append(receive.trim());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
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
}
