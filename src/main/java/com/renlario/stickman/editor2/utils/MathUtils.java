package com.renlario.stickman.editor2.utils;

import android.graphics.PointF;

public class MathUtils {

    /**
     * Angle of the vector going from one point to another
     *
     * @param from The tail of the vector
     * @param to   The head of the vector
     */
    public static double getAngle(float[] from, float[] to) {
        // atan2 takes y first. The result is in radians, in (-π, π], measured from the positive x
        // axis.
        return Math.atan2(to[1] - from[1], to[0] - from[0]);
    }

    public static double getAngle(float fromX, float fromY, float toX, float toY) {
        return Math.atan2(toY - fromY, toX - fromX);
    }

    public static float getLength(float fromX, float fromY, float toX, float toY) {
        return (float) Math.hypot(toX - fromX, toY - fromY);
    }

    public static float getLength(PointF p1, PointF p2) {
        return getLength(p1.x, p1.y, p2.x, p2.y);
    }

    public static double getAngleBetweenVector(float[] v1, float[] v2) {
        // Dot product divided by both lengths gives the cosine. The result is unsigned, in [0, π].
        // For example, (1,0) and (0,1) give π/2. A zero-length vector divides by zero and yields
        // NaN.
        double scalar = v1[0] * v2[0] + v1[1] * v2[1];
        double lenV1 = Math.hypot(v1[0], v1[1]);
        double lenV2 = Math.hypot(v2[0], v2[1]);
        double cos1 = scalar / (lenV1 * lenV2);
        return Math.acos(cos1);
    }
}
