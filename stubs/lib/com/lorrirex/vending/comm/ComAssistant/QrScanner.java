package com.lorrirex.vending.comm.ComAssistant;

import com.lorrirex.vending.utils.SysPara;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the vending kiosk's serial QR scanner (a device). Attached through SerialHelper2 on
 * the scanner's port (SysPara.DEV_TTY_QR_SCANNER, resolved when it sends), it sends each code given
 * to it as a scanner in serial mode does: the code's ASCII bytes ending in CR LF, in reads of at
 * most 32 bytes. It reads nothing that the app sends.
 */
public final class QrScanner {

    private static final int CHUNK = 32;
    private static SerialHelper2.Line line;

    private QrScanner() { }

    public static synchronized void scan(String code) {
        if (line == null) line = SerialHelper2.attach(() -> SysPara.DEV_TTY_QR_SCANNER, (data, l) -> { });
        byte[] bytes = (code + "\r\n").getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i += CHUNK) {
            line.send(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + CHUNK)));
        }
    }
}
