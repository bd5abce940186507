/*
 * Builds terminal frames with GKashCmd and reads them back through GKashSerialData, whose complete
 * callback must fire once, and only after the last piece arrives. The helper then checks the
 * trailer byte and checksum and returns the data as text, so each test can check field positions.
 */
package com.lorrirex.vending.comm.gkashdebitcredit;

import static org.junit.Assert.assertEquals;

import com.lorrirex.vending.utils.Utils;
import com.zentanor.i3sos.testing.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** GKashCmd's frames as the terminal's framing reads them, through GKashSerialData's parser. */
@RunWith(AppTestRunner.class)
public class GKashCmdTest {

    /** Feeds the frame in uneven pieces, as the serial port delivers it; returns the data as text. */
    private static String parsed(String frame) {
        GKashSerialData reader = new GKashSerialData();
        List<String> data = new ArrayList<>();
        reader.setOnComplete(new GKashSerialData.OnComplete() {
            public void run(GKashSerialData d) {
                data.add(d.getData());
            }
        });
        // The pieces end at characters 4 and 100, inside the frame, so the reader must keep
        // partial input across collect calls.
        reader.collect(frame.substring(0, 4));
        reader.collect(frame.substring(4, 100));
        assertEquals(0, data.size());
        reader.collect(frame.substring(100));
        assertEquals(1, data.size());
        assertEquals(126, reader.dataLength);
        int bcc = 0;
        // XOR of every hex byte after the first, up to and including the 03 before the checksum;
        // the final byte must equal it.
        for (int i = 2; i < frame.length() - 2; i += 2) bcc ^= Integer.parseInt(frame.substring(i, i + 2), 16);
        assertEquals("03", frame.substring(frame.length() - 4, frame.length() - 2));
        assertEquals(bcc, Integer.parseInt(frame.substring(frame.length() - 2), 16));
        return Utils.unHex(data.get(0));
    }

    @Test
    public void saleFrameCarriesTheRequestInItsLayout() {
        // The amount "1250" is zero-filled to twelve digits, and the trim() calls show that the
        // text fields are space-padded to fixed widths.
        String frame = GKashCmd.genSaleReq(GKashRequest.createForSale(GKashCmd.TRX_SALE, "1250", "8857", "a@b.example", "01"));
        assertEquals("020126", frame.substring(0, 6));
        String data = parsed(frame);
        assertEquals("01", data.substring(0, 2));
        assertEquals("000000001250", data.substring(2, 14));
        assertEquals("MYR", data.substring(14, 17));
        assertEquals("8857", data.substring(17, 52).trim());
        assertEquals("a@b.example", data.substring(52, 92).trim());
        assertEquals("01", data.substring(124, 126));
    }

    @Test
    public void readyAndCancelFramesCarryTheirTransactionTypes() {
        assertEquals("00", parsed(GKashCmd.ready()).substring(0, 2));
        assertEquals("99", parsed(GKashCmd.cancelPayment()).substring(0, 2));
    }
}
