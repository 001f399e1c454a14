/*
 * Reads and writes unlocked purchases held in the purchase database, where each row's id is a
 * product id and the id "all" stands for every product. Each method opens its own database, walks
 * a cursor over all purchased items and closes both before returning. Callers therefore hold no
 * handle between calls.
 */
package com.renlario.stickman.utils;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.billing_core.PurchaseDatabase;
import com.google.inject.internal.Preconditions;

import java.util.HashSet;

public class DbUtils {

    /**
     * Returns the verification text of the first row matching itemId or "all", or null when no row
     * matches. An empty stored value fails the state check with an IllegalStateException.
     */
    public static String getVerifyString(Context context, String itemId) {
        PurchaseDatabase db = new PurchaseDatabase(context);
        Cursor cur = db.queryAllPurchasedItems();

        try {
            while (cur.moveToNext()) {
                String productId = cur.getString(cur.getColumnIndexOrThrow("_id"));
                if ("all".equals(productId) || itemId.equals(productId) ) {
                    String verification = cur.getString(cur.getColumnIndexOrThrow("verif"));
                    Preconditions.checkState(! TextUtils.isEmpty(verification));
                    return verification;
                }
            }
            return null;
        } finally {
            cur.close();
            db.close();
        }

    }

    public static boolean isUnlocked() {
        return isUnlocked(StickmanApp.sInstance, "");
    }

    /**
     * With an empty or null itemId, any purchase row at all counts as unlocked; otherwise only a
     * row equal to itemId or "all" does. An empty table gives false.
     */
    public static boolean isUnlocked(final Context ctx, String itemId) {

        // An empty item id matches any purchase
        final boolean unlocked = TextUtils.isEmpty(itemId);

        PurchaseDatabase db = new PurchaseDatabase(ctx);

        // The cursor is closed by try-with-resources and the database in finally, including on the
        // early returns.
        try (Cursor cur = db.queryAllPurchasedItems()) {
            while (cur.moveToNext()) {
                if (unlocked) {
                    return true;
                }
                String productId = cur.getString(cur.getColumnIndexOrThrow("_id"));
                if ("all".equals(productId) || itemId.equals(productId) ) {
                    return true;
                }
            }
        } finally {
            db.close();
        }

        return false;
    }

    public static HashSet<String> getPurchases(Context ctx) {
        HashSet<String> result = new HashSet<>();

        PurchaseDatabase db = new PurchaseDatabase(ctx);
        Cursor cur = db.queryAllPurchasedItems();

        try {
            while (cur.moveToNext()) {
                result.add(cur.getString(cur.getColumnIndexOrThrow("_id")));
            }
        } finally {
            cur.close();
            db.close();
        }

        return result;
    }

    public static void unlock(Context ctx, String itemId) {
        PurchaseDatabase db = new PurchaseDatabase(ctx);
        db.insertPurchase(itemId);
        db.close();
    }

    /**
     * Deletes each row by id while walking the same cursor that lists them.
     */
    public static void deleteAll(Context ctx) {
        PurchaseDatabase db = new PurchaseDatabase(ctx);
        Cursor cur = db.queryAllPurchasedItems();
        try {
            while (cur.moveToNext()) {
                db.deletePurchase(cur.getString(cur.getColumnIndexOrThrow("_id")));
            }
        } finally {
            cur.close();
            db.close();
        }

    }
}
