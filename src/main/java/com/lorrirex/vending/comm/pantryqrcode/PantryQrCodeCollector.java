/*
 * Joins QR text that arrives in pieces. Once no new piece has come for 200 ms, it passes the
 * trimmed whole to the pantry QR processor on the Event's handler.
 */
package com.lorrirex.vending.comm.pantryqrcode;

import android.util.Log;

import com.lorrirex.vending.comm.Event;

public class PantryQrCodeCollector {

    private final long wait = 200;
    private StringBuilder qrData = new StringBuilder();
    private Event ev;

    public PantryQrCodeCollector(Event ev) {
        this.ev = ev;
    }

    private final Runnable submit = () -> {
        String data = qrData.toString();
        qrData = new StringBuilder();
        Log.d("RS232", "Content QR-Code ==> " + data);
        ev.pantryQrCode.get().processQrCode(data.trim());
    };

    public void append(String content) {
        // Cancelling before reposting restarts the 200 ms timer on every piece, so a scan is
        // submitted once.
        ev.handler.removeCallbacks(submit);
        qrData.append(content);
        ev.handler.postDelayed(submit, wait);
    }

    public void clear() {
        qrData = new StringBuilder();
        ev.handler.removeCallbacks(submit);
    }
}
