package com.lansatro.commons.utils;

import android.content.Context;
import android.util.Log;

public class DevTools {
    private static final String TAG = "devtools";

    /**
     * Reports an unexpected failure. Callers include background service threads, so this only
     * logs and never touches the UI.
     */
    public static void sendStacktrace(Context context, Throwable t) {
        String from = context != null ? context.getClass().getSimpleName() : "unknown";
        Log.e(TAG, "Stacktrace from " + from, t);
    }
}
