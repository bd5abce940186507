/*
 * Holds the product list in table i3sos_product of i3sos_product.db. It is filled by
 * DataProcessing's product refresh and read through cursors. insert and the accessors must keep
 * the column order of onCreate, since reads after SELECT * go by position.
 */
package com.zentanor.i3sos.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Helper_Product extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "i3sos_product.db";

    private static final int SCHEMA_VERSION = 1;

    public Helper_Product(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE i3sos_product (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, content_id TEXT, entity_id TEXT, product_category_id TEXT, product_brand_id TEXT,fullname TEXT,sku TEXT,price TEXT,tax_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
    }


    public Cursor getAll() {
        return(getReadableDatabase().rawQuery("SELECT * FROM i3sos_product", null));
    }

    /**
     * id is TEXT without a unique constraint, so this returns every row holding that exact string,
     * possibly several.
     */
    public Cursor getById(String id) {
        String[] args = {id};

        return(getReadableDatabase().rawQuery("SELECT * FROM i3sos_product WHERE id=?", args));
    }


    /**
     * price is kept as the string received, with no numeric check. All nine parameters are
     * Strings, so callers must keep their order.
     */
    public void insert(String id, String content_id, String entity_id, String product_category_id, String product_brand_id,
                       String fullname, String sku, String price, String tax_id) {
        ContentValues cv = new ContentValues();

        cv.put("id", id);
        cv.put("content_id", content_id);
        cv.put("entity_id", entity_id);
        cv.put("product_category_id", product_category_id);
        cv.put("product_brand_id", product_brand_id);
        cv.put("fullname", fullname);
        cv.put("sku", sku);
        cv.put("price", price);
        cv.put("tax_id", tax_id);
        getWritableDatabase().insert("i3sos_product", "_id", cv);
    }


    /**
     * Removes every row but leaves the AUTOINCREMENT counter, so _id keeps rising across
     * refreshes.
     */
    public void Delete() {
        getWritableDatabase().delete("i3sos_product", null, null);
    }
    /**
     * Positions: _id 0, id 1, content_id 2, entity_id 3, product_category_id 4, product_brand_id
     * 5, fullname 6, sku 7, price 8, tax_id 9.
     */
    public String get_Id(Cursor c) {
        return(c.getString(0));
    }

    public String getid(Cursor c) {
        return(c.getString(1));
    }

    public String getcontent_id(Cursor c) {
        return(c.getString(2));
    }

    public String getentity_id(Cursor c) {
        return(c.getString(3));
    }

    public String getproduct_category_id(Cursor c) {
        return(c.getString(4));
    }

    public String getproduct_brand_id(Cursor c) {        return(c.getString(5));    }

    public String getfullname(Cursor c) {        return(c.getString(6));    }

    public String getsku(Cursor c) {        return(c.getString(7));    }

    public String getprice(Cursor c) {        return(c.getString(8));    }

    public String gettax_id(Cursor c) {        return(c.getString(9));    }
}
