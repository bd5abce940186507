/*
 * Keeps a cart of product rows in table i3sos_product_cart of its own file, i3sos_product_cart.db.
 * It uses the same columns and positions as the product table. Each insert adds a new row even
 * when the id is already present, and single rows are removed by their _id. DataProcessing neither
 * fills nor clears this database.
 */
package com.zentanor.i3sos.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Helper_Product_Cart extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "i3sos_product_cart.db";

    private static final int SCHEMA_VERSION = 1;

    public Helper_Product_Cart(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE i3sos_product_cart (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, content_id TEXT, entity_id TEXT, product_category_id TEXT, product_brand_id TEXT,fullname TEXT,sku TEXT,price TEXT,tax_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
    }


    public Cursor getAll() {
        return(getReadableDatabase().rawQuery("SELECT * FROM i3sos_product_cart", null));
    }

    /**
     * With LIMIT 1 and no ORDER BY, a product added twice returns just one of its rows, and which
     * one SQLite picks is not fixed.
     */
    public Cursor getById(String id) {
        String[] args = {id};

        return(getReadableDatabase().rawQuery("SELECT * FROM i3sos_product_cart WHERE id=? LIMIT 1", args));
    }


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
        getWritableDatabase().insert("i3sos_product_cart", "_id", cv);
    }

    /**
     * Matches _id, not the product id, so pass the value from get_Id. If product A was added twice
     * as _id 4 and 5, DeleteById("4") removes one copy and leaves the other.
     */
    public void DeleteById(String id) {
        String[] args = {id};

        Log.d("DATABASE", "DELETE PRODUCT CART = " + id);
        getWritableDatabase().delete("i3sos_product_cart", "_id=?", args);
    }


    /**
     * Empties the whole cart in one statement. The _id counter is not reset.
     */
    public void Delete() {
        getWritableDatabase().delete("i3sos_product_cart", null, null);
    }
    /**
     * Positions match the product table, from _id at 0 through tax_id at 9.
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
