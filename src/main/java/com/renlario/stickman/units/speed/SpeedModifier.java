/*
 * Describes a piecewise-linear speed curve as control points read in array order, each pairing a
 * frame index with a speed. getFineSpeedValues expands the curve to one speed per gap between
 * consecutive frames. adjustTo fits the last point to a frame count first, so the expansion covers
 * exactly length minus one gaps when the first point sits at index zero. The point objects are
 * shared by reference unless set(SpeedModifier) or copy is used.
 */
package com.renlario.stickman.units.speed;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;

import javax.annotation.Nonnull;

public class SpeedModifier {

    public static final float DEFAULT_SPEED = 1f;

    private static final String TAG = "speed_modifier";
    public SpeedPoint[] mPoints = new SpeedPoint[0];

    public static SpeedModifier empty() {
        return new SpeedModifier();
    }

    public void setPoints(@Nonnull SpeedPoint[] points) {
        mPoints = points;
    }

    public boolean isEmpty() {
        return mPoints.length == 0;
    }

    private void setEmpty() {
        mPoints = new SpeedPoint[0];
    }

    /**
     * Returns length minus one values; an empty modifier gives all 1. For example, points (0,1)
     * and (4,2) with length 5 give 1, 1.25, 1.5, 1.75. A length of 0 throws
     * NegativeArraySizeException when the array is allocated.
     */
    public float[] getFineSpeedValues(int length) {
        float[] result = new float[length - 1];
        if (isEmpty()) {
            Arrays.fill(result, 1f);
        } else {
            FineSpeedPoint[] speeds = slice();
            for (int i = 0; i < result.length; i++) {
                result[i] = speeds[i].speed;
            }
        }
        return result;
    }

    /**
     * Under two frames the curve is cleared. An empty curve becomes a flat one. Otherwise only the
     * last point's reach is changed: a last point past the end trims the curve, and one short of
     * the end is stretched.
     */
    public SpeedModifier adjustTo(int length) {
        if (length < 2) {
            setEmpty();
        } else {
            int lastPos = length - 1;
            if (isEmpty()) {
                resetFor(length);
                return this;
            }
            if (last().index > lastPos) {
                trimTo(length);
            } else if (last().index < lastPos) {
                extendTo(length);
            }
        }
        return this;
    }

    private void extendTo(int length) {
        // Moves only the last point, which stretches the final segment. It changes that SpeedPoint
        // object in place, so any holder of the same object sees the change.
        last().index = length - 1;
    }

    public SpeedPoint last() {
        Preconditions.checkState(!isEmpty());
        return mPoints[mPoints.length - 1];
    }

    private SpeedPoint first() {
        Preconditions.checkState(!isEmpty());
        return mPoints[0];
    }

    /**
     * Keeps the points before the new end, clamps the first point at or past it to the end, and
     * drops the rest. For example, indices 0, 3, 8, 12 with length 6 become 0, 3, 5.
     */
    private void trimTo(int length) {
        int lastPos = length - 1;
        ArrayList<SpeedPoint> result = new ArrayList<>(mPoints.length);

        for (SpeedPoint point : mPoints) {
            if (point.index < lastPos) {
                result.add(point);
            } else if (point.index == lastPos) {
                result.add(point);
                break;
            } else {
                point.index = lastPos;
                result.add(point);
                break;
            }
        }

        mPoints = result.toArray(new SpeedPoint[0]);
    }

    /**
     * A flat speed of 1 across the whole length.
     */
    private void resetFor(int length) {
        mPoints = new SpeedPoint[]{
                new SpeedPoint(0, 1f),
                new SpeedPoint(length - 1, 1f)
        };
    }

    /**
     * Copies each point, so later edits here do not reach the source modifier.
     */
    public void set(SpeedModifier modifier) {
        SpeedPoint[] newPoints = new SpeedPoint[modifier.mPoints.length];
        for (int i = 0; i < modifier.mPoints.length; i++) {
            newPoints[i] = new SpeedPoint(modifier.mPoints[i]);
        }
        mPoints = newPoints;
    }

    public SpeedModifier copy() {
        ArrayList<SpeedPoint> newPoints = new ArrayList<>(mPoints.length);
        for (SpeedPoint point : mPoints) {
            newPoints.add(new SpeedPoint(point));
        }
        SpeedModifier newModifier = SpeedModifier.empty();
        newModifier.setPoints(newPoints.toArray(new SpeedPoint[0]));
        return newModifier;
    }

    /**
     * Produces one value per step from point1 up to but excluding point2, interpolated linearly,
     * with indices counted from zero within the segment. For example, (2,1) to (4,2) gives 1 and
     * 1.5. Equal indices give an empty array.
     */
    public static FineSpeedPoint[] sliceSegment(SpeedPoint point1, SpeedPoint point2){
        FineSpeedPoint[] speeds = new FineSpeedPoint[point2.index - point1.index];
        float delta = (point2.speedValue - point1.speedValue) / speeds.length;
        for (int i = 0; i < speeds.length; i++) {
            float speed = point1.speedValue + i * delta;
            speeds[i] = new FineSpeedPoint(i, speed);
        }
        return speeds;
    }

    /**
     * Joins every segment in order; fewer than two points give an empty array. The capacity is
     * only a sizing hint.
     */
    public FineSpeedPoint[] slice() {
        ArrayList<FineSpeedPoint> result = new ArrayList<>(mPoints.length * 12);
        for (int i = 0; i < mPoints.length - 1; i++) {
            FineSpeedPoint[] part = sliceSegment(mPoints[i], mPoints[i + 1]);
            result.addAll(Arrays.asList(part));
        }
        return result.toArray(new FineSpeedPoint[0]);
    }

    /**
     * Stores the given array itself, with no copy.
     */
    public void set(SpeedPoint... points) {
        mPoints = points;
    }

    /**
     * Its index is local to its segment, not a frame position.
     */
    public static class FineSpeedPoint {
        public final int index;
        public float speed = 1f;

        public FineSpeedPoint(int index, float speed) {
            this.index = index;
            this.speed = speed;
        }

        public void setSpeed(float speed) {
            this.speed = speed;
        }

        public float getSpeed() {
            return speed;
        }
    }
}
