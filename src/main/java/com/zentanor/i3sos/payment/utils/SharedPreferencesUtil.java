/*
 * Wraps one private SharedPreferences file, named by dbname, as a string key-value store: insert
 * writes, query reads, delete removes one key and clear empties the file, each write committed
 * synchronously through one shared Editor.
 */
package com.zentanor.i3sos.payment.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    Context context;

    String dbname;

    public SharedPreferencesUtil(Context context, String dbname) {
        this.context = context;
        this.dbname = dbname;
        sharedPreferences = context.getSharedPreferences(dbname, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public void insert(String table, String jsonTable) {
        editor.putString(table, jsonTable);
        editor.commit();
    }

    /**
     * Returns the stored string, or null when the key was never written or has been deleted or
     * cleared.
     */
    public Object query(String table) {
        String result = sharedPreferences.getString(table, null);

        return result;
    }

    public void delete(String table) {
        editor.remove(table);
        editor.commit();
    }

    public void clear() {
        editor.clear();
        editor.commit();
    }
}
