/*
 * Keeps process rows in table i3sos_process of process.db. Rows are written by DataProcessing's
 * replace-all refresh and read back through cursors. Every column other than _id is TEXT, so
 * lookups compare strings exactly and the accessors return values by fixed column position.
 */
package com.zentanor.i3sos.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Helper_Process extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "process.db";

    private static final int SCHEMA_VERSION = 1;

    public Helper_Process(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // sequence_no and module_id are TEXT, so "01" and "1" are different keys for
        // getBySequenceNo and getByModuleId.
        db.execSQL("CREATE TABLE i3sos_process (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, name TEXT, sequence_no TEXT, action_list TEXT, required_action TEXT,module_id TEXT,next_process TEXT)");

    }

    /**
     * Empty, so a higher SCHEMA_VERSION leaves the existing table exactly as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    public Cursor getAll() {
        return(getReadableDatabase().rawQuery("SELECT * FROM i3sos_process", null));
    }

    public Cursor getByModuleId(String id) {
        String[] args = {id};

        return(getReadableDatabase().rawQuery("SELECT * FROM i3sos_process WHERE module_id=?", args));
    }

    public Cursor getBySequenceNo(String no) {
        String[] args = {no};

        return(getReadableDatabase().rawQuery("SELECT * FROM i3sos_process WHERE sequence_no=?", args));
    }


    /**
     * _id rises with every insert and Delete does not reset it. This query therefore returns the
     * row inserted last, which after a refresh is the last element of that array.
     */
    public Cursor getData(){
        String[] params = new String[0];

        return(getReadableDatabase().rawQuery("SELECT * FROM i3sos_process ORDER BY _id DESC LIMIT 1",params));
    }

    public void insert(String id, String name, String sequence_no, String action_list, String required_action, String module_id, String next_process) {
        ContentValues cv = new ContentValues();

        cv.put("id", id);
        cv.put("name", name);
        cv.put("sequence_no", sequence_no);
        cv.put("action_list", action_list);
        cv.put("required_action", required_action);
        cv.put("module_id", module_id);
        cv.put("next_process", next_process);

        getWritableDatabase().insert("i3sos_process", "_id", cv);
    }

    public void Delete() {
        getWritableDatabase().delete("i3sos_process", null, null);
    }
    /**
     * Positions: _id 0, id 1, name 2, sequence_no 3, action_list 4, required_action 5, module_id
     * 6, next_process 7. The cursor must already be on a row.
     */
    public String get_Id(Cursor c) {
        return(c.getString(0));
    }

    public String getid(Cursor c) {
        return(c.getString(1));
    }

    public String getname(Cursor c) {
        return(c.getString(2));
    }

    public String getsequence_no(Cursor c) {
        return(c.getString(3));
    }

    public String getaction_list(Cursor c) {       return(c.getString(4));    }

    public String getrequired_action(Cursor c) {        return(c.getString(5));    }

    public String getmodule_id(Cursor c) {        return(c.getString(6));    }

    public String getnext_process(Cursor c) {        return(c.getString(7));    }
}
