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
     * curve.mPoints, then by sliceParam within the same segment. The start point must be one of
     * the curve's points, or the checks below fail.
     */
    private static Comparator<Cross> aSegmentComparator(final BezierCurve curve) {
        return (cross, cross1) -> {
            int indexOf = curve.mPoints.indexOf(cross.sliceSegment.start);
            int indexOf2 = curve.mPoints.indexOf(cross1.sliceSegment.start);
            Preconditions.checkArgument(indexOf >= 0);
            Preconditions.checkArgument(indexOf2 >= 0);
            int i = indexOf - indexOf2;
            // signum keeps small differences from truncating to 0 when cast to int; for 0.3 - 0.7
            // = -0.4 the cast alone would give 0, signum gives -1.
            return i == 0 ? (int) Math.signum(cross.sliceParam - cross1.sliceParam) : i;
        };
    }

    /**
     * Sorts the list in place; every cross must come from a segment of this curve.
     */
    public static void sortBy(List<Cross> list, BezierCurve curve) {
        Collections.sort(list, aSegmentComparator(curve));
    }

    /**
     * Sums the two turns between consecutive control polygon legs (start->c1, c1->c2, c2->end) and
     * returns true when they add up to less than half a turn. Straight control legs give 0 + 0 and
     * return true.
     */
    public static boolean quickRejectSelfIntersection(CubicSubSegment cubicSubSegment) {
        PointF fArr = new PointF(cubicSubSegment.startControl.x - cubicSubSegment.start.x, cubicSubSegment.startControl.y - cubicSubSegment.start.y);
        PointF fArr2 = new PointF(cubicSubSegment.endControl.x - cubicSubSegment.startControl.x, cubicSubSegment.endControl.y - cubicSubSegment.startControl.y);
        PointF fArr3 = new PointF(cubicSubSegment.end.x - cubicSubSegment.endControl.x, cubicSubSegment.end.y - cubicSubSegment.endControl.y);
        return BezierMath.smallestAngle(fArr, fArr2) + BezierMath.smallestAngle(fArr2, fArr3) < 3.141592653589793d;
    }

    public static boolean quickRejectSelfIntersection(CubicSegment cubicSegment) {
        return quickRejectSelfIntersection(new CubicSubSegment(cubicSegment, 0.0f, 1.0f));
    }

    public static boolean selfIntersect(CubicSegment cubicSegment, float f) {
        if (quickRejectSelfIntersection(cubicSegment)) {
            return false;
        }
        return false;
    }

    /**
     * Returns true if any single segment reports a self-intersection, or if any unordered pair of
     * segments has at least one cross at tolerance f.
     */
    public static boolean selfIntersect(BezierCurve curve, float f) {
        List<CubicSegment> newArrayList = Lists.newArrayList(curve.segmentIterator());
        for (CubicSegment selfIntersect : newArrayList) {
            if (selfIntersect(selfIntersect, f)) {
                return true;
            }
        }
        for (Pair pair : pairCombinations(newArrayList)) {
            if (!intersections((CubicSegment) pair.first, (CubicSegment) pair.second, f).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests every segment of the first curve against every segment of the second. Results keep
     * that loop order and are only merged per segment pair, never across pairs.
     */
    public static List<Cross> intersections(BezierCurve curve, BezierCurve curve2, float f) {
        List<Cross> arrayList = new ArrayList();
        for (CubicSegment intersections : curve.segments()) {
            for (CubicSegment intersections2 : curve2.segments()) {
                arrayList.addAll(intersections(intersections, intersections2, f));
            }
        }
        return arrayList;
    }

    /**
     * Breadth-first subdivision: pairs whose pessimistic boxes do not touch are dropped. Pairs
     * small enough on both sides become a cross. All others are split into halves, giving four new
     * pairs. Ending depends on the halves shrinking, which assertShrink enforces by throwing
     * AssertionError.
     */
    public static List<Cross> intersections(CubicSegment cubicSegment, CubicSegment cubicSegment2, float f) {
        List<Cross> arrayList = new ArrayList(1);
        Queue arrayDeque = new ArrayDeque();
        arrayDeque.add(new Pair(new CubicSubSegment(cubicSegment), new CubicSubSegment(cubicSegment2)));
        while (!arrayDeque.isEmpty()) {
            Pair pair = (Pair) arrayDeque.poll();
            CubicSubSegment cubicSubSegment = (CubicSubSegment) pair.first;
            CubicSubSegment cubicSubSegment2 = (CubicSubSegment) pair.second;
            if (RectF.intersects(cubicSubSegment.pessimisticBB(), cubicSubSegment2.pessimisticBB())) {
                // Both boxes must fit within f on width and height before a hit is recorded. The
                // reported parameter is the middle of each sub-range.
                if (smallEnough(cubicSubSegment.pessimisticBB(), f) && smallEnough(cubicSubSegment2.pessimisticBB(), f)) {
                    RectF pessimisticBB = cubicSubSegment.pessimisticBB();
                    // The boxes are known to overlap here, so the intersected box is non-empty and
                    // its center lies in both.
                    pessimisticBB.intersect(cubicSubSegment2.pessimisticBB());
                    arrayList.add(new Cross(new PointF(pessimisticBB.centerX(), pessimisticBB.centerY()), cubicSubSegment.segment, cubicSubSegment.middleParam(), cubicSubSegment2.segment, cubicSubSegment2.middleParam()));
                } else {
                    CubicSubSegment upperHalf = cubicSubSegment.upperHalf();
                    assertShrink(cubicSubSegment, upperHalf);
                    CubicSubSegment lowerHalf = cubicSubSegment.lowerHalf();
                    assertShrink(cubicSubSegment, lowerHalf);
                    CubicSubSegment upperHalf2 = cubicSubSegment2.upperHalf();
                    assertShrink(cubicSubSegment2, upperHalf2);
                    CubicSubSegment lowerHalf2 = cubicSubSegment2.lowerHalf();
                    assertShrink(cubicSubSegment2, lowerHalf2);
                    arrayDeque.add(new Pair(upperHalf, upperHalf2));
                    arrayDeque.add(new Pair(upperHalf, lowerHalf2));
                    arrayDeque.add(new Pair(lowerHalf, upperHalf2));
                    arrayDeque.add(new Pair(lowerHalf, lowerHalf2));
                }
            }
        }
        // One real crossing can produce several neighbouring leaf pairs, so nearby raw hits are
        // merged before returning.
        return clean(arrayList, f);
    }

    /**
     * Both sides must be at most f; with f = 1, a 0.8 x 1.2 box is not small enough.
     */
    private static boolean smallEnough(RectF rectF, float f) {
        return Math.max(rectF.width(), rectF.height()) <= f;
    }

    private static List<Cross> clean(List<Cross> list, float f) {
        return joinWithAverage(group(list, f));
    }

    /**
     * Groups runs of consecutive crosses in list order, each within f of the previous one, not of
     * the group's first. Two close hits separated by a distant one land in different groups. An
     * empty list gives no groups.
     */
    private static List<List<Cross>> group(List<Cross> list, float f) {
        List<List<Cross>> arrayList = new ArrayList();
        Iterator it = list.iterator();
        List arrayList2 = new ArrayList();
        while (it.hasNext()) {
            Cross cross = (Cross) it.next();
            if (arrayList2.isEmpty()) {
                arrayList2.add(cross);
            } else if (MathUtils.getLength(((Cross) arrayList2.get(arrayList2.size() - 1)).point, cross.point) <= f) {
                arrayList2.add(cross);
            } else {
                arrayList.add(arrayList2);
                arrayList2 = new ArrayList();
                arrayList2.add(cross);
            }
        }
        if (!arrayList2.isEmpty()) {
            arrayList.add(arrayList2);
        }
        return arrayList;
    }

    /**
     * Replaces each group with one cross at the averaged parameters, for example 0.24 and 0.26
     * giving 0.25. Its point is the midpoint of the two curves evaluated there.
     */
    private static List<Cross> joinWithAverage(List<List<Cross>> list) {
        List<Cross> arrayList = new ArrayList();
        for (List<Cross> list2 : list) {
            if (!list2.isEmpty()) {
                CubicSegment cubicSegment = null;
                CubicSegment cubicSegment2 = null;
                float f = 0.0f;
                float f2 = 0.0f;
                for (Cross cross : list2) {
                    boolean z2 = true;
                    // Every cross in a group must share the same slice and target segment objects.
                    // Groups built from one segment pair always do.
                    Preconditions.checkArgument(cubicSegment == null || cross.sliceSegment == cubicSegment);
                    if (!(cubicSegment2 == null || cross.targetSegment == cubicSegment2)) {
                        z2 = false;
                    }
                    Preconditions.checkArgument(z2);
                    f += cross.sliceParam;
                    f2 += cross.targetParam;
                    cubicSegment = cross.sliceSegment;
                    cubicSegment2 = cross.targetSegment;
                }
                float size = f / ((float) list2.size());
                float size2 = f2 / ((float) list2.size());
                // Control points are taken as start.mControl2 and end.mControl1, the same layout
                // used for line counting below.
                PointF bezier = BezierMath.bezier(cubicSegment.start, cubicSegment.start.mControl2, cubicSegment.end.mControl1, cubicSegment.end, size);
                PointF bezier2 = BezierMath.bezier(cubicSegment2.start, cubicSegment2.start.mControl2, cubicSegment2.end.mControl1, cubicSegment2.end, size2);
                arrayList.add(new Cross(BezierMath.between(bezier, bezier2, 0.5f), cubicSegment, size, cubicSegment2, size2));
            }
        }
        return arrayList;
    }

    /**
     * Even-odd rule with a horizontal ray going right from the point; an odd crossing count means
     * inside. The curve must be closed.
     */
    public static boolean inside(BezierCurve curve, PointF point) {
        Preconditions.checkArgument(curve.isClosed());
        // Arguments are passed as (y, x), matching the (line y, minimum x) order of
        // countLineIntersections.
        return countLineIntersections(curve, point.y, point.x) % 2 == 1;
    }

    public static int countLineIntersections(BezierCurve curve, float f, float f2) {
        int i = 0;
        for (CubicSegment countLineIntersections : curve.segments()) {
            i += countLineIntersections(countLineIntersections, f, f2);
        }
        return i;
    }

    /**
     * Counts where the segment crosses the line y = f at x >= f2, the ray used by inside().
     */
    protected static int countLineIntersections(CubicSegment cubicSegment, float f, float f2) {
        Matrix matrix = new Matrix();
        // Shifting by -f moves the line to y = 0. x is unchanged, so the later comparison with f2
        // stays in original coordinates.
        matrix.postTranslate(0.0f, -f);
        float[] fArr = new float[]{cubicSegment.start.x, cubicSegment.start.y, cubicSegment.start.mControl2.x, cubicSegment.start.mControl2.y, cubicSegment.end.mControl1.x, cubicSegment.end.mControl1.y, cubicSegment.end.x, cubicSegment.end.y};
        matrix.mapPoints(fArr);
        int i = 0;
        // These are the y-coefficients of the cubic rewritten in s = 1 - t, highest power first.
        // Each root d is therefore converted back with t = 1 - d.
        for (double d : BezierMath.solveCubic((((fArr[1] * 1.0d) - (3.0d * fArr[3])) + (3.0d * fArr[5])) - (1.0d * fArr[7]), (((3.0d * fArr[3]) - (6.0d * fArr[5])) + (3.0d * fArr[7])), ((3.0d * fArr[5]) - (3.0d * fArr[7])), (1.0d * fArr[7]))) {
            float f3 = (float) (1.0d - d);
            // t = 0 is counted but t = 1 is not. A crossing exactly at a joint between consecutive
            // segments is therefore counted once, not twice.
            if (f3 >= 0.0f && f3 < 1.0f && BezierMath.bezier(new PointF(fArr[0], fArr[1]), new PointF(fArr[2], fArr[3]), new PointF(fArr[4], fArr[5]), new PointF(fArr[6], fArr[7]), f3).x >= f2) {
                i++;
            }
        }
        return i;
    }

    /**
     * Passes if either width or height of the half is strictly smaller. It throws only when
     * neither shrank.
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
     * All unordered pairs with i < j, n(n-1)/2 of them; 4 segments give 6 pairs, and fewer than
     * two give none.
     */
    private static <T> Iterable<Pair<T, T>> pairCombinations(List<T> list) {
        List arrayList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            for (int i2 = i + 1; i2 < list.size(); i2++) {
                arrayList.add(new Pair(list.get(i), list.get(i2)));
            }
        }
        return arrayList;
    }

    private Intersections() {
    }
}
