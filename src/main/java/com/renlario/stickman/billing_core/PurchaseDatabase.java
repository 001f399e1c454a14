/*
 * Keeps purchased product ids in a single SQLite table, behind one writable handle that the
 * constructor opens and that every query, insert and delete uses until close(). Each insert stores
 * a fresh random UUID beside the id, and because the id is the primary key a repeated insert
 * rewrites that row instead of adding a second one.
 */
package com.renlario.stickman.billing_core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

/**
 * The local store of the purchased items: one row per product id ("_id") with the
 * verification string ("verif") recorded when it was unlocked.
 */
public class PurchaseDatabase {

    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;

    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
    private static final String PURCHASED_PRODUCT_ID_COL = "_id";
    private static final String PURCHASED_VERIFICATION_COL = "verif";

    private final DatabaseHelper mDatabaseHelper;
    private final SQLiteDatabase mDb;

    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        // getWritableDatabase creates the file and runs onCreate on first use; close() closes this
        // same handle, so no other method should be called after it.
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        mDatabaseHelper.close();
    }

    public Cursor queryAllPurchasedItems() {
        return mDb.query(PURCHASED_ITEMS_TABLE_NAME,
                new String[]{PURCHASED_PRODUCT_ID_COL, PURCHASED_VERIFICATION_COL},
                null, null, null, null, null);
    }

    public void insertPurchase(String productId) {
        ContentValues values = new ContentValues();
        values.put(PURCHASED_PRODUCT_ID_COL, productId);
        values.put(PURCHASED_VERIFICATION_COL, UUID.randomUUID().toString());
        // replace() is INSERT OR REPLACE: inserting a product already present deletes its row and
        // writes it again with a new UUID.
        mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
    }

    public void deletePurchase(String productId) {
        // An id with no row matches nothing and leaves the table as it was.
        mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?", new String[]{productId});
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created; later opens keep the existing
            // table.
            db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
                    + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
                    + PURCHASED_VERIFICATION_COL + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
