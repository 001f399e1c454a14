/*
 * Finds where cubic Bezier segments and curves cross, and tests whether a point lies inside a
 * closed curve. Two segments are compared by repeated halving: each pair of sub-segments whose
 * pessimistic bounding boxes overlap is split into four pairs until both boxes fit the tolerance,
 * and then a Cross is recorded at the centre of their overlap. clean then merges these raw hits by
 * grouping consecutive nearby crosses and replacing each group with one cross at the averaged
 * parameters. The curve-level methods loop over pairs of segments, and inside() counts where a
 * horizontal ray from the point crosses each segment, then takes the parity.
 */
package com.renlario.stickman.editor2.tools.shapes;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

import com.renlario.stickman.editor2.utils.MathUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

public final class Intersections {
    /**
     * Orders crosses along the curve: first by the position of the slice segment's start point in
     * curve.mPoints, then by sliceParam within the same segment. A cross whose segment start is
     * not in the list gives IllegalArgumentException. signum is used because casting the raw
     * difference would truncate it, so 0.3 and 0.7 would tie at (int) -0.4 = 0 instead of giving
     * -1.
     */
    private static Comparator<Cross> crossOrderComparator(final BezierCurve curve) {
        return (cross, other) -> {
            int crossIndex = curve.mPoints.indexOf(cross.sliceSegment.start);
            int otherIndex = curve.mPoints.indexOf(other.sliceSegment.start);
            Preconditions.checkArgument(crossIndex >= 0);
            Preconditions.checkArgument(otherIndex >= 0);
            int indexDiff = crossIndex - otherIndex;
            return indexDiff == 0 ? (int) Math.signum(cross.sliceParam - other.sliceParam) : indexDiff;
        };
    }

    /**
     * Sorts the list in place. Every cross must lie on a segment of this curve.
     */
    public static void sortBy(List<Cross> list, BezierCurve curve) {
        Collections.sort(list, crossOrderComparator(curve));
    }

    /**
     * Builds the three legs of the control polygon (start to startControl, startControl to
     * endControl, endControl to end). Returns true when the angle between the first two legs plus
     * the angle between the last two is below pi, and callers treat true as no self-intersection.
     */
    public static boolean quickRejectSelfIntersection(CubicSubSegment cubicSubSegment) {
        PointF startLeg = new PointF(cubicSubSegment.startControl.x - cubicSubSegment.start.x, cubicSubSegment.startControl.y - cubicSubSegment.start.y);
        PointF middleLeg = new PointF(cubicSubSegment.endControl.x - cubicSubSegment.startControl.x, cubicSubSegment.endControl.y - cubicSubSegment.startControl.y);
        PointF endLeg = new PointF(cubicSubSegment.end.x - cubicSubSegment.endControl.x, cubicSubSegment.end.y - cubicSubSegment.endControl.y);
        return BezierMath.smallestAngle(startLeg, middleLeg) + BezierMath.smallestAngle(middleLeg, endLeg) < Math.PI;
    }

    public static boolean quickRejectSelfIntersection(CubicSegment cubicSegment) {
        // Wraps the whole segment as the sub-range 0..1.
        return quickRejectSelfIntersection(new CubicSubSegment(cubicSegment, 0.0f, 1.0f));
    }

    public static boolean selfIntersect(CubicSegment cubicSegment, float tolerance) {
        if (quickRejectSelfIntersection(cubicSegment)) {
            return false;
        }
        return false;
    }

