/*
 * Stores action rows in table i3sos_action of its own database file, action.db. Writes go through
 * insert and Delete, and reads return raw cursors from SELECT * queries. The get accessors read
 * one column each by fixed position from the row a cursor is on, so their indexes depend on the
 * column order in onCreate.
 */
package com.zentanor.i3sos.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Helper_Action extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "action.db";

    /**
     * onCreate runs only when the file does not exist yet. Raising this number calls onUpgrade,
     * which is empty, so an edited CREATE statement would not reach an existing database.
     */
    private static final int SCHEMA_VERSION = 1;

    public Helper_Action(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE i3sos_action (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, code TEXT, name TEXT, description TEXT, input_data TEXT,output_data TEXT,api TEXT,component_name TEXT,component_type TEXT,status TEXT,setting_id TEXT,action_type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
    }


    public Cursor getAll() {
        return(getReadableDatabase().rawQuery("SELECT * FROM i3sos_action", null));
    }

    /**
     * The value is bound through ? and matched as a literal. code and id are TEXT with no unique
     * constraint, so the cursor may hold several rows or none.
     */
    public Cursor getByCode(String code) {
        String[] args = {code};

        return(getReadableDatabase().rawQuery("SELECT * FROM i3sos_action WHERE code=?", args));
    }

    public Cursor getById(String id) {
        String[] args = {id};

        return(getReadableDatabase().rawQuery("SELECT * FROM i3sos_action WHERE id=?", args));
    }


    public void insert(String id, String code, String name, String description, String input_data, String output_data,
                       String api, String component_name, String component_type, String status, String setting_id, String action_type) {
        ContentValues cv = new ContentValues();

        cv.put("id", id);
        cv.put("code", code);
        cv.put("name", name);
        cv.put("description", description);
        cv.put("input_data", input_data);
        cv.put("output_data", output_data);
        cv.put("api", api);
        cv.put("component_name", component_name);
        cv.put("component_type", component_type);
        cv.put("status", status);
        cv.put("setting_id", setting_id);
        cv.put("action_type", action_type);

        // The nullColumnHack argument matters only for empty ContentValues, which cannot occur
        // here. SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing,
        // and that result is not passed on.
        getWritableDatabase().insert("i3sos_action", "_id", cv);
    }

    public void Delete() {
        // AUTOINCREMENT keeps counting after a delete: once rows 1 to 3 are removed, the next
        // insert gets _id 4.
        getWritableDatabase().delete("i3sos_action", null, null);
    }
    /**
     * Column 0 is _id, and the twelve data columns follow in CREATE order, up to action_type at
     * 12. The caller must move the cursor onto a row first and close it afterwards.
     */
    public String get_Id(Cursor c) {
        return(c.getString(0));
    }

    public String getid(Cursor c) {
        return(c.getString(1));
    }

    public String getcode(Cursor c) {
        return(c.getString(2));
    }

    public String getname(Cursor c) {
        return(c.getString(3));
    }

    public String getdescription(Cursor c) {       return(c.getString(4));    }

    public String getinput_data(Cursor c) {        return(c.getString(5));    }

    public String getoutput_data(Cursor c) {        return(c.getString(6));    }

    public String getapi(Cursor c) {        return(c.getString(7));    }

    public String getcomponent_name(Cursor c) {        return(c.getString(8));    }

    public String getcomponent_type(Cursor c) {        return(c.getString(9));    }

    public String getstatus(Cursor c) {        return(c.getString(10));    }

    public String getsetting_id(Cursor c) {        return(c.getString(11));    }

    public String getaction_type(Cursor c) {        return(c.getString(12));    }
}
