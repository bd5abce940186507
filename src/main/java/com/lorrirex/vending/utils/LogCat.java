package com.lorrirex.vending.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Collects this app's log (logcat -d) on a worker thread and hands the text to the callback there.
 * When logcat can't be read, the text says why.
 */
public class LogCat {

    public interface OnCollected {
        void run(StringBuilder log);
    }

    public static void collect(OnCollected cb) {
        new Thread(() -> {
            StringBuilder log = new StringBuilder();
            try {
                Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d"});
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) log.append(line).append('\n');
                }
            } catch (Exception e) {
                log.append("logcat not readable: ").append(e.getMessage());
            }
            cb.run(log);
        }, "logcat").start();
    }
}
