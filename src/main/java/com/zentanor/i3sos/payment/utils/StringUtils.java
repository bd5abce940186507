/*
 * Builds random strings from a fixed 62-character alphabet, drawing from one shared SecureRandom.
 */
package com.zentanor.i3sos.payment.utils;

import java.security.SecureRandom;

public class StringUtils {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * A string of length random letters and digits.
     */
    public static String getRandomChar(int length) {
        // A negative length throws NegativeArraySizeException here; a length of 0 returns "".
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
