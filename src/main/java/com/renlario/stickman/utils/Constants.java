/*
 * Compile-time flags and time spans in seconds; DAY_IN_SEC works out to 60 × 60 × 24 = 86400.
 */
package com.renlario.stickman.utils;

public interface Constants {

    public static final boolean DEBUG = false;

    public static final boolean FREE = false;

    public static final long MIN_IN_SEC = 60l;

    public static final long HOUR_IN_SEC = MIN_IN_SEC * 60l;

    public static final long DAY_IN_SEC = HOUR_IN_SEC * 24l;

}
