package com.printsdk.usbsdk;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the USB receipt printer (device SDK; no registry serves it). The printer is always
 * attached and opens at any baud rate. Text bytes are collected until a paper cut, which ends the
 * ticket: the ticket's text is kept ({@link #printed()}) and written to standard output, so a run
 * shows what was printed. Commands (ESC/GS sequences from PrintCmd) are not printed.
 */
public class UsbDriver {

    private static final List<String> tickets = new ArrayList<>();
    private final StringBuilder page = new StringBuilder();
    private boolean open;

    public UsbDriver(UsbManager manager, Context context) { }

    public boolean openUsbDevice(int baudRate) {
        open = true;
        return true;
    }

    public boolean isConnected() { return open; }

    public void closeUsbDevice() { open = false; }

    public void usbAttached(Intent intent) { }

    public void usbDetached(Intent intent) { open = false; }

    public int write(byte[] data) { return write(data, data.length); }

    public int write(byte[] data, int length) {
        if (!open) return 0;
        if (length > 0 && (data[0] == 0x1B || data[0] == 0x1D)) {
            if (data[0] == 0x1D && length > 1 && data[1] == 'V') cut();
        } else {
            page.append(new String(data, 0, length, StandardCharsets.UTF_8));
        }
        return length;
    }

    private void cut() {
        String ticket = page.toString();
        page.setLength(0);
        synchronized (tickets) { tickets.add(ticket); }
        System.out.println("\n[usb printer] ticket:\n" + ticket + "[usb printer] cut");
    }

    /** The tickets printed so far, oldest first. */
    public static List<String> printed() {
        synchronized (tickets) { return new ArrayList<>(tickets); }
    }

    public static void clearPrinted() {
        synchronized (tickets) { tickets.clear(); }
    }
}
