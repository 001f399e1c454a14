/*
 * Models an editable path of cubic Bézier segments joined at BezierPoint anchors, each with an
 * incoming control (mControl1) and an outgoing control (mControl2). Transforms, handler drags and
 * finger drags on closed curves edit the anchors or controls in mPoints, then call updatePath to
 * rebuild mPath from them. They also pass it a flag that decides whether the bounding box mBb,
 * used as the rotate and scale pivot, is refreshed. Segments are built on demand from consecutive
 * point pairs, plus one wrap-around segment when the curve is closed. catchCurve turns a touch
 * into an InteractiveUpdatePoint whose drags reshape one segment through updateSegment.
 */
package com.renlario.stickman.editor2.tools.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.support.v4.graphics.ColorUtils;
import android.util.Pair;

import com.renlario.stickman.editor2.tools.BezierTool;
import com.renlario.stickman.editor2.tools.points.BezierControl;
import com.renlario.stickman.editor2.tools.points.BezierPoint;
import com.renlario.stickman.editor2.tools.points.DraggablePoint;
import com.renlario.stickman.editor2.tools.points.InteractiveUpdatePoint;
import com.renlario.stickman.editor2.tools.points.PointHandler;
import com.renlario.stickman.editor2.utils.Constants;
import com.renlario.stickman.editor2.vector.CommandsManager;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

public class BezierCurve extends Shape {

    /**
     * Largest distance from a touch to a segment that catchCurve accepts. scale also subtracts it
     * from the box size when deciding whether shrinking is allowed.
     */
    private static final float CURVE_CATCH_PRECISION = 40f;

    /**
     * Carried along by setCurve and copy; drawPoints does not read it.
     */
    private int mControlsColor = Color.DKGRAY;

    /**
     * With no points yet, updatePath only resets mPath and returns before the bounding box step.
     */
    public BezierCurve() {
        mFillColor = BezierTool.DEFAULT_FILL_COLOR;
        mStrokeColor = BezierTool.DEFAULT_STROKE_COLOR;
        mStrokeWidth = BezierTool.DEFAULT_STROKE_WIDTH;
        updatePath(true);
    }

    public BezierCurve(int fillColor, int strokeColor, float strokeWidth) {
        super();
        mFillColor = fillColor;
        mStrokeColor = strokeColor;
        mStrokeWidth = strokeWidth;
        updatePath(true);
    }

    public BezierCurve(BezierCurve curve) {
        super();
        setCurve(curve);
    }

    void setCurve(BezierCurve curve) {
        // Clearing first, which also reopens the curve, keeps points from an earlier state from
        // mixing with the copied ones.
        clear();

        for (int i = 0; i < curve.mPoints.size(); i++) {
            addPoints(new BezierPoint(curve.mPoints.get(i)));
        }

        mStrokeColor = curve.mStrokeColor;
        mFillColor = curve.mFillColor;
        mControlsColor = curve.mControlsColor;
        mStrokeWidth = curve.mStrokeWidth;
        mIsClosed = curve.mIsClosed;

        // The path is rebuilt only after mIsClosed is copied, so the closing segment is included.
        updatePath(true);
        updateHandlers();
    }

    @Override
    public void clear() {
        super.clear();
        mIsClosed = false;
    }

    public void addPoints(BezierPoint... points) {
        for (BezierPoint p : points) {
            // Controls are ensured before insertion because updatePath reads both controls of
            // every point. The path is not rebuilt here, so callers must call updatePath
            // afterwards.
            p.ensureControlPoints();
            mPoints.add(p);
        }
    }

    @Override
    public Path updatePath(boolean updateBoundingBox) {
        // Each call rebuilds from scratch. For points A, B, C it emits moveTo A, a cubic through
        // A.mControl2 and B.mControl1 to B, then likewise to C, and when closed a last cubic from
        // C back to A.
        mPath.reset();
        if (mPoints.size() == 0) {
            return mPath;
        }

        mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);

        for (int i = 0; i < mPoints.size() - 1; i++) {
            BezierPoint start = mPoints.get(i);
            BezierPoint end = mPoints.get(i + 1);
            BezierControl startControl = start.mControl2;
            BezierControl endControl = end.mControl1;

            mPath.cubicTo(startControl.x, startControl.y, endControl.x, endControl.y,
                    end.x, end.y);
        }

