package com.zentanor.i3sos.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The terminal's own settings (terminal id, log URLs), in a preferences file of their own so that
 * clearing an order session leaves them. init() must run before the other methods.
 */
public class UserPreferenceTerminal {
    SharedPreferences settings;
    public static final String PREFS_NAME = "TerminalPrefsFile";

    public void init(Context context) {
        settings = context.getSharedPreferences(PREFS_NAME, 0);
    }

    public void putString(String key, String value) {
        settings.edit().putString(key, value).commit();
    }

    /** A missing key reads as "". */
    public String getStringShared(String key) {
        return settings.getString(key, "");
    }
}
