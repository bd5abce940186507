/*
 * Joins the serial chunks of one QR scan into a single string, then submits it. Each append
 * restarts a 200 ms timer, so submission happens only after the chunks stop arriving.
 */
package com.lorrirex.vending.comm.qrcode_vouceher;

import android.os.Handler;
import android.util.Log;

public class QrCodeCollector {
    private QrCodeRs232Ctrl ctrl = null;
    private Handler handler = new Handler();
    private StringBuilder qrData = new StringBuilder();
    private long wait = 200;

    private Runnable submit = () -> {
        Log.d("RS232", "Content QR-Code ==> " + qrData.toString());
        ctrl.onQrDataReceived(qrData.toString());
    };

    public QrCodeCollector(QrCodeRs232Ctrl qrCodeCommFrame){
        ctrl = qrCodeCommFrame;
    }

    public void append(String s){
        // Cancelling before re-posting means at most one submit stays pending, and it always
        // carries everything appended so far.
        handler.removeCallbacks(submit);
        qrData.append(s);
        handler.postDelayed(submit, wait);
    }

    public void clear(){
        qrData = new StringBuilder();
        handler.removeCallbacks(submit);
    }
}
