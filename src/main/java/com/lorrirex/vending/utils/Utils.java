/*
 * Helpers for Jackson JSON and for turning ASCII text into upper-case hex strings and back, the
 * form the serial frames are built in.
 */
package com.lorrirex.vending.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;

public class Utils {

    /** A new mapper that skips properties the target class does not have. */
    public static ObjectMapper getJsonMapper() {
        // A new mapper on each call; ignoring unknown properties lets JSON with extra fields still
        // map onto the data classes.
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static String toJson(Object o) {
        try {
            return getJsonMapper().writeValueAsString(o);
        } catch (JsonProcessingException e) {
            return String.valueOf(o);
        }
    }

    /** "245_A103" gives "3234355F41313033". */
    public static String ascii2hex(String ascii) {
        return Serial.bytesToHex(ascii.getBytes(StandardCharsets.US_ASCII));
    }

    /** The reverse of ascii2hex. */
    public static String unHex(String hex) {
        return new String(hexStringToByteArray(hex), StandardCharsets.US_ASCII);
    }

    public static byte[] hexStringToByteArray(String s) {
        // An odd last character is dropped: "414" gives the one byte 0x41. A pair that is not hex
        // throws NumberFormatException.
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
