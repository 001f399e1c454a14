/*
 * Splits a closed target curve along an open slice curve at the points where they cross. Crosses
 * are sorted along the slice and taken in pairs. For each pair, the piece holding the first cross
 * is pulled out of the result and replaced by two closed curves, each following the target from
 * one cross to the other and returning along the slice. A TargetCrossIndex shared across pairs
 * reattaches the remaining crosses to points of the new pieces, so later pairs find the right
 * piece.
 */
package com.renlario.stickman.editor2.tools.shapes;

import android.graphics.PointF;

import com.renlario.stickman.editor2.tools.points.BezierControl;
import com.renlario.stickman.editor2.tools.points.BezierPoint;
import com.renlario.stickman.editor2.tools.points.DraggablePoint;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class Slices {

    private static final boolean DEEP_ASSERTS = false;

    private Slices() {
    }

    public static List<BezierCurve> slice(BezierCurve slice, BezierCurve target, List<Cross> crosses) {

        Preconditions.checkArgument(!slice.isClosed());
        Preconditions.checkArgument(target.isClosed());
        Preconditions.checkArgument(crosses.size() % 2 == 0);

        // Sorting along the slice makes each consecutive pair mark the two ends of one stretch of
        // the slice.
        Intersections.sortBy(crosses, slice);

        TargetCrossIndex index = new TargetCrossIndex(crosses);

        // The result starts with the whole target; each pair removes one piece and adds two, so 4
        // crosses turn 1 curve into 3.
        List<BezierCurve> result = Lists.newArrayList(target);
        for (int i = 0; i < crosses.size(); i += 2) {
            Cross a = crosses.get(i);
            Cross b = crosses.get(i + 1);

            BezierCurve chosen = pullTarget(result, a, b);

            Collection<BezierCurve> split = splitBySlice(slice, chosen, a, b, index);

            result.addAll(split);
        }

        return result;
    }

    private static Collection<BezierCurve> splitBySlice(BezierCurve slice, BezierCurve target, Cross a, Cross b, TargetCrossIndex index) {
        return Lists.newArrayList(
                cutBySlice(slice, target, a, b, index),
                cutBySlice(slice, target, b, a, index));
    }

    private static BezierCurve cutBySlice(BezierCurve slice, BezierCurve target, Cross a, Cross b, TargetCrossIndex index) {
        Preconditions.checkArgument(target.isClosed());
        Preconditions.checkArgument(target.pointsCount() > 1);

        BezierCurve curve = new BezierCurve();
        curve.setFillColor(target.getFillPureColor(), false);
        curve.setStrokeColor(target.getStrokePureColor(), false);

        // The piece follows the target from a to b, then follows the slice from b back to a, which
        // closes it.
        copyFromTarget(target, a, b, index, curve);

        copyFromSlice(slice, b, a, curve);
        Preconditions.checkArgument(curve.isClosed());

        return curve;
    }

    private static void copyFromTarget(BezierCurve target, Cross a, Cross b, TargetCrossIndex index, BezierCurve curve) {
        Preconditions.checkArgument(target.segmentsCount() >= 1);
        Preconditions.checkArgument(target.isClosed());
        Preconditions.checkArgument(curve.isEmpty());

        int i = target.mPoints.indexOf(a.targetSegment.start);
        int j = target.mPoints.indexOf(b.targetSegment.start);
        Preconditions.checkArgument(j >= 0);
        Preconditions.checkArgument(i >= 0);

        CubicSegment iSegment = target.segment(i);
        CubicSegment jSegment = target.segment(j);

        int total; // total amount of points, should be copied
        // This counts the points from segment i's start to segment j's end, wrapping round the
        // closed target. With 5 points, i=1 and j=3 gives 4 (points 1 to 4), while i=3 and j=1
        // gives 5+1-3+2=5 (points 3, 4, 0, 1, 2).
        if (i < j || (i == j && a.targetParam < b.targetParam))
            total = j - i + 2;
        else if (i > j || (i == j && a.targetParam >= b.targetParam))
            total = target.pointsCount() + j - i + 2;
        else
            throw new AssertionError();

        Iterator<BezierPoint> it = target.closedPointsForward(i);

        // Copy points of target
        BezierPoint k = it.next();
        curve.addPoints(new BezierPoint(k));
        for (i = 1; i < total - 1; ++i) {
            curve.addPoints(it.next().copy());
        }
        curve.addPoints(new BezierPoint(it.next()));

        // Slice from the start of curve
        Preconditions.checkArgument(curve.segmentsCount() >= 1);
        // The first segment is trimmed so it starts at cross a; the first point moves there, and
        // the controls at both ends of that segment are replaced so it keeps its shape.
        CubicSegment slice = sliceStart(curve.segment(0), a.targetParam);
        curve.getFirstPoint().set(slice.start);
        curve.getFirstPoint().mControl2.set(slice.start.mControl2);
        curve.mPoints.get(1).mControl1.set(slice.end.mControl1);

        // Slice at the end of curve
        float e = curve.segmentsCount() > 1
                ? b.targetParam
                : BezierMath.paramCutStart(b.targetParam, a.targetParam);
        slice = sliceEnd(curve.segment(curve.segmentsCount() - 1), e);
        curve.getLastPoint().set(slice.end);
        curve.getLastPoint().mControl1.set(slice.end.mControl1);
        curve.mPoints.get(curve.mPoints.size() - 2).mControl2.set(slice.start.mControl2);

        // Update crosses
        HashSet<Cross> x = Sets.newHashSet(a, b);
        index.updateStarts(
                iSegment,
                curve.getFirstPoint(),
                a.targetParam,
                x);
        index.updateEnds(
                jSegment,
                curve.getLastPoint(),
                e,
                x);
    }

    private static void copyFromSlice(BezierCurve slice, Cross a, Cross b, BezierCurve curve) {
        Preconditions.checkArgument(slice.segmentsCount() > 0);
        Preconditions.checkArgument(!slice.isClosed());
        Preconditions.checkArgument(curve.segmentsCount() > 0);

        // This is the index of the curve's last point, which sits at cross a; slice points are
        // appended after it.
        int curveEnd = curve.mPoints.size() - 1;

        int i = slice.mPoints.indexOf(a.sliceSegment.start);
        int j = slice.mPoints.indexOf(b.sliceSegment.start);
        Preconditions.checkArgument(j >= 0);
        Preconditions.checkArgument(i >= 0);

        //  Copy points of slice
        int total = Math.abs(j - i);
        boolean reversed = i > j || (i == j && a.sliceParam > b.sliceParam);

        Iterator<BezierPoint> it = i < j
                ? slice.pointsForward(i + 1)
                : i > j
                ? slice.pointsBackward(i)
                : Collections.<BezierPoint>emptyIterator();
        // >> Copy points
        for (int k = 0; k < total; ++k) {
            BezierPoint point = it.next().copy();
            if (reversed)
                swapControls(point);
            curve.addPoints(point);
        }
        curve.setClosed(true);


        // Cut the crossed slice segments to the proper size
        CubicSegment slice1;
        CubicSegment slice2;
        // slice1 is the part of a's slice segment between cross a and the nearest copied point;
        // slice2 is the part of b's segment that reaches cross b.
        if (i < j) {
            slice1 = sliceStart(a.sliceSegment, a.sliceParam);
            slice2 = sliceEnd(b.sliceSegment, b.sliceParam);
        } else if (i > j) {
            slice1 = sliceEnd(a.sliceSegment, a.sliceParam);
            slice2 = sliceStart(b.sliceSegment, b.sliceParam);
        } else {
            // Both crosses lie on the same slice segment
            if (a.sliceParam <= b.sliceParam) {
                // The segment is cut at the earlier cross, then the later parameter is rescaled to
                // the remaining part: 0.2 and 0.6 give (0.6-0.2)/(1-0.2)=0.5.
                slice1 = sliceEnd(sliceStart(a.sliceSegment, a.sliceParam),
                        (b.sliceParam - a.sliceParam) / (1 - a.sliceParam));
            } else {
                slice1 = sliceEnd(sliceStart(b.sliceSegment, b.sliceParam),
                        (a.sliceParam - b.sliceParam) / (1 - b.sliceParam));
            }
            slice2 = slice1;
        }

        //
        // >> We need an already connected curved to assign control points properly
        //
        if (reversed) {
            // Curve points curveEnd and curveEnd+1 bound slice1, and the closing last-to-first
            // segment is slice2. When reversed, the cut segments run against the curve, so their
            // start and end controls swap roles.
            assignCoordinates(curve.getPoint(curveEnd).mControl2, slice1.end.mControl1);
            assignCoordinates(curve.getPoint(curveEnd + 1).mControl1, slice1.start.mControl2);

            assignCoordinates(curve.getLastPoint().mControl2, slice2.end.mControl1);
            assignCoordinates(curve.getFirstPoint().mControl1, slice2.start.mControl2);

        } else {
            assignCoordinates(curve.getPoint(curveEnd).mControl2, slice1.start.mControl2);
            assignCoordinates(curve.getPoint(curveEnd + 1).mControl1, slice1.end.mControl1);

            assignCoordinates(curve.getLastPoint().mControl2, slice2.start.mControl2);
            assignCoordinates(curve.getFirstPoint().mControl1, slice2.end.mControl1);
        }

    }

    /**
     * Returns the part of the segment from param to its end: a new start at pointAt(param) and a
     * copy of the end, with controls built from nested BezierMath.between calls as in de Casteljau
     * subdivision.
     */
    private static CubicSegment sliceStart(CubicSegment segment, float param) {
        BezierMath.checkCurveParameter(param);

        BezierPoint a = new BezierPoint(segment.pointAt(param));
        BezierPoint b = new BezierPoint(segment.end);

        PointF c = BezierMath.between(segment.end.mControl1, segment.end, param);
        b.mControl1 = new BezierControl(b, c.x, c.y);

        c = BezierMath.between(
                BezierMath.between(segment.start.mControl2, segment.end.mControl1, param),
                c,
                param);
        a.mControl2 = new BezierControl(a, c.x, c.y);

        return new CubicSegment(a, b);
    }

    private static CubicSegment sliceEnd(CubicSegment segment, float param) {
        BezierMath.checkCurveParameter(param);

        BezierPoint a = new BezierPoint(segment.start);
        BezierPoint b = new BezierPoint(segment.pointAt(param));

        PointF c = BezierMath.between(a, segment.start.mControl2, param);
        a.mControl2 = new BezierControl(a, c.x, c.y);

        c = BezierMath.between(
                c,
                BezierMath.between(segment.start.mControl2, segment.end.mControl1, param),
                param);
        b.mControl1 = new BezierControl(b, c.x, c.y);

        return new CubicSegment(a, b);
    }

    /**
     * Removes and returns the piece whose points contain the start of need's target segment. If no
     * piece has it, NoSuchElementException is thrown, which is why crosses must be kept pointing
     * at the current pieces.
     */
    private static BezierCurve pullTarget(List<BezierCurve> result, Cross need, Cross otherCross) {
        for (Iterator<BezierCurve> it = result.iterator(); it.hasNext(); ) {
            BezierCurve next = it.next();
            if (next.mPoints.contains(need.targetSegment.start)) {
                it.remove();
                return next;
            }
        }
        throw new NoSuchElementException();
    }


    // HELPERS
    private static void assignCoordinates(DraggablePoint a, DraggablePoint b) {
        a.x = b.x;
        a.y = b.y;
    }

    private static void swapControls(BezierPoint p) {
        float x = p.mControl1.x;
        float y = p.mControl1.y;

        p.mControl1.x = p.mControl2.x;
        p.mControl1.y = p.mControl2.y;

        p.mControl2.x = x;
        p.mControl2.y = y;
    }
}
