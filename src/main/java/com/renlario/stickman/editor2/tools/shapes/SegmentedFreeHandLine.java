/*
 * A freehand drawing made of separate strokes, each a Segment with its own colour, width, points
 * and path. add() drives each stroke: a START point opens a new Segment and makes it current,
 * middle points extend it and redraw it as straight lines, and an END point redraws it smoothed
 * and clears the current segment. Scaling maps the shape's own points and every segment's points
 * through mOpsMatrix. Handles are looked up among each segment's base points, which only smooth
 * fills.
 */
package com.renlario.stickman.editor2.tools.shapes;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;

import com.renlario.stickman.editor2.tools.points.BezierPoint;
import com.renlario.stickman.editor2.tools.points.PointHandler;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class SegmentedFreeHandLine extends Shape {
    /**
     * The strokes in the order they were started.
     */
    public List<Segment> mSegments = new LinkedList<>();
    public BezierPoint mSelectedPoint;

    /**
     * The stroke between its START and END points; null at other times.
     */
    private Segment mCurrentSegment;


    @Override
    public void shiftBy(float shDx, float shDy) {
        // TODO Implement shiftBy() method.
    }

    /**
     * Only the stroke being drawn is redrawn, and only as a polyline.
     */
    public Path updateRoughPath(boolean byTouch) {
        if (mCurrentSegment != null) {
            mCurrentSegment.rough();
        }
        return mPath;
    }

    @Override
    public Path updatePath(boolean byTouch) {
        for (Segment s : mSegments) {
            s.smooth(0);
        }
        return mPath;
    }

    /**
     * Builds mPath from mPoints in groups of four (point, two controls, next point), stepping by 3
     * so that each cubic starts where the previous one ended. With no points, the path is left
     * empty.
     */
    public void optimize() {
        mPath.reset();
        mPath.incReserve(mPoints.size());
        if (mPoints.size() == 0) {
            return;
        }
        mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);
        for (int i = 0; i < mPoints.size() - 4; i += 3) {
            BezierPoint p = mPoints.get(i);
            BezierPoint c1 = mPoints.get(i + 1);
            BezierPoint c2 = mPoints.get(i + 2);
            BezierPoint p1 = mPoints.get(i + 3);
            mPath.cubicTo(c1.x, c1.y, c2.x, c2.y, p1.x, p1.y);
        }
    }

    @Override
    public boolean containsQuick(float x, float y) {
        return mBb.contains(x, y);
    }

    @Override
    public void rotate(float angle) {
    }

    @Override
    public void scale(float fX, float fY) {
        // Same shrink clamp as the other shapes: an axis below 65 units is not scaled down.
        if (fX < 1 && mBb.getWidth() - 40 < 25)
            fX = 1;

        if (fY < 1 && mBb.getHeight() - 40 < 25)
            fY = 1;

        mOpsMatrix.reset();

        mOpsMatrix.postScale(fX, fY, mBb.getCenter().x, mBb.getCenter().y);

        mapPoints();
        updatePath(false);
    }

    /**
     * The line is held by its segments' points, so they are mapped too.
     */
    @Override
    protected void mapPoints() {
        super.mapPoints();
        for (Segment s : mSegments)
            for (BezierPoint p : s.mSegmPoints)
                p.map(mOpsMatrix);
    }

    @Override
    public SegmentedFreeHandLine clone() throws CloneNotSupportedException {
        // The copy holds the same Segment objects, not duplicates, so editing a segment's points
        // affects both lines. Its paths and handlers are rebuilt from those segments.
        SegmentedFreeHandLine copy = new SegmentedFreeHandLine();
        for (int i = 0; i < mSegments.size(); i++) {
            copy.mSegments.add(mSegments.get(i));
        }
        copy.updatePath(true);
        copy.updateHandlers();
        return copy;
    }

    public void add(BezierPoint newPoint) {
        if (newPoint.mProp == BezierPoint.PROP.START) {
            Segment newSegment = new Segment();
            // A random int with its alpha byte forced to 0xFF gives each new stroke a random
            // opaque colour.
            newSegment.mStrokeColor = 0xFF000000 | new Random().nextInt();
            newSegment.mSegmPoints.add(newPoint);
            mSegments.add(newSegment);
            mCurrentSegment = newSegment;
        } else if (newPoint.mProp == BezierPoint.PROP.END) {
            mCurrentSegment.mSegmPoints.add(newPoint);
            mCurrentSegment.smooth(0);
            mCurrentSegment = null;
        } else {
            mCurrentSegment.mSegmPoints.add(newPoint);
            mCurrentSegment.rough();
        }
    }

    @Override
    public PointHandler findHandlerAtPoint(PointF pointF) {
        // Returns the first handler whose box contains the point, searching segments in drawing
        // order and then base points in order, or null if none matches.
        for (Segment s : mSegments) {
            for (BezierPoint p : s.getBasePoints()) {
                if (p.mHandler.mBb.contains(pointF.x, pointF.y)) {
                    return p.mHandler;
                }
            }
        }
        return null;
    }

    public static class Segment {
        public int mStrokeColor = Color.GREEN;
        public int mStrokeWidth = 10;
        public Path mSegmPath = new Path();
        public List<BezierPoint> mSegmPoints = new LinkedList<>();

        /**
         * Points that get handles: filled only by smooth, so rough leaves them as they were after
         * the last smooth.
         */
        private List<BezierPoint> mBasePoints = new LinkedList<>();

        public Segment() {
        }

        /**
         * Needs at least one point. Full cubics use groups of four points with step 3, each
         * group's first point becoming a base point. The leftover tail, starting at the last
         * cubic's end, is joined by straight lines and also recorded. For example, 8 points give
         * cubics 0 to 3 and 3 to 6, then lines to points 6 and 7, with base points 0, 3, 6 and 7.
         */
        void smooth(int mode) {
            mBasePoints.clear();
            mSegmPath.reset();
            mSegmPath.moveTo(mSegmPoints.get(0).x, mSegmPoints.get(0).y);
            int i = 0;
            for (; i < mSegmPoints.size() - 4; i += 3) {
                BezierPoint p = mSegmPoints.get(i);
                mBasePoints.add(p);
                BezierPoint c1 = mSegmPoints.get(i + 1);
                BezierPoint c2 = mSegmPoints.get(i + 2);
                BezierPoint p1 = mSegmPoints.get(i + 3);
                mSegmPath.cubicTo(c1.x, c1.y, c2.x, c2.y, p1.x, p1.y);
            }
            for (int j = mSegmPoints.size() - i; j > 0; j--) {
                BezierPoint p = mSegmPoints.get(mSegmPoints.size() - j);
                mBasePoints.add(p);
                mSegmPath.lineTo(p.x, p.y);
            }
        }

        /**
         * Joins every point with straight lines, which is cheaper than smooth while a stroke is
         * still growing.
         */
        void rough() {
            mSegmPath.reset();
            mSegmPath.moveTo(mSegmPoints.get(0).x, mSegmPoints.get(0).y);
            for (int i = 1; i < mSegmPoints.size(); i++) {
                mSegmPath.lineTo(mSegmPoints.get(i).x, mSegmPoints.get(i).y);
            }
        }

        public List<BezierPoint> getBasePoints() {
            return mBasePoints;
        }
    }
}
