/*
 * Static helpers for cubic Bezier curves: evaluating a point at a curve parameter, linear
 * interpolation, a sampled nearest-point search, a two-chord arc length estimate, remapping a
 * parameter after the curve is cut, and real roots of cubic and quadratic polynomials.
 * Out-of-range parameters and non-finite coefficients are rejected with IllegalArgumentException
 * via Guava Preconditions instead of extrapolating. paramCutMiddle is built from paramCutEnd and
 * paramCutStart, and solveCubic picks the cubic, quadratic or linear case by the leading nonzero
 * coefficient.
 */
package com.renlario.stickman.editor2.tools.shapes;

import android.graphics.PointF;
import android.util.Pair;

import com.renlario.stickman.editor2.utils.MathUtils;
import com.google.common.base.Preconditions;

/**
 * Library functions concerning Bezier arguments and their mapping.
 */
public final class  BezierMath {

    /**
     * Sampling interval for distance(); about 101 samples are taken, so the returned parameter is
     * only as precise as this step.
     */
    private static final float BEZIER_SEARCH_STEP = 0.01f;

    // closest point to curve, returns (distance, curve parameter)
    static Pair<Float, Float> distance(PointF point, PointF start, PointF control1, PointF control2, PointF end) {
        // Any finite first distance replaces this start value; the result is the nearest sample,
        // not the exact closest point on the curve.
        float distance = Float.MAX_VALUE;
        float arg = 0;
        for (float i = 0; i <= 1; i += BEZIER_SEARCH_STEP) {
            PointF pos = BezierMath.bezier(start, control1, control2, end, i);
            final float len = MathUtils.getLength(point.x, point.y, pos.x, pos.y);
            if (len < distance) {
                distance = len;
                arg = i;
            }
        }
        return new Pair<>(distance, arg);
    }

    // Bezier equation
    // p1 start
    // p4 end
    public static PointF bezier(PointF p1, PointF p2, PointF p3, PointF p4, float parameter) {
        // Bernstein form (1-t)^3 p1 + 3(1-t)^2 t p2 + 3(1-t) t^2 p3 + t^3 p4; t=0 gives p1, t=1
        // gives p4, t=0.5 gives (p1 + 3p2 + 3p3 + p4)/8.
        return new PointF((float) (Math.pow(1 - parameter, 3) * p1.x + 3 * Math.pow(1 - parameter, 2) * parameter * p2.x + 3 * (1 - parameter) * Math.pow(parameter, 2) * p3.x + Math.pow(parameter, 3) * p4.x),
                (float) (Math.pow(1 - parameter, 3) * p1.y + 3 * Math.pow(1 - parameter, 2) * parameter * p2.y + 3 * (1 - parameter) * Math.pow(parameter, 2) * p3.y + Math.pow(parameter, 3) * p4.y));
    }

    // linear interpolation between two points
    public static PointF between(PointF from, PointF to, float t) {
        float s = 1 - t;
        return new PointF(from.x * s + to.x * t, s * from.y + t * to.y);
    }

    // approximates the arc length between parameters t and w by two chords
    public float estimateArcLength(PointF start, PointF control1, PointF control2, PointF end, float t, float w) {
        checkCurveParameter(t);
        checkCurveParameter(w);
        PointF start1 = bezier(start, control1, control2, end, t);
        PointF start3 = bezier(start, control1, control2, end, (t + w) / 2f);
        PointF start2 = bezier(start, control1, control2, end, w);
        // Sums the chords start-to-middle and middle-to-end; exact for a straight segment, and
        // since chords are never longer than the arc, never more than the true length.
        return MathUtils.getLength(start1, start3) + MathUtils.getLength(start3, start2);
    }


    /**
     * Rescales [0,w] to [0,1] for the piece kept after cutting the curve at w, e.g. t=0.3, w=0.6
     * gives 0.5; requires t ≤ w.
     */
    public static float paramCutEnd(float t, float w) {
        Preconditions.checkArgument(t <= w);
        float result = t / w;
        checkCurveParameter(result);
        return result;
    }

    /**
     * Rescales [w,1] to [0,1] for the piece kept after cutting off the start up to w, e.g. t=0.7,
     * w=0.4 gives 0.3/0.6 = 0.5; requires t ≥ w.
     */
    public static float paramCutStart(float t, float w) {
        Preconditions.checkArgument(t >= w);
        float result = (t - w) / (1f - w);
        checkCurveParameter(result);
        return result;
    }