        if (isClosed()) {
            BezierPoint end = mPoints.get(mPoints.size() - 1);
            BezierPoint start = mPoints.get(0);
            BezierControl startControl = end.mControl2;
            BezierControl endControl = start.mControl1;

            mPath.cubicTo(startControl.x, startControl.y, endControl.x, endControl.y,
                    start.x, start.y);
        }
        // Transforms pass false and keep the box from before the change; callers that need a fresh
        // box pass true.
        if (updateBoundingBox) {
            mBb.update();
        }
        return mPath;
    }

    @Override
    public boolean containsQuick(float x, float y) {
        // Tests only the bounding box, not the stroke itself, so points in the box's empty corners
        // also count.
        return mBb.contains(x, y);
    }

    public void transform(Matrix m) {
        // Stores m in mOpsMatrix for mapPoints, then rebuilds the path without refreshing the box.
        mOpsMatrix.set(m);
        mapPoints();
        updatePath(false);
    }

    @Override
    public void shiftBy(float deltaX, float deltaY) {
        // setTranslate replaces any earlier matrix contents, so no reset is needed before it.
        mOpsMatrix.setTranslate(deltaX, deltaY);
        mapPoints();
        updatePath(false);
    }

    @Override
    public void rotate(float deltaAngle) {
        // The pivot is the centre of mBb as last updated; the transforms in this class do not
        // refresh it.
        mOpsMatrix.setRotate(deltaAngle, mBb.getCenter().x, mBb.getCenter().y);
        mapPoints();
        updatePath(false);
    }

    @Override
    public void scale(float sx, float sy) {
        // Shrinking on an axis is cancelled once the box on that axis is under 65 units (40 plus
        // 25). For example, width 60 with sx 0.9 gives 60 - 40 = 20 < 25, so sx becomes 1. Growing
        // is never blocked.
        if (sx < 1) {
            if (mBb.getWidth() - CURVE_CATCH_PRECISION < 25) {
                sx = 1;
            }
        }
        if (sy < 1) {
            if (mBb.getHeight() - CURVE_CATCH_PRECISION < 25) {
                sy = 1;
            }
        }
        // postScale composes with the current matrix, so the reset drops whatever the previous
        // operation left there.
        mOpsMatrix.reset();
        mOpsMatrix.postScale(sx, sy, mBb.getCenter().x, mBb.getCenter().y);
        mapPoints();
        updatePath(false);
    }

    /**
     * Unlike scale(sx, sy), this has no minimum-size guard and scales about the given pivot.
     */
    public void scale(float sx, float sy, PointF pivot) {
        mOpsMatrix.reset();
        mOpsMatrix.postScale(sx, sy, pivot.x, pivot.y);
        mapPoints();
        updatePath(false);
    }

    @Nullable
    public PointHandler catchCurve(PointF logicPos) {
        PointHandler curveHandler = null;

        // Segments are tested in order, and the loop stops at the first one within
        // CURVE_CATCH_PRECISION, which need not be the nearest.
        for (CubicSegment segment : segments()) {
            BezierControl cs = segment.start.mControl2;
            BezierControl ce = segment.end.mControl1;

            Pair<Float, Float> distToCurveAndT =
                    BezierMath.distance(logicPos, segment.start, cs, ce, segment.end);

            if (distToCurveAndT.first <= CURVE_CATCH_PRECISION) {
                PointF closestOnBezier = BezierMath.bezier(
                        segment.start, cs, ce, segment.end, distToCurveAndT.second);

                // Hits with t outside 0.1..0.9 still end the search but return null. The range
                // also keeps the denominators 3t(1-t)^2 and 3t^2(1-t) used by updateSegment away
                // from zero.
                if (0.1 < distToCurveAndT.second && distToCurveAndT.second < 0.9) {
                    InteractiveUpdatePoint interactiveUpdate =
                            new InteractiveUpdatePoint(closestOnBezier, segment,
                                    distToCurveAndT.second);
                    // Only the handler is returned; moveHandler later reaches the interactive
                    // point through h.getPoint().
                    curveHandler = interactiveUpdate.mHandler;
                }
                break;
            }
        }

        return curveHandler;
    }

    /**
     * Iterates over each curve segment. For a closed curve the last segment
     * joins the last point back to the first one.
     */
    public Iterator<CubicSegment> segmentIterator() {
        // Index i is the segment's start, and the end index wraps with modulo. So three points of
        // a closed curve give segments 0-1, 1-2 and 2-0. An empty curve yields nothing in either
        // mode.
        return new Iterator<CubicSegment>() {
            private int i = 0;

            @Override
            public boolean hasNext() {
                if (isClosed()) {
                    return i < mPoints.size();
                } else {
                    return i < mPoints.size() - 1;
                }
            }

            @Override
            public CubicSegment next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                CubicSegment seg = new CubicSegment(
                        mPoints.get(i), mPoints.get((i + 1) % mPoints.size()));
                i++;
                return seg;
            }
        };
    }

    public Iterable<CubicSegment> segments() {
        // Each for-each loop gets a fresh iterator, so the returned Iterable can be walked more
        // than once.
        return this::segmentIterator;
    }

    public CubicSegment segment(int idx) {
        // Only the upper bound is checked. For a closed curve the last index wraps its end to
        // point 0.
        if (idx >= segmentsCount()) {
            throw new NoSuchElementException();
        }
        return new CubicSegment(mPoints.get(idx), mPoints.get((idx + 1) % mPoints.size()));
    }

    public int segmentsCount() {
        // An open curve with n points has n-1 segments and a closed one has n; an empty open curve
        // gives -1.
        return isClosed() ? mPoints.size() : mPoints.size() - 1;
    }

    public int pointsCount() {
        return mPoints.size();
    }

    /**
     * idx holds the index that nextIdx returns next; subclasses decide the direction and when
     * iteration stops.
     */
    private abstract class PointIterator implements Iterator<BezierPoint> {
        int idx;

        public PointIterator(int idx) {
            // The start index must name an existing point, so constructing one on an empty curve
            // always fails.
            Preconditions.checkArgument(idx >= 0 && idx < pointsCount());
            this.idx = idx;
        }

        @Override
        public BezierPoint next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return mPoints.get(nextIdx());
        }

        abstract int nextIdx();
    }

    /**
     * Endless iterator: hasNext is always true and idx wraps, so callers must stop it themselves.
     * With four points starting at 2 it yields 2, 3, 0, 1, 2 and so on.
     */
    public Iterator<BezierPoint> closedPointsForward(int startIdx) {
        Preconditions.checkArgument(isClosed());
        return new PointIterator(startIdx) {
            @Override
            int nextIdx() {
                Preconditions.checkArgument(idx >= 0);
                int idxToReturn = idx % mPoints.size();
                ++idx;
                return idxToReturn;
            }

            @Override
            public boolean hasNext() {
                return true;
            }
        };
    }

    /**
     * Yields startIdx up to the last point, then stops.
     */
    public Iterator<BezierPoint> pointsForward(int startIdx) {
        return new PointIterator(startIdx) {
            @Override
            int nextIdx() {
                return idx++;
            }

            @Override
            public boolean hasNext() {
                return idx <= pointsCount() - 1;
            }
        };
    }

    /**
     * Yields startIdx down to index 0, without wrapping even on closed curves.
     */
    public Iterator<BezierPoint> pointsBackward(int startIdx) {
        return new PointIterator(startIdx) {
            @Override
            int nextIdx() {
                return idx--;
            }

            @Override
            public boolean hasNext() {
                return idx >= 0;
            }
        };
    }

    @Override
    public void moveHandler(PointHandler h, float deltaX, float deltaY) {
        // Interactive points reshape their segment with the drag damped to 60 percent; every other
        // point type goes to the base class handling.
        if (h.getPoint().getType() == DraggablePoint.TYPE.INTERACTIVE) {
            updateSegment((InteractiveUpdatePoint) h.getPoint(), 0.6f * deltaX, 0.6f * deltaY);
            updatePath(false);
        } else {
            super.moveHandler(h, deltaX, deltaY);
        }
    }

    public void fingerMoveHandler(PointHandler h, float deltaX, float deltaY) {
        // Finger drags act only on anchors of closed curves; any other call does nothing.
        if (isClosed() && h.getPoint().getType() == DraggablePoint.TYPE.BEZIER) {
            fingerMove(h.getPoint(), deltaX, deltaY);
        }
    }

    private void fingerMove(DraggablePoint point, float deltaX, float deltaY) {
        Preconditions.checkState(isClosed());
        Preconditions.checkState(!mPoints.isEmpty());
        Preconditions.checkArgument(mPoints.contains(point));

        // The drag spreads depth rings out in both directions. With six points depth is 3, so ring
        // 1 moves by ((1-3)/3)^6 ≈ 0.088 of the delta, ring 2 by about 0.0014, and ring 3 by 0.
        int depth = fingerUpdateDepth();
        int idx = mPoints.indexOf(point);

        for (int i = 0; i <= depth; i++) {
            if (i == 0) {
                shiftPoint(point, deltaX, deltaY);
            } else {
                float scaleFactor = powDecay(depth, i);
                // Adding the size before subtracting keeps the backward index non-negative for the
                // modulo. For even sizes, both walks reach the opposite point in the last ring,
                // where the factor is zero.
                BezierPoint epForward = mPoints.get((mPoints.size() + idx + i) % mPoints.size());
                BezierPoint epBackward = mPoints.get((mPoints.size() + idx - i) % mPoints.size());

                float scaledDeltaX = scaleFactor * deltaX;
                float scaledDeltaY = scaleFactor * deltaY;

                shiftPoint(epForward, scaledDeltaX, scaledDeltaY);
                shiftPoint(epBackward, scaledDeltaX, scaledDeltaY);
            }
        }
    }

    /**
     * Half the point count rounded down, so 4 or 5 points give 2. A single point gives 0, so
     * fingerMove only shifts the dragged point.
     */
    private int fingerUpdateDepth() {
        Preconditions.checkState(isClosed());
        Preconditions.checkState(!mPoints.isEmpty());
        int size = mPoints.size();
        if (size % 2 != 0) {
            --size;
        }
        return size / 2;
    }

    private static float powDecay(int depth, int i) {
        Preconditions.checkArgument(depth > 0);
        Preconditions.checkArgument(i > 0);
        Preconditions.checkArgument(i <= depth);
        // t runs from (1-depth)/depth up to 0. The even sixth power turns that into a weight that
        // falls toward 0 and is exactly 0 at i == depth.
        float t = (i - (float) depth) / depth;
        return t * t * t * t * t * t;
    }

    /**
     * Moves the two inner controls so the curve point at holdPoint follows the drag. A
     * start-control shift moves that point by 3t(1-t)^2 and an end-control shift by 3t^2(1-t), so
     * dividing by these and weighting by (1-clampedT) and clampedT adds up to exactly the delta.
     * At t 0.5 both weights are 0.375, each control moves 1.33 times the delta, and the point
     * moves 0.375*1.33*2 = 1 times it.
     */
    private void updateSegment(InteractiveUpdatePoint iup, float deltaX, float deltaY) {
        CubicSegment seg = iup.segment;
        float t = iup.holdPoint;

        float mt = 1 - t;
        // near the ends only the closer control point is moved
        float clampedT;
        // With clampedT 0, factor2 is 0 and the whole delta goes through factor1 = 1/den1. For
        // example, t 0.12 gives den1 ≈ 0.279 and factor1 ≈ 3.59.
        if (t < 1f / 6f) {
            clampedT = 0;
        } else if (t > 5f / 6f) {
            clampedT = 1f;
        } else {
            clampedT = t;
        }
        float den1 = 3 * t * mt * mt;
        float den2 = 3 * t * t * mt;
        float factor1 = (1 - clampedT) / den1;
        float factor2 = clampedT / den2;

        PointF newStartControl = new PointF(
                seg.start.mControl2.x + factor1 * deltaX, seg.start.mControl2.y + factor1 * deltaY);
        PointF newEndControl = new PointF(
                seg.end.mControl1.x + factor2 * deltaX, seg.end.mControl1.y + factor2 * deltaY);
        // The existing control objects are updated in place rather than replaced.
        seg.start.mControl2.set(newStartControl);
        seg.end.mControl1.set(newEndControl);

        // The grab point follows the full delta, so the next drag is measured from its moved
        // position.
        iup.x += deltaX;
        iup.y += deltaY;
    }

    public boolean isClosed() {
        return mIsClosed;
    }

    public void setClosed(boolean closed) {
        // mPath.close affects only the current Path; updatePath resets it and adds the closing
        // cubic itself on its next call.
        mIsClosed = closed;
        mPath.close();
    }


    @Nullable
    public BezierPoint getPreviousPoint(BezierPoint ep) {
        // A lone point has no neighbours even when closed. At index 0 an open curve returns null
        // while a closed one wraps to the last point.
        if (mPoints.size() == 1) {
            return null;
        }

        int idx = mPoints.indexOf(ep);
        if (idx == 0) {
            return mIsClosed ? mPoints.get(mPoints.size() - 1) : null;
        } else {
            return mPoints.get(idx - 1);
        }
    }

    @Nullable
    public BezierPoint getNextPoint(BezierPoint ep) {
        // Mirrors getPreviousPoint, wrapping from the last point to the first only when closed.
        if (mPoints.size() == 1) {
            return null;
        }

        int idx = mPoints.indexOf(ep);
        if (idx == mPoints.size() - 1) {
            return mIsClosed ? mPoints.get(0) : null;
        } else {
            return mPoints.get(idx + 1);
        }
    }

    public BezierCurve copy() {
        // Unlike setCurve, points are added directly, so ensureControlPoints is not called on the
        // copies.
        BezierCurve result = new BezierCurve();

        for (int i = 0; i < mPoints.size(); i++) {
            result.mPoints.add(new BezierPoint(mPoints.get(i)));
        }

        result.mStrokeColor = mStrokeColor;
        result.mFillColor = mFillColor;
        result.mControlsColor = mControlsColor;
        result.mStrokeWidth = mStrokeWidth;
        result.mIsClosed = mIsClosed;

        result.updatePath(true);
        result.updateHandlers();

        return result;
    }

    @Nullable
    public Position findClosestPosition(PointF point) {
        float minDistance = Float.MAX_VALUE;
        float minT = 0;
        PointF minBasePoint = null;
        CubicSegment minSegment = null;

        // Keeps the smallest distance over the open segments; on a tie the earlier segment wins.
        for (int i = 0; i < mPoints.size() - 1; i++) {
            BezierPoint start = mPoints.get(i);
            BezierPoint end = mPoints.get(i + 1);
            BezierControl startControl = start.mControl2;
            BezierControl endControl = end.mControl1;

            Pair<Float, Float> distAndT = BezierMath.distance(point, start, startControl, endControl, end);

            if (distAndT.first < minDistance) {
                minDistance = distAndT.first;
                minT = distAndT.second;
                minSegment = new CubicSegment(start, end);
                minBasePoint = BezierMath.bezier(start, startControl, endControl, end, minT);
            }
        }

        // The closing segment runs from the last point to the first, so its t is measured from the
        // last point.
        if (isClosed()) {
            BezierPoint end = mPoints.get(mPoints.size() - 1);
            BezierPoint start = mPoints.get(0);
            BezierControl startControl = end.mControl2;
            BezierControl endControl = start.mControl1;

            Pair<Float, Float> distAndT = BezierMath.distance(point, end, startControl, endControl, start);

            if (distAndT.first < minDistance) {
                minT = distAndT.second;
                minSegment = new CubicSegment(end, start);
                minBasePoint = BezierMath.bezier(end, startControl, endControl, start, minT);
            }
        }

        // Null when no segment was scanned, as for an open curve with fewer than two points.
        if (minSegment == null || minBasePoint == null) {
            return null;
        }

        return new Position(minSegment, minBasePoint, minT);
    }


    /**
     * Splits the segment at the parameter T into two adjacent segments and
     * inserts the new middle point before the segment's end point.
     */
    public void splitAt(CubicSegment seg, float t) {
        // Follows de Casteljau's construction. Q, Q1 and Q2 are taken along the three
        // control-polygon edges at t, and R and S between those. R and S become the new point's
        // controls and Q and Q2 the neighbours' outer controls, so the two halves trace the old
        // segment.
        if (mPoints.size() < 2) {
            return;
        }

        BezierPoint start = seg.start;
        BezierPoint end = seg.end;
        BezierControl startControl = seg.start.mControl2;
        BezierControl endControl = seg.end.mControl1;
        PointF basePoint = BezierMath.bezier(start, startControl, endControl, end, t);

        PointF Q = BezierMath.between(start, startControl, t);
        PointF Q1 = BezierMath.between(startControl, endControl, t);
        PointF Q2 = BezierMath.between(endControl, end, t);
        PointF R = BezierMath.between(Q, Q1, t);
        PointF S = BezierMath.between(Q1, Q2, t);

        BezierPoint newPoint = new BezierPoint(basePoint, false);
        newPoint.mControl1 = new BezierControl(newPoint, R.x, R.y);
        newPoint.mControl2 = new BezierControl(newPoint, S.x, S.y);

        // New control objects replace the neighbours' outer controls rather than mutating the old
        // ones.
        seg.start.mControl2 = new BezierControl(seg.start, Q.x, Q.y);
        seg.end.mControl1 = new BezierControl(seg.end, Q2.x, Q2.y);

        // For the closing segment the end is point 0, so the new point goes in at index 0, which
        // in the ring still lies between the last point and the old first. The path is not rebuilt
        // here.
        int idx = mPoints.indexOf(seg.end);
        mPoints.add(idx, newPoint);
    }

    @Override
    public void draw(Canvas canvas) {
        sStrokePaint.setColor(mStrokeColor);
        sFillPaint.setColor(mFillColor);

        // Fill is drawn only for closed curves and before the stroke, so the stroke stays on top;
        // widths below 1 draw no stroke.
        if (isClosed()) {
            canvas.drawPath(getPath(), sFillPaint);
        }
        if (mStrokeWidth >= 1) {
            sStrokePaint.setStrokeWidth(mStrokeWidth);
            canvas.drawPath(getPath(), sStrokePaint);
        }

    }

    public void drawPoints(boolean drawControls,
                           @Nullable BezierPoint selected,
                           Canvas canvas, Paint p) {
        // Sizes are divided by the zoom so handles keep a steady on-screen size; at zoom 2 the
        // inner dot radius is 4 units.
        float zoom = CommandsManager.sInstance.getScaleFactor();

        float radius = 8f / zoom;
        float bigRadius = 16f / zoom;

        for (BezierPoint pc : mPoints) {
            p.setColor(Color.parseColor("#44111111"));
            canvas.drawCircle(pc.x, pc.y, bigRadius, p);
            p.setColor(Color.RED);
            canvas.drawCircle(pc.x, pc.y, radius, p);
        }

        // Controls are shown only for the selected anchor. A control dot whose getLength is 2 or
        // less is hidden, but its line is still drawn.
        if (drawControls && !Constants.NO_CONTROL_POINTS && selected != null) {
            p.setStrokeWidth(2f / zoom);
            BezierControl start = selected.mControl1;
            BezierControl end = selected.mControl2;

            if (start.getLength() > 2) {
                canvas.drawCircle(start.x, start.y, radius, p);
            }
            if (end.getLength() > 2) {
                canvas.drawCircle(end.x, end.y, radius, p);
            }
            canvas.drawLine(selected.x, selected.y, start.x, start.y, p);
            canvas.drawLine(selected.x, selected.y, end.x, end.y, p);
        }
    }

    public boolean isEmpty() {
        return mPoints.size() == 0;
    }

    public boolean isTrivial() {
        // Fewer than two points means no open segment can exist.
        return mPoints.size() < 2;
    }

    @Nullable
    public BezierPoint getFirstPoint() {
        return isEmpty() ? null : mPoints.get(0);
    }

    @Nullable
    public BezierPoint getLastPoint() {
        return isEmpty() ? null : mPoints.get(mPoints.size() - 1);
    }

    public List<BezierPoint> getPoints() {
        return mPoints;
    }

    public BezierPoint getPoint(int index) {
        // Closed curves wrap the index, so index 5 of four points gives point 1; open curves use
        // it unchanged.
        int i = isClosed() ? index % mPoints.size() : index;
        return mPoints.get(i);
    }

    public static BezierCurve makeRectangle(float x, float y, float width, float height) {
        // Corners go from (x, y) to the right, down, then back left. setClosed runs after
        // updatePath, so the closing side appears only when the path is next rebuilt.
        BezierCurve result = new BezierCurve();

        BezierPoint p1 = new BezierPoint(x, y);
        result.mPoints.add(p1);
        BezierPoint p2 = new BezierPoint(x + width, y);
        result.mPoints.add(p2);
        BezierPoint p3 = new BezierPoint(x + width, y + height);
        result.mPoints.add(p3);
        BezierPoint p4 = new BezierPoint(x, y + height);
        result.mPoints.add(p4);

        result.updatePath(true);
        result.setClosed(true);
        return result;
    }

    public static BezierCurve makeOval(float x, float y, float size) {
        // Anchors are a top point, a bottom point and a second top point at the same spot. The
        // controls sit half a size to the right on the way down and half a size to the left on the
        // way back.
        BezierCurve result = new BezierCurve();

        BezierPoint p1 = new BezierPoint(x, y);
        p1.mControl2 = new BezierControl(p1, x + size / 2, y);

        BezierPoint pb = new BezierPoint(x, y + size);
        pb.mControl2 = new BezierControl(pb, x - size / 2, y + size);
        pb.mControl1 = new BezierControl(pb, x + size / 2, y + size);

        BezierPoint p2 = new BezierPoint(x, y);
        p2.mControl1 = new BezierControl(p2, x - size / 2, y);

        result.mPoints.add(p1);
        result.mPoints.add(pb);
        result.mPoints.add(p2);

        result.updatePath(true);
        result.setClosed(true);
        return result;
    }

    public static BezierCurve makeLine(float startX, float startY, float endX, float endY) {
        BezierCurve result = new BezierCurve();

        BezierPoint a = new BezierPoint(startX, startY);
        BezierPoint b = new BezierPoint(endX, endY);
        result.mPoints.add(a);
        result.mPoints.add(b);

        result.updatePath(true);
        return result;
    }

    /**
     * Keeps every third point from index 0 while more than four points follow it, and snaps its
     * controls onto its neighbours. It then appends the tail and marks the first and last points.
     * With ten points it keeps 0 and 3, t ends at 6, and points 6 to 9 are appended; with fewer
     * than six points t stays 0 and all are kept.
     */
    public void smooth() {
        List<BezierPoint> resultPoints = new LinkedList<>();

        mPath.reset();
        mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);

        int t = 0;

        for (int i = 0; i < mPoints.size() - 4; i += 3) {
            BezierPoint p = mPoints.get(i);
            p.mProp = BezierPoint.PROP.NO;
            resultPoints.add(p);
            if (i != 0) {
                BezierPoint another = mPoints.get(i - 1);
                p.mControl1.set(another.x, another.y);
            }
            if (i != mPoints.size() - 1) {
                BezierPoint another = mPoints.get(i + 1);
                p.mControl2.set(another.x, another.y);
            }
            t = i + 3;
        }

        for (int i = mPoints.size() - t; i > 0; --i) {
            resultPoints.add(mPoints.get(mPoints.size() - i));
        }

        mPoints = resultPoints;
        mPoints.get(0).mProp = BezierPoint.PROP.START;
        mPoints.get(mPoints.size() - 1).mProp = BezierPoint.PROP.END;
    }

    public boolean tooSmall() {
        // Uses a separate temporary box, so a box area under 9 square units counts as too small;
        // for example, 2 by 4 does.
        BoundingBox tempBoundingBox = makeBoundingBox(false);
        float area = tempBoundingBox.getHeight() * tempBoundingBox.getWidth();
        return area < 9;
    }

    public void setFillColor(int fillColor, boolean keepOpacity) {
        if (keepOpacity) {
            // Takes only the RGB of the new colour and keeps the current alpha. A current alpha of
            // 0x80 with new colour 0xFF00FF00 gives 0x8000FF00.
            mFillColor = ColorUtils.setAlphaComponent(fillColor, getFillOpacity());
        } else {
            mFillColor = fillColor;
        }
    }

    public void setStrokeColor(int strokeColor, boolean keepOpacity) {
        if (keepOpacity) {
            mStrokeColor = ColorUtils.setAlphaComponent(strokeColor, getStrokeOpacity());
        } else {
            mStrokeColor = strokeColor;
        }
    }

    public int getFillOpacity() {
        // Alpha is the top byte. Masking after the signed shift drops the copied sign bits, so
        // 0x80112233 gives 128.
        return (mFillColor >> 24) & 0xff;
    }

    public int getStrokeOpacity() {
        return (mStrokeColor >> 24) & 0xff;
    }

    public int getFillPureColor() {
        // Forces alpha to 255 while keeping the RGB bits.
        return mFillColor | 0xff000000;
    }

    public int getStrokePureColor() {
        return mStrokeColor | 0xff000000;
    }

    /**
     * Result of findClosestPosition: the segment, the point on it and its curve parameter.
     */
    public static class Position {
        public final CubicSegment segment;
        public final PointF point;
        public final float t;

        public Position(CubicSegment segment, float t) {
            // Derives the point from the segment through pointAt.
            this(segment, segment.pointAt(t), t);
        }

        public Position(CubicSegment segment, PointF point, float t) {
            // check the value is good
            BezierMath.checkCurveParameter(t);

            this.segment = segment;
            this.point = point;
            this.t = t;
        }

        @Override
        public String toString() {
            return "Position{" +
                    "segment=" + segment +
                    ", point=" + point +
                    ", t=" + t +
                    '}';
        }
    }

    /**
     * Always reports true without changing the curve.
     */
    public boolean undo() {
        return true;
    }
}
