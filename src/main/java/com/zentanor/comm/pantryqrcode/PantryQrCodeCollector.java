/*
 * Debounces scanner input: each append adds text and restarts a 200 ms timer on the shared
 * handler, so the trimmed string reaches processQrCode only once input pauses.
 */
package com.zentanor.comm.pantryqrcode;

import android.util.Log;

import com.zentanor.comm.Event;

public class PantryQrCodeCollector {
    private Event ev;
    private StringBuilder qrData = new StringBuilder();
    private long wait = 200L;

    public PantryQrCodeCollector(Event ev) {
        this.ev = ev;
    }

    public void append(String s) {
        ev.handler.removeCallbacks(submit);
        qrData.append(s);
        ev.handler.postDelayed(submit, wait);
    }

    /**
     * Submitting does not reset the buffer; only this does.
     */
    public void clear() {
        qrData = new StringBuilder();
        ev.handler.removeCallbacks(submit);
    }

    private Runnable submit = () -> {
        Log.d("RS232", "Content QR-Code ==> " + qrData.toString());
        ev.pantryQrCode.get().processQrCode(qrData.toString().trim());
    };
}
