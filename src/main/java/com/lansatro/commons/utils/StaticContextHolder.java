package com.lansatro.commons.utils;

import android.content.Context;

/**
 * Holds the application context. The application assigns it first thing in onCreate, before
 * anything else of this package is used.
 */
public class StaticContextHolder {
    public static Context mCtx;
}