    /**
     * Returns true if any single segment reports a self-intersection, or if any unordered pair of
     * segments has at least one cross at this tolerance.
     */
    public static boolean selfIntersect(BezierCurve curve, float tolerance) {
        List<CubicSegment> segments = Lists.newArrayList(curve.segmentIterator());
        for (CubicSegment segment : segments) {
            if (selfIntersect(segment, tolerance)) {
                return true;
            }
        }
        // Each unordered pair is tested once, so a segment is never tested against itself here;
        // that case is left to the per-segment loop above.
        for (Pair pair : pairCombinations(segments)) {
            if (!intersections((CubicSegment) pair.first, (CubicSegment) pair.second, tolerance).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests every segment of curve against every segment of curve2 and concatenates the results.
     * Nearby hits are merged only within one segment pair, not across pairs.
     */
    public static List<Cross> intersections(BezierCurve curve, BezierCurve curve2, float tolerance) {
        List<Cross> arrayList = new ArrayList();
        for (CubicSegment segment : curve.segments()) {
            for (CubicSegment otherSegment : curve2.segments()) {
                arrayList.addAll(intersections(segment, otherSegment, tolerance));
            }
        }
        return arrayList;
    }

    /**
     * Subdivision runs breadth-first from a FIFO queue. Sub-pairs whose boxes do not overlap are
     * dropped, and every split must shrink each box (assertShrink), so pairs keep shrinking until
     * they are small enough or drop out.
     */
    public static List<Cross> intersections(CubicSegment sliceSegment, CubicSegment targetSegment, float tolerance) {
        List<Cross> crosses = new ArrayList(1);
        Queue pending = new ArrayDeque();
        pending.add(new Pair(new CubicSubSegment(sliceSegment), new CubicSubSegment(targetSegment)));
        while (!pending.isEmpty()) {
            Pair pair = (Pair) pending.poll();
            CubicSubSegment slicePart = (CubicSubSegment) pair.first;
            CubicSubSegment targetPart = (CubicSubSegment) pair.second;
            if (RectF.intersects(slicePart.pessimisticBB(), targetPart.pessimisticBB())) {
                // Both boxes must fit within tolerance on width and height before a hit is recorded.
                // The reported parameter is the middle of each sub-range.
                if (smallEnough(slicePart.pessimisticBB(), tolerance) && smallEnough(targetPart.pessimisticBB(), tolerance)) {
                    RectF overlap = slicePart.pessimisticBB();
                    // The two boxes are already known to intersect, so this clips overlap in place
                    // to their common, non-empty area.
                    overlap.intersect(targetPart.pessimisticBB());
                    crosses.add(new Cross(new PointF(overlap.centerX(), overlap.centerY()), slicePart.segment, slicePart.middleParam(), targetPart.segment, targetPart.middleParam()));
                } else {
                    // Both parts are halved, and all four half-against-half pairs are queued, so
                    // no overlapping combination is skipped.
                    CubicSubSegment upperHalf = slicePart.upperHalf();
                    assertShrink(slicePart, upperHalf);
                    CubicSubSegment lowerHalf = slicePart.lowerHalf();
                    assertShrink(slicePart, lowerHalf);
                    CubicSubSegment upperHalf2 = targetPart.upperHalf();
                    assertShrink(targetPart, upperHalf2);
                    CubicSubSegment lowerHalf2 = targetPart.lowerHalf();
                    assertShrink(targetPart, lowerHalf2);
                    pending.add(new Pair(upperHalf, upperHalf2));
                    pending.add(new Pair(upperHalf, lowerHalf2));
                    pending.add(new Pair(lowerHalf, upperHalf2));
                    pending.add(new Pair(lowerHalf, lowerHalf2));
                }
            }
        }
        return clean(crosses, tolerance);
    }

    /**
     * Both sides must be at most tolerance; with tolerance = 1, a 0.8 x 1.2 box is not small
     * enough.
     */
    private static boolean smallEnough(RectF rectF, float tolerance) {
        return Math.max(rectF.width(), rectF.height()) <= tolerance;
    }

    /**
     * Groups the raw hits, then collapses each group into one averaged cross.
     */
    private static List<Cross> clean(List<Cross> list, float tolerance) {
        return joinWithAverage(group(list, tolerance));
    }

    /**
     * Groups runs of consecutive crosses in list order, each within tolerance of the previous one,
     * not of the group's first. Two close hits separated by a distant one land in different groups. An
     * empty list gives no groups.
     */
    private static List<List<Cross>> group(List<Cross> list, float tolerance) {
        List<List<Cross>> groups = new ArrayList();
        Iterator it = list.iterator();
        List currentGroup = new ArrayList();
        while (it.hasNext()) {
            Cross cross = (Cross) it.next();
            if (currentGroup.isEmpty()) {
                currentGroup.add(cross);
            } else if (MathUtils.getLength(((Cross) currentGroup.get(currentGroup.size() - 1)).point, cross.point) <= tolerance) {
                currentGroup.add(cross);
            } else {
                groups.add(currentGroup);
                currentGroup = new ArrayList();
                currentGroup.add(cross);
            }
        }
        // The loop only adds a group when the next cross breaks the run, so the last run is added
        // here.
        if (!currentGroup.isEmpty()) {
            groups.add(currentGroup);
        }
        return groups;
    }

    /**
     * Each group must share one slice segment and one target segment, or checkArgument throws
     * IllegalArgumentException. Parameters are averaged arithmetically, so slice params 0.40, 0.42
     * and 0.44 give 0.42. The point is rebuilt by evaluating both segments at their averaged
     * params and taking the midpoint of the two results. Empty groups are skipped.
     */
    private static List<Cross> joinWithAverage(List<List<Cross>> list) {
        List<Cross> joined = new ArrayList();
        for (List<Cross> group : list) {
            if (!group.isEmpty()) {
                CubicSegment sliceSegment = null;
                CubicSegment targetSegment = null;
                float sliceParamSum = 0.0f;
                float targetParamSum = 0.0f;
                for (Cross cross : group) {
                    boolean sameTarget = true;
                    Preconditions.checkArgument(sliceSegment == null || cross.sliceSegment == sliceSegment);
                    if (!(targetSegment == null || cross.targetSegment == targetSegment)) {
                        sameTarget = false;
                    }
                    Preconditions.checkArgument(sameTarget);
                    sliceParamSum += cross.sliceParam;
                    targetParamSum += cross.targetParam;
                    sliceSegment = cross.sliceSegment;
                    targetSegment = cross.targetSegment;
                }
                float sliceParam = sliceParamSum / ((float) group.size());
                float targetParam = targetParamSum / ((float) group.size());
                // A segment's inner control points are start.mControl2 and end.mControl1.
                PointF slicePoint = BezierMath.bezier(sliceSegment.start, sliceSegment.start.mControl2, sliceSegment.end.mControl1, sliceSegment.end, sliceParam);
                PointF targetPoint = BezierMath.bezier(targetSegment.start, targetSegment.start.mControl2, targetSegment.end.mControl1, targetSegment.end, targetParam);
                joined.add(new Cross(BezierMath.between(slicePoint, targetPoint, 0.5f), sliceSegment, sliceParam, targetSegment, targetParam));
            }
        }
        return joined;
    }

    /**
     * The curve must be closed, or IllegalArgumentException is thrown. The ray starts at the point
     * and runs toward +x along y = point.y, so an odd crossing count means inside: 1 crossing is
     * inside, 2 is outside.
     */
    public static boolean inside(BezierCurve curve, PointF point) {
        Preconditions.checkArgument(curve.isClosed());
        return countLineIntersections(curve, point.y, point.x) % 2 == 1;
    }

    /**
     * Sums the per-segment counts over every segment of the curve.
     */
    public static int countLineIntersections(BezierCurve curve, float lineY, float minX) {
        int i = 0;
        for (CubicSegment segment : curve.segments()) {
            i += countLineIntersections(segment, lineY, minX);
        }
        return i;
    }

    /**
     * Counts where the segment crosses the line y = lineY at x >= minX, the ray used by inside().
     */
    protected static int countLineIntersections(CubicSegment cubicSegment, float lineY, float minX) {
        Matrix matrix = new Matrix();
        // Shifting by -lineY moves the line to y = 0. x is unchanged, so the later comparison with
        // minX stays in original coordinates.
        matrix.postTranslate(0.0f, -lineY);
        float[] coords = new float[]{cubicSegment.start.x, cubicSegment.start.y, cubicSegment.start.mControl2.x, cubicSegment.start.mControl2.y, cubicSegment.end.mControl1.x, cubicSegment.end.mControl1.y, cubicSegment.end.x, cubicSegment.end.y};
        matrix.mapPoints(coords);
        int i = 0;
        // These are the y-coefficients of the cubic rewritten in s = 1 - t, highest power first.
        // Each root is therefore converted back with t = 1 - root.
        for (double root : BezierMath.solveCubic(((coords[1] - (3.0d * coords[3])) + (3.0d * coords[5])) - coords[7], (((3.0d * coords[3]) - (6.0d * coords[5])) + (3.0d * coords[7])), ((3.0d * coords[5]) - (3.0d * coords[7])), coords[7])) {
            // t is kept in [0, 1), so a crossing exactly at a point shared by two consecutive
            // segments counts only once, as t = 0 of the later segment rather than t = 1 of the
            // earlier one.
            float t = (float) (1.0d - root);
            // The x at t is read from the shifted coordinates, and the shift leaves x unchanged.
            if (t >= 0.0f && t < 1.0f && BezierMath.bezier(new PointF(coords[0], coords[1]), new PointF(coords[2], coords[3]), new PointF(coords[4], coords[5]), new PointF(coords[6], coords[7]), t).x >= minX) {
                i++;
            }
        }
        return i;
    }

    /**
     * Passes when the smaller box is narrower or shorter than the bigger one. It throws
     * AssertionError only when neither dimension shrank, which would otherwise let the subdivision
     * loop run forever.
     */
    private static void assertShrink(CubicSubSegment biggerSubSegment, CubicSubSegment smallerSubSegment) {
        RectF pessimisticBB = biggerSubSegment.pessimisticBB();
        RectF pessimisticBB2 = smallerSubSegment.pessimisticBB();
        if (pessimisticBB2.width() < pessimisticBB.width() || pessimisticBB2.height() < pessimisticBB.height()) {
            return;
        }
        throw new AssertionError("BBox didn't shrink bigger=" + pessimisticBB + ", smaller=" + pessimisticBB2);
    }

    /**
     * Lists each unordered pair (i, j) with i < j, giving n(n-1)/2 pairs. For example, 4 segments
     * give 6 pairs, and a list of 0 or 1 items gives none.
     */
    private static <T> Iterable<Pair<T, T>> pairCombinations(List<T> list) {
        List arrayList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            for (int j = i + 1; j < list.size(); j++) {
                arrayList.add(new Pair(list.get(i), list.get(j)));
            }
        }
        return arrayList;
    }

    private Intersections() {
    }
}
