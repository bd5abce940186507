/*
 * Gathers a framed message that arrives in string chunks and calls a callback once the announced
 * length is reached. collect appends each chunk, init reads the header when enough is present, and
 * getData then cuts the payload out of the buffer.
 */
package com.zentanor.i3sos;

public class GkashSerialData {
    private OnComplete onComplete;
    private boolean doneInit = false;
    private boolean doneComplete = false;
    private String stx = "";
    public String len = "";
    public int dataLength = 0;
    private int expMsgLen = 0;
    public StringBuilder message;

    public int getLength() {
        return Integer.valueOf(len);
    }

    public synchronized void init() {
        if (!doneInit) {
            // The header is "02" followed by a four-character length. Until six characters are
            // present init does nothing, and a buffer that does not start with "02" never
            // completes.
            if (message.length() >= 6 && message.toString().startsWith("02")) {
                stx = message.substring(0,2);
                len = message.substring(2,6);
                dataLength = getLength();
                // The expected length counts the 6-character header, two characters per data unit
                // and 4 more characters. For example, len "0012" gives dataLength 12 and expMsgLen
                // 34.
                expMsgLen = 5*2 + dataLength*2;
                doneInit = true;
            }
        }
    }

    public void collect(String s) {
        if (message == null) {
            message = new StringBuilder(s);
        } else {
            message.append(s);
        }

        if (!doneInit) init();

        if (doneInit) {
            // The callback runs only once, on the chunk that reaches the length.
            if (!doneComplete && message.length() >= expMsgLen) {
                doneComplete = true;
                onComplete();
            }
        }

        // for debug
        System.out.println("Serial expected length:" + expMsgLen);
        System.out.println("Serial message length:" + message.length());
    }

    public String getData() {
        int startHexIndex = 6;
        int endHexIndex = 6 + dataLength*2;
        return message.substring(startHexIndex, endHexIndex);
    }

    public void setOnComplete(OnComplete onComplete) {
        this.onComplete = onComplete;
    }
    private void onComplete() {
        if (onComplete != null)
            onComplete.run(this);
    }

    public static String hexStrToAscii(String hexStr) {
        String output = new String();
        char[] chars = hexStr.toCharArray();
        for (int i=0; i< chars.length; i+=2) {
            // Each pair of characters becomes one char through base-16 parsing, so an input of odd
            // length throws ArrayIndexOutOfBoundsException on its last index.
            String c = "" + chars[i] + chars[i+1];
            output += (char) Integer.parseInt(c, 16);
        }
        return output;
    }

    public abstract static class OnComplete {
        public abstract void run(GkashSerialData serialData);
    }

}
