/*
 * Splits a transaction reply's data string into eight fixed-width text fields and answers simple
 * status questions about them. parse takes the data from the imported GKashSerialData, cuts out
 * each field by its offset pair, converts the slice with that class's hexStrToAscii and trims it.
 * The check methods then compare the stored codes with fixed values.
 */
package com.zentanor.i3sos;

import com.lorrirex.vending.comm.gkashdebitcredit.GKashSerialData;

public class GKashData {
    /**
     * Each pair is a start and end index into the raw data, and every field starts where the
     * previous one ends, so changing one width shifts all later fields. The resulting ranges are
     * 0-4, 4-8, 8-104, 104-128, 128-134, 134-204, 204-244 and 244-284.
     */
    private static final int[] transTypePos = {
            0,
            4
    };
    private static final int[] respCodePos = {
            transTypePos[1],
            transTypePos[1] + 4
    };
    private static final int[] respTextPos = {
            respCodePos[1],
            respCodePos[1] + 96
    };
    private static final int[] amountPos = {
            respTextPos[1],
            respTextPos[1] + 24
    };
    private static final int[] currencyPos = {
            amountPos[1],
            amountPos[1] + 6
    };
    private static final int[] cartIdPos = {
            currencyPos[1],
            currencyPos[1] + 70
    };
    private static final int[] poRemIdPos = {
            cartIdPos[1],
            cartIdPos[1] + 40
    };
    private static final int[] cardBrandPos = {
            poRemIdPos[1],
            poRemIdPos[1] + 40
    };

    public String tranType;
    public String respCode;
    public String respText;
    public String amount;
    public String currency;
    public String cartId;
    public String poRemId;
    public String cardBrand;

    public static GKashData parse(GKashSerialData serialData) {
        String rawData = serialData.getData();
        System.out.println("GKash data raw = " + rawData);

        GKashData data = new GKashData();
        // The raw data must hold at least 284 characters, or substring throws
        // StringIndexOutOfBoundsException before any field is returned.
        data.tranType = GKashSerialData.hexStrToAscii(rawData.substring(transTypePos[0], transTypePos[1])).trim();
        data.respCode = GKashSerialData.hexStrToAscii(rawData.substring(respCodePos[0], respCodePos[1])).trim();
        data.respText = GKashSerialData.hexStrToAscii(rawData.substring(respTextPos[0], respTextPos[1])).trim();
        data.amount = GKashSerialData.hexStrToAscii(rawData.substring(amountPos[0], amountPos[1])).trim();
        data.currency = GKashSerialData.hexStrToAscii(rawData.substring(currencyPos[0], currencyPos[1])).trim();
        data.cartId = GKashSerialData.hexStrToAscii(rawData.substring(cartIdPos[0], cartIdPos[1])).trim();
        data.poRemId = GKashSerialData.hexStrToAscii(rawData.substring(poRemIdPos[0], poRemIdPos[1])).trim();
        data.cardBrand = GKashSerialData.hexStrToAscii(rawData.substring(cardBrandPos[0], cardBrandPos[1])).trim();
        return data;
    }

    public boolean isPaymentSuccess() {
        // Only parse sets these fields; on an instance built any other way they are null and these
        // checks throw NullPointerException.
        return respCode.equals("00");
    }

    public boolean isTransTypeSale() {
        return tranType.equals("01");
    }

    public boolean isTransTypeReady() {
        return tranType.equals("00");
    }

    public boolean isTransTypeCancel() {
        return tranType.equals("99");
    }

}
