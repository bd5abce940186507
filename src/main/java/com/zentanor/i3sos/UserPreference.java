/*
 * Wraps one private SharedPreferences file, named by PREFS_NAME, with helpers to put, get and
 * remove strings. init must run before any other method, because each of them goes through the
 * settings field that it sets; every write is committed synchronously.
 */
package com.zentanor.i3sos;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPreference {
    SharedPreferences settings;
    public static final String PREFS_NAME = "MyPrefsFile";


    public void init(Context context){
        // Mode 0 is Context.MODE_PRIVATE.
        settings = context.getSharedPreferences(PREFS_NAME, 0);
    }

    public void putString(String key, String value){
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.putString(key, value);
        editor.commit();
    }

    public String getStringShared(String key) {
        // A missing key reads as an empty string, so callers can't tell it apart from a stored
        // empty value.
        return settings.getString(key, "");
    }

    public void removeString(String key){
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    /** Clears every key of the file. */
    public void removeAllString(){
        settings.edit().clear().commit();
    }

    public void removeAllOrderSession(){
        // Drops only the order, receipt, return, process, data and dispense keys listed here, in a
        // single commit; all other keys stay.
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("ORDER_DATETIME");
        editor.remove("ORDER_KEYCODE");
        editor.remove("ORDER_CURRENCY");
        editor.remove("ORDER_INTEGRATION_CODE");
        editor.remove("ORDER_CLIENT_CODE");
        editor.remove("ORDER_SUB_TOTAL");
        editor.remove("ORDER_GRAND_TOTAL");
        editor.remove("ORDER_TOTAL_TAX");
        editor.remove("ORDER_ROUND");
        editor.remove("ORDER_DOMAIN");
        editor.remove("ORDER_TEMP_ORDER_JSON");
        editor.remove("RECEIPT_SIM_CARD_XOX");
        editor.remove("RETURN_PACKAGE");
        editor.remove("RETURN_CALLBACK");
        editor.remove("PROCESS");
        editor.remove("DATA");
        editor.remove("DISPENSE_STATUS");
        editor.commit();
    }
}
