package com.lansatro.commons.utils;

import android.util.Log;

import com.lansatro.commons.utils.analytics2.Analytics2;

/**
 * Category/action/label events on top of Analytics2. Safe to call from any thread.
 */
public class Analytics {
    private static final String TAG = "analytics";

    /**
     * Sends "category_action" as the event name. The label can be a file name or other free text,
     * so it is only logged and never becomes part of the name.
     */
    public static void event(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
        Analytics2.event(category + "_" + action);
    }

    public static void screenView(String screen) {
        Log.d(TAG, "screen " + screen);
        Analytics2.event("screen_" + screen);
    }
}
