/*
 * Crash reporting entry points whose bodies are empty, so both calls do nothing.
 */
package com.renlario.stickman.utils;

import android.content.Context;

public class Crash {
    public static void report(Exception e) {
    }

    public static void initCrashReporting(Context context) {
    }
}
