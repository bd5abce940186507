/*
 * Reads QR scanner bytes from a serial port and hands each complete code to one registered
 * listener as a trimmed string. Serial chunks from onDataReceived are buffered by the nested
 * Receiver, which treats the buffer as one code once 200 ms pass with no new data. The listener
 * then runs on a new worker thread. clearQrData drops the buffered bytes and any pending submit.
 */
package com.lorrirex.vending.comm.qrcode;

import android.os.Handler;
import android.util.Log;

import com.lorrirex.vending.comm.ComAssistant.SerialHelper2;
import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.utils.Serial;
import com.lorrirex.vending.utils.SysPara;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class QrCodeRs232Ctrl extends SerialHelper2 {

    private static final String LOG_TAG = "QrCodeRs232Ctrl";

    private final Event rx;
    private       OnQrDataReady onDataReady;
    private final Receiver receiver;

    public QrCodeRs232Ctrl(Event rx) {
        super(SysPara.DEV_TTY_QR_SCANNER, 115200);
        this.rx = rx;
        // Created here, so its Handler binds to the Looper of the thread building this controller,
        // and that thread must have one.
        this.receiver = new Receiver(this);
    }

    public void send(String data) {
        Log.i("RS232", "QR Send = " + data);
        this.sendHex(data);
    }

    public void clearQrData() {
        receiver.clear();
    }

    @Override
    protected void onDataReceived(byte[] data) {

        if (data == null) {
            return;
        }

        Log.i(LOG_TAG, "onDataReceived() length " + data.length);

        // An exception from append is printed rather than thrown back to the serial reading code.
        try {
            receiver.append(data);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the listener directly with a ready string, bypassing the Receiver's buffering and
     * trimming.
     */
    public void onQrDataReceived(String qrRaw) {
        if (onDataReady != null) {
            onDataReady.onDataReceived(qrRaw);
        }
    }

    public synchronized void setOnQrDataReceived(OnQrDataReady f) {
        this.onDataReady = f;
    }

    public interface OnQrDataReady {
        void onDataReceived(String data);
    }

    /**
     * Collects serial chunks and submits the full QR code once no new data
     * has arrived for {@code wait} milliseconds.
     */
    public static class Receiver {
        private ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        private final Handler handler = new Handler();
        private QrCodeRs232Ctrl ctrl;
        private final long wait = 200;
        /**
         * Runs on the Handler's thread but only starts a worker thread, so the listener never runs
         * on that thread.
         */
        private final Runnable submit = () -> new Thread(() -> {

            // Take this scan's bytes and start a fresh buffer before the listener runs, so chunks
            // of a following scan are kept for their own submit.
            byte[] raw;
            synchronized (Receiver.this) {
                raw = outputStream.toByteArray();
                outputStream = new ByteArrayOutputStream();
            }

            // The scanner ends each code with CR/LF, which is not part of the code.
            String finalQrRaw = new String(
                raw, 0, raw.length
            ).trim();
            Log.d(LOG_TAG, "QR Code (final):" + finalQrRaw);

            if (ctrl.onDataReady != null) {
                ctrl.onDataReady.onDataReceived(finalQrRaw);
            }
        }).start();

        public Receiver(QrCodeRs232Ctrl ctrl) {
            this.ctrl = ctrl;
        }

        /**
         * Each chunk cancels the pending submit and schedules it again, so a code is submitted
         * only after a gap of wait ms. For example, chunks at 0, 50 and 120 ms lead to one submit
         * near 320 ms.
         */
        public synchronized void append(byte[] block) throws IOException {
            handler.removeCallbacks(submit);
            Log.d(LOG_TAG, "QR Code HEX (part) :" + (Serial.bytesToHex(block)));
            outputStream.write(block);
            handler.postDelayed(submit, wait);
        }

        /**
         * Also cancels a scheduled submit, so the bytes received so far are never delivered. A
         * submit whose worker thread has already started is not stopped.
         */
        public synchronized void clear() {
            outputStream = new ByteArrayOutputStream();
            handler.removeCallbacks(submit);
        }

    }
}
