/*
 * Tracks one-time help hints and event counters in the default shared preferences, where the mere
 * presence of a key marks a hint as seen. ON is computed only when the class loads, so turnOff
 * persists the setting but leaves ON unchanged for the running process.
 */
package com.renlario.stickman.editor2.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lansatro.commons.utils.StaticContextHolder;

public class HelpUtils {

    public static boolean ON = true;
    private static final boolean ENFORCE = false;

    private static final String SETT_OFF = "sett_off";

    private static final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);

    static {
        ON = !sPrefs.contains(SETT_OFF);
    }

    public static boolean isFirstTime(String preffer) {
        return !sPrefs.contains(preffer);
    }

    public static void commitFirstTime(String preffer) {
        sPrefs.edit().putBoolean(preffer, true).commit();
    }

    /**
     * A missing key reads as 0, so the first call for an event returns 1; commit writes
     * synchronously before the value is returned.
     */
    public static int increaseEventNumber(String event) {
        int current = sPrefs.getInt(event, 0);
        current++;
        sPrefs.edit().putInt(event, current).commit();
        return current;
    }

    public static void turnOff() {
        sPrefs.edit().putBoolean(SETT_OFF, true).commit();
    }
}
