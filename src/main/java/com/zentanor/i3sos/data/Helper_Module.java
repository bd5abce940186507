/*
 * Holds module rows in table i3sos_module inside module.db. DataProcessing replaces the whole
 * table through Delete and insert. The query methods return raw cursors, which callers read with
 * the index-based accessors and must close themselves.
 */
package com.zentanor.i3sos.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Helper_Module extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "module.db";

    private static final int SCHEMA_VERSION = 1;

    public Helper_Module(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE i3sos_module (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, code TEXT, name TEXT, channel_id TEXT, date_created TEXT,date_modified TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
    }


    public Cursor getAll() {
        return(getReadableDatabase().rawQuery("SELECT * FROM i3sos_module", null));
    }

    /**
     * The parameter is compared with the channel_id column, not with code.
     */
    public Cursor getByChannelID(String code) {
        String[] args = {code};

        return(getReadableDatabase().rawQuery("SELECT * FROM i3sos_module WHERE channel_id=?", args));
    }

    public Cursor getById(String id) {
        String[] args = {id};

        return(getReadableDatabase().rawQuery("SELECT * FROM i3sos_module WHERE id=?", args));
    }

    public Cursor getByCode(String code) {
        String[] args = {code};

        return(getReadableDatabase().rawQuery("SELECT * FROM i3sos_module WHERE code=?", args));
    }

    /**
     * date_created is TEXT, so DESC orders by string comparison, not by time: "9" ranks above
     * "10". LIMIT 1 yields at most one row, and an empty table yields an empty cursor.
     */
    public Cursor getData(){
        String[] params = new String[0];

        return(getReadableDatabase().rawQuery("SELECT * FROM i3sos_module ORDER BY date_created DESC LIMIT 1",params));
    }

    /**
     * _id is left to SQLite, which sets it one above the largest _id ever used in this table.
     */
    public void insert(String id, String code, String name, String channel_id, String date_created, String date_modified) {
        ContentValues cv = new ContentValues();

        cv.put("id", id);
        cv.put("code", code);
        cv.put("name", name);
        cv.put("channel_id", channel_id);
        cv.put("date_created", date_created);
        cv.put("date_modified", date_modified);
        getWritableDatabase().insert("i3sos_module", "_id", cv);
    }

    public void Delete() {
        getWritableDatabase().delete("i3sos_module", null, null);
    }
    /**
     * Positions follow onCreate: _id 0, id 1, code 2, name 3, channel_id 4, date_created 5,
     * date_modified 6.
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

    public String getchannel_id(Cursor c) {
        return(c.getString(4));
    }

    public String getdate_created(Cursor c) {        return(c.getString(5));    }

    public String getdate_modified(Cursor c) {        return(c.getString(6));    }
}
