package com.zentanor.i3sos.scan;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the Vbar barcode/QR scanner (a device; its SDK is not served by a registry). It
 * opens at once and hands out, one per read, the codes that were given to it with {@link #scan}.
 */
public class Vbar {

    private static final ConcurrentLinkedQueue<String> codes = new ConcurrentLinkedQueue<>();

    /** A code held in front of the scanner. */
    public static void scan(String code) { codes.add(code); }

    public boolean vbarOpen() { return true; }

    /** The next code read, or null when none is waiting. */
    public String getResultsingle() { return codes.poll(); }

    public void closeDev() { }
}