    /**
     * Cuts at w1, then cuts the rest at w2's rescaled position: t=0.5, w1=0.2, w2=0.8 gives 0.375
     * and 0.75, so 0.375/0.75 = 0.5; the w1=0 and w2=1 cases need only one cut.
     */
    public static float paramCutMiddle(float t, float w1, float w2) {
        checkCurveParameter(t);
        checkCurveParameter(w1);
        checkCurveParameter(w2);
        Preconditions.checkArgument(w1 <= t && t <= w2);
        if (w1 == 0) return paramCutEnd(t, w2);
        if (w2 == 1) return paramCutStart(t, w1);
        return paramCutEnd(paramCutStart(t, w1), paramCutStart(w2, w1));
    }

    public static double smallestAngle(PointF u, PointF v) {
        // Cosine from the dot product over the product of lengths; acos returns radians in 0..π,
        // e.g. perpendicular vectors give π/2.
        final double angle = (double) (u.x * v.x + u.y * v.y) / (u.length() * v.length());
        return Math.acos(angle);
    }


    /**
     * Real roots of a x^3 + b x^2 + c x + d = 0, found by dividing by the leading nonzero
     * coefficient to get a monic polynomial.
     */
    public static double[] solveCubic(double a, double b, double c, double d) {
        checkFinite(a);
        checkFinite(b);
        checkFinite(c);
        checkFinite(d);

        if (a != 0) {
            return solveNormalCubic(b / a, c / a, d / a);
        }
        if (b != 0.0) {
            return solveNormalQuadratic(c / b, d / b);
        }
        return new double[]{-d / c};
    }

    private static double[] solveNormalCubic(double a, double b, double c) {
        checkFinite(a);
        checkFinite(b);
        checkFinite(c);
        // Substituting x = y - a/3 gives the depressed cubic, whose discriminant is q^3 + r^2.
        double q = (b / 3.0 - a * a / 9.0);
        double r = -a * b / 6.0 + a * a * a / 27.0 + c / 2.0;
        double delta = Math.pow(q, 3.0) + Math.pow(r, 2.0);
        double[] h = new double[3];
        // Zero discriminant gives a double root; e.g. x^3 - 3x + 2 has q=-1, r=1, delta 0 and
        // roots -2 and 1.
        if (Double.compare(delta, 0.0) == 0) {
            double x1 = Math.cbrt(-r);
            h = new double[]{2 * x1, -x1};
        } else if (Double.compare(delta, 0.0) > 0) {
            h = new double[]{Math.cbrt(-r + Math.sqrt(delta)) + Math.cbrt(-r - Math.sqrt(delta))};
        } else {
            // Negative discriminant gives three real roots by the trigonometric method, shifting
            // the angle by 2π/3 for i = -1, 0, 1.
            double theta = Math.acos(-r / Math.sqrt(-Math.pow(q, 3.0)));
            for (int i = -1; i <= 1; i++) {
                h[i + 1] = 2 * Math.sqrt(-q) * Math.cos((theta - Math.PI * 2 * i) / 3.0);
            }
        }
        // Undoes the a/3 shift on each root.
        for (int i = 0; i < h.length; i++)
            h[i] -= a / 3;
        return h;

    }

    private static double[] solveNormalQuadratic(double a, double b) {
        checkFinite(a);
        checkFinite(b);
        // Discriminant of x^2 + a x + b; a negative value yields an empty array.
        double d = Math.pow(a, 2.0) - 4 * b;
        if (Double.compare(d, 0) == 0) {
            return new double[]{(float) (-a / 2)};
        } else if (Double.compare(d, 0) > 0) {
            return new double[]{(-a + Math.sqrt(d)) / 2, (-a - Math.sqrt(d)) / 2};
        }
        return new double[]{};
    }


    public static void checkCurveParameter(float t) {
        // NaN also fails, because both comparisons are false for it.
        Preconditions.checkArgument(0 <= t && t <= 1, "Bezier arg value %f", t);
    }

    public static void checkFinite(float arg) {
        // Infinities and NaN compare greater than MAX_VALUE and are rejected.
        Preconditions.checkArgument(Float.compare(Math.abs(arg), Float.MAX_VALUE) <= 0);
    }

    public static void checkFinite(double arg) {
        Preconditions.checkArgument(Double.compare(Math.abs(arg), Double.MAX_VALUE) <= 0);
    }
}
