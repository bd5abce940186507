/*
 * Reads the QR scanner port at 115200 baud and decodes incoming byte chunks as UTF-8 across chunk
 * boundaries. It strips control characters from each chunk's edges and feeds the text to a
 * PantryQrCodeCollector, which submits the joined code after a pause.
 */
package com.lorrirex.vending.comm.pantryqrcode;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import com.lorrirex.vending.comm.ComAssistant.SerialHelper2;
import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.utils.Serial;
import com.lorrirex.vending.utils.SysPara;

public class PantryQrCodeRs232Ctrl extends SerialHelper2 {
    private static final String LOG_TAG = "PantryQrCodeRs232Ctrl";

    private final Event rx;
    private final PantryQrCodeCollector qrData;
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    /**
     * Bytes of an unfinished UTF-8 sequence carried over from the previous chunk; empty at start.
     */
    private ByteBuffer pending = ByteBuffer.allocate(0);

    public PantryQrCodeRs232Ctrl(Event rx) {
        super(SysPara.DEV_TTY_QR_SCANNER, 115200);
        this.rx = rx;
        qrData = new PantryQrCodeCollector(rx);
    }

    public void send(String arrCmd) {
        Log.i("RS232", "QR Send = " + arrCmd);
        sendHex(arrCmd);
    }

    public void clearQrData() {
        // Leftover partial bytes are dropped together with the collected text, so a new scan does
        // not start with stale bytes.
        pending = ByteBuffer.allocate(0);
        qrData.clear();
    }

    @Override
    protected void onDataReceived(byte[] data) {
        if (data == null) return;
        Log.i("RS232", "QR receive = " + data.length);

        try {
            // Decoded as UTF-8; an incomplete trailing sequence is held for the next chunk.
            ByteBuffer in = ByteBuffer.allocate(pending.remaining() + data.length);
            in.put(pending).put(data).flip();
            // One char per input byte is enough, since UTF-8 never yields more chars than bytes.
            CharBuffer out = CharBuffer.allocate(in.remaining());
            // With endOfInput false, an incomplete trailing sequence stays unread in the buffer.
            // For example, a chunk ending in 0xC3 keeps that byte until the next chunk supplies
            // 0xA9.
            decoder.decode(in, out, false);
            out.flip();
            pending = in.slice();
            String strData = out.toString();
            Log.d(LOG_TAG, "Content Data ==> " + Serial.bytesToHex(data));
            // Control characters at chunk edges are dropped before joining; spaces are kept.
            qrData.append(strData.replaceAll("^[\\x00-\\x1F]+|[\\x00-\\x1F]+$", ""));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
