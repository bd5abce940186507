/*
 * Buffers QR text chunks and, 200 ms after the last chunk, hands the joined string untrimmed to
 * the owning QrCodeRs232Ctrl.
 */
package com.lorrirex.vending.comm.qrcode_voucher;

import android.os.Handler;
import android.util.Log;

public class QrCodeCollector {

    private final long wait = 200;
    private QrCodeRs232Ctrl ctrl = null;
    /**
     * Created without a Looper argument, so it binds to the constructing thread's looper and
     * submit runs there.
     */
    private final Handler handler = new Handler();
    private StringBuilder qrData = new StringBuilder();

    public QrCodeCollector(QrCodeRs232Ctrl ctrl) {
        this.ctrl = ctrl;
    }

    private final Runnable submit = () -> {
        String data = qrData.toString();
        // The buffer is replaced before the callback, so chunks appended during it begin a new
        // scan.
        qrData = new StringBuilder();
        Log.d("RS232", "Content QR-Code ==> " + data);
        ctrl.onQrDataReceived(data);
    };

    public void append(String content) {
        handler.removeCallbacks(submit);
        qrData.append(content);
        handler.postDelayed(submit, wait);
    }

    public void clear() {
        qrData = new StringBuilder();
        handler.removeCallbacks(submit);
    }
}
