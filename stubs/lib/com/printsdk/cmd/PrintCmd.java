package com.printsdk.cmd;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the USB receipt printer SDK's command builder (no registry serves it). Each call
 * returns the bytes of one command: text as UTF-8, settings as ESC/GS sequences, which the
 * {@link com.printsdk.usbsdk.UsbDriver} stand-in reads back.
 */
public final class PrintCmd {

    private PrintCmd() { }

    public static byte[] PrintString(String text, int mode) {
        return (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] PrintFeedline(int lines) { return new byte[] {0x1B, 'd', (byte) lines}; }

    public static byte[] PrintCutpaper(int mode) { return new byte[] {0x1D, 'V', (byte) mode}; }

    public static byte[] SetClean() { return new byte[] {0x1B, '@'}; }

    public static byte[] SetRotate(int rotate) { return new byte[] {0x1B, 'V', (byte) rotate}; }

    public static byte[] SetAlignment(int align) { return new byte[] {0x1B, 'a', (byte) align}; }

    public static byte[] SetUnderline(int underline) { return new byte[] {0x1B, '-', (byte) underline}; }

    public static byte[] SetSizetext(int width, int height) {
        return new byte[] {0x1D, '!', (byte) (((width & 0x0F) << 4) | (height & 0x0F))};
    }

    public static byte[] SetLinespace(int space) { return new byte[] {0x1B, '3', (byte) space}; }
}
