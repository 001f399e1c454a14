/*
 * Static wrappers over the app's default SharedPreferences, opened from StaticContextHolder.mCtx
 * on every call. Writes use apply(), which updates the in-memory values at once and saves to disk
 * in the background. The first-install getters store the current version code and time on their
 * first use, so those values describe the first call that read them.
 */
package com.lansatro.commons.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The default shared preferences of the application.
 */
public class PrefUtils {
    private static final String FIRST_VERSION = "commons.first_installed_version";
    private static final String FIRST_TIMESTAMP = "commons.first_installed_timestamp";
    private static final String CANCELLED_SUFFIX = ".cancelled";

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    /**
     * @return "" when absent
     */
    public static String getString(String key) {
        return getPrefs().getString(key, "");
    }

    /**
     * A mutable copy, empty when absent. Changes reach the preferences only through
     * writeStringSet.
     */
    public static Set<String> getStringSet(String key) {
        // Sets returned by SharedPreferences must not be modified, so callers get a fresh HashSet.
        return new HashSet<>(getPrefs().getStringSet(key, new HashSet<String>()));
    }

    public static void writeBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static void writeInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public static void writeString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public static void writeStringSet(String key, Set<String> value) {
        // Stores a copy, so later changes to the caller's set do not alter what was stored.
        getPrefs().edit().putStringSet(key, new HashSet<>(value)).apply();
    }

    public static int getFirstInstalledVersion() {
        // Recording first makes the very first call return the current version instead of 0,
        // because apply() has already updated memory.
        recordFirstInstall();
        return getPrefs().getInt(FIRST_VERSION, 0);
    }

    public static long getFirstInstalledTimestamp() {
        recordFirstInstall();
        return getPrefs().getLong(FIRST_TIMESTAMP, 0);
    }

    /**
     * True while the running version is the one first installed.
     */
    public static boolean isInstalledForFirstTime() {
        // First installed at version 12 and still running 12 gives true; after an update to 13 it
        // gives false.
        return EnvUtils.getVersionCode() == getFirstInstalledVersion();
    }

    /**
     * The first call stores the current version and time; later calls keep them.
     */
    private static void recordFirstInstall() {
        SharedPreferences prefs = getPrefs();
        // Only FIRST_VERSION is checked, since both keys are written in the same edit.
        if (!prefs.contains(FIRST_VERSION)) {
            prefs.edit()
                    .putInt(FIRST_VERSION, EnvUtils.getVersionCode())
                    .putLong(FIRST_TIMESTAMP, System.currentTimeMillis())
                    .apply();
        }
    }

    public static boolean isCancelled(String key) {
        // For the key "rate", the flag is stored as "rate.cancelled".
        return getPrefs().getBoolean(key + CANCELLED_SUFFIX, false);
    }

    public static void increment(String key) {
        // An absent counter reads as 0, so the first increment stores 1.
        getPrefs().edit().putInt(key, getPrefs().getInt(key, 0) + 1).apply();
    }
}
