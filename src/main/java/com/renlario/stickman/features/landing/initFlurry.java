/*
 * Starts Flurry analytics with verbose logging, uncaught-exception capture and a 10-second session
 * continuation window, using the given key and activity.
 */
package com.renlario.stickman.features.landing;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class initFlurry {

    public static void initFlurry(Activity contextReal, String FLURRY_KEY) {
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10000L)
                .withLogLevel(Log.VERBOSE)
                .build(contextReal, FLURRY_KEY);
    }
}
