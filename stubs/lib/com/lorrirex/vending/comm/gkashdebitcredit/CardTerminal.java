package com.lorrirex.vending.comm.gkashdebitcredit;

import com.lorrirex.vending.comm.ComAssistant.SerialHelper2;
import com.lorrirex.vending.utils.SysPara;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GKash card terminal, the device on the card terminal's serial port
 * (SysPara.DEV_TTY_DBCR_TERMINAL). It reads the frames that the app sends (STX 02, the data length
 * as four decimal digits in two bytes, the data, ETX 03, BCC: the XOR of the bytes from the length
 * to ETX) and drops a frame whose framing or BCC is wrong. The request's data: transaction type 2
 * ("00" ready, "01" sale, "99" cancel), amount 12, currency 3, cart id 35, then e-mail, QR method,
 * card brand and phone number, which it does not use. It answers in the same framing with 142
 * bytes: type 2, response code 2 ("00" = success), text 48, amount 12, currency 3, cart id 35,
 * PO / remittance id 20, card brand 20, the amount, currency and cart id taken from the request.
 *
 * Ready is answered at once ("00", or "01" "Terminal busy" after setReady(false)). A sale waits
 * for the customer's card (wave()); as a payment device it then declines ("05") unless a test's
 * own call setApprove(true) has set it to approve. Cancel answers a waiting sale with "Command
 * Cancel" and then acknowledges the cancel.
 */
public final class CardTerminal implements SerialHelper2.Device {

    private static CardTerminal current;

    private final List<String> received = new ArrayList<>();
    private boolean ready = true;
    private boolean approve;
    private String[] waitingSale;
    private SerialHelper2.Line line;
    private int poSeq;

    private CardTerminal() { }

    /** Plugs a new terminal into the card terminal's port (idle, ready, declining). */
    public static synchronized CardTerminal attach() {
        current = new CardTerminal();
        SerialHelper2.attach(() -> SysPara.DEV_TTY_DBCR_TERMINAL, current);
        return current;
    }

    /** The terminal last attached, or null. */
    public static synchronized CardTerminal current() {
        return current;
    }

    public synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    /** Only a test's own call sets the terminal to approve sales. */
    public synchronized void setApprove(boolean approve) {
        this.approve = approve;
    }

    /** The data of each request frame received, as text. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** Whether a sale waits for a card. */
    public synchronized boolean waitingForCard() {
        return waitingSale != null;
    }

    /** The customer waves a card: a waiting sale is approved or declined; without one nothing happens. */
    public synchronized void wave() {
        if (waitingSale == null) return;
        String[] sale = waitingSale;
        waitingSale = null;
        if (approve) {
            answer(line, "01", "00", "Approved", sale, String.format("PO%08d", ++poSeq), "VISA");
        } else {
            answer(line, "01", "05", "Transaction Declined", sale, "", "");
        }
    }

    @Override
    public synchronized void received(byte[] frame, SerialHelper2.Line line) {
        String data = data(frame);
        if (data == null) return;
        received.add(data);
        String[] req = {data.substring(0, 2), field(data, 2, 12), field(data, 14, 3), field(data, 17, 35)};
        switch (req[0]) {
            case "00":
                answer(line, "00", ready ? "00" : "01", ready ? "Ready" : "Terminal busy", req, "", "");
                break;
            case "01":
                if (ready) {
                    waitingSale = req;
                    this.line = line;
                } else {
                    answer(line, "01", "01", "Terminal busy", req, "", "");
                }
                break;
            case "99":
                if (waitingSale != null) {
                    answer(line, "01", "99", "Command Cancel", waitingSale, "", "");
                    waitingSale = null;
                }
                answer(line, "99", "00", "Command Cancel", req, "", "");
                break;
            default:
                break;
        }
    }

    /** The request's data as text, or null when the frame is not well formed. */
    private static String data(byte[] f) {
        if (f.length < 5 || f[0] != 0x02) return null;
        int len = bcd(f[1]) * 100 + bcd(f[2]);
        if (len < 52 || f.length != len + 5 || f[len + 3] != 0x03) return null;
        int bcc = 0;
        for (int i = 1; i <= len + 3; i++) bcc ^= f[i] & 0xFF;
        if (bcc != (f[len + 4] & 0xFF)) return null;
        return new String(f, 3, len, StandardCharsets.US_ASCII);
    }

    private static int bcd(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    private static String field(String data, int from, int width) {
        return data.substring(from, from + width).trim();
    }

    private static void answer(SerialHelper2.Line line, String type, String code, String text, String[] req,
                               String poRemId, String cardBrand) {
        String data = type + code + pad(text, 48) + pad(req[1], 12) + pad(req[2], 3) + pad(req[3], 35)
                + pad(poRemId, 20) + pad(cardBrand, 20);
        byte[] f = new byte[data.length() + 5];
        f[0] = 0x02;
        f[1] = (byte) (data.length() / 100 / 10 * 16 + data.length() / 100 % 10);
        f[2] = (byte) (data.length() % 100 / 10 * 16 + data.length() % 10);
        System.arraycopy(data.getBytes(StandardCharsets.US_ASCII), 0, f, 3, data.length());
        f[f.length - 2] = 0x03;
        int bcc = 0;
        for (int i = 1; i < f.length - 1; i++) bcc ^= f[i] & 0xFF;
        f[f.length - 1] = (byte) bcc;
        line.send(f);
    }

    private static String pad(String s, int width) {
        StringBuilder sb = new StringBuilder(s.length() > width ? s.substring(0, width) : s);
        while (sb.length() < width) sb.append(' ');
        return sb.toString();
    }
}
