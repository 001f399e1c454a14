/*
 * Static hooks through which the app gives this library a Gson instance, an unlock check and a
 * tutorial launcher; the app assigns them at start-up.
 */
package com.lansatro.commons.utils;

import android.app.Activity;

import com.google.gson.Gson;

/**
 * Hooks the app plugs into this library at start-up.
 */
public class Stuff {
    public static Gson sGson = new Gson();
    /**
     * Null until the application's onCreate assigns it.
     */
    public static PurchasesInterface sPurchasesInterface;
    public static WidgetsInterface sWidgetsInterface;

    public interface PurchasesInterface {
        boolean isUnlocked(String what);
    }

    public interface WidgetsInterface {
        void showTutorials(Activity activity);
    }
}
