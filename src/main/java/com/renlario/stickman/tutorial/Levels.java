/*
 * Counts visits per tag in the "visits" shared preferences. recordVisit reads the stored count (0
 * if absent), saves it plus one asynchronously through apply, and returns the new count, so the
 * first call for a tag returns 1.
 */
package com.renlario.stickman.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.renlario.stickman.StickmanApp;

public class Levels {

    public static int recordVisit(@NonNull String tag) {
        SharedPreferences prefs = StickmanApp.sInstance.getSharedPreferences("visits", Context.MODE_PRIVATE);
        int count = prefs.getInt(tag, 0);
        count++;
        prefs.edit().putInt(tag, count).apply();
        return count;
    }

}
