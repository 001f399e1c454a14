/*
 * Static float geometry helpers for angles in radians and distances between two points.
 */
package com.renlario.stickman.utils;

public class MathUtils {

    public static final float TWO_PI = (float) Math.PI * 2;

    public static double getAngle(float x1, float y1, float x2, float y2) {
        return Math.atan2(y2 - y1, x2 - x1);
    }

    public static float getLength(float x1, float y1, float x2, float y2) {
        return (float)Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * Shifts angle by whole turns into [start - π, start + π); e.g. angle 4, start 0 gives
     * floor(7.14 / 6.28) = 1, so 4 - 6.28 = -2.28.
     */
    public static float normalizeAngle(float angle, float start) {
        return angle - (float) Math.floor((angle + Math.PI - start) / TWO_PI) * TWO_PI;
    }
}
