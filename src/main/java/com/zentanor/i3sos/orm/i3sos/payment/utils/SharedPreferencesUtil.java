/*
 * Stores, reads and removes string values in a private Android preferences file named at
 * construction, using one editor kept for the object's life and committing each change
 * synchronously before the method returns.
 */
package com.zentanor.i3sos.orm.i3sos.payment.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    SharedPreferences sharedPreferences;

    private SharedPreferences.Editor editor;

    String dbname;

    Context context;

    public SharedPreferencesUtil(Context context, String dbname) {
        this.context = context;
        this.dbname = dbname;
        sharedPreferences = context.getSharedPreferences(dbname, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public void insert(String strKey, String strContext) {
        editor.putString(strKey, strContext);
        editor.commit();
    }
    /**
     * Returns null when the key is absent; the result is a String typed as Object, so callers must
     * cast it.
     */
    public Object query(String strKey) {
        String cc = sharedPreferences.getString(strKey, null);
        return cc;
    }

    public void delete(String strKey) {

        editor.remove(strKey);
        editor.commit();

    }

    /** This method is used to flush all record */

    public void clear() {
        editor.clear();
        editor.commit();
    }
}
