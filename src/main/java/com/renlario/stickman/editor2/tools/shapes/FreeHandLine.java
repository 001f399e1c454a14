/*
 * Freehand stroke shape whose mPoints holds several strokes back to back, each ended by a point
 * marked PROP.END. updateRoughPath joins the raw points with straight lines, while updatePath
 * splits the list at END points and draws each stroke as cubics taken three points at a time,
 * finishing with straight lines. scale transforms the points about the bounding box centre through
 * mOpsMatrix and mapPoints, then rebuilds the path without updating the box. clone copies points
 * and colours and rebuilds the path and handles.
 */
package com.renlario.stickman.editor2.tools.shapes;

import android.graphics.Path;

import com.renlario.stickman.editor2.tools.points.BezierPoint;

import java.util.LinkedList;
import java.util.List;

public class FreeHandLine extends Shape {
    @Override
    public void shiftBy(float xShift, float yShift) {

    }

    @Override
    public void scale(float sx, float sy) {
        // Shrinking stops once the width less 20 per side is under 25, i.e. a total width below
        // 65; growing is still allowed.
        if (sx < 1 && (mBb.getWidth() - 2 * 20) < 25) {
            sx = 1;
        }

        if (sy < 1 && (mBb.getHeight() - 2 * 20) < 25) {
            sy = 1;
        }

        // Reset first so only this scale, about the box centre, is applied.
        mOpsMatrix.reset();
        mOpsMatrix.postScale(sx, sy, mBb.getCenter().x, mBb.getCenter().y);

        mapPoints();

        // The box is not updated here; BoundingBox.handleRescaling calls update afterwards.
        updatePath(false);
    }

    /**
     * Does not change mPoints.
     * */
    public Path updateRoughPath(boolean updateBb) {
        mPath.reset();

        if (mPoints.size() != 0) {
            mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);
            for (int i = 1; i < mPoints.size(); i++) {
                // At an END point that isn't last, the stroke ends there and the pen jumps to the
                // next point so strokes aren't joined; the next iteration then draws a zero-length
                // line to that same point.
                if (mPoints.get(i).mProp == BezierPoint.PROP.END && i != mPoints.size() - 1) {
                    mPath.lineTo(mPoints.get(i).x, mPoints.get(i).y);
                    BezierPoint point = mPoints.get(i + 1);
                    mPath.moveTo(point.x, point.y);
                } else {
                    mPath.lineTo(mPoints.get(i).x, mPoints.get(i).y);
                }
            }
        }


        if (updateBb) mBb.update();

        return mPath;
    }

    /** Does not change mPoints. */
    @Override
    public Path updatePath(boolean updateBb) {
        mPath.reset();
        mPath.incReserve(mPoints.size());

        if (mPoints.size() != 0) {
            List<List<BezierPoint>> curves = new LinkedList<>();
            List<BezierPoint> currentCurve = new LinkedList<>();
            // Points after the last END point join no stroke and are not drawn.
            for (int i = 0; i < mPoints.size(); i++) {
                BezierPoint bPoint = mPoints.get(i);
                if (bPoint.mProp == BezierPoint.PROP.END) {
                    currentCurve.add(bPoint);
                    curves.add(currentCurve);
                    currentCurve = new LinkedList<>();
                } else {
                    currentCurve.add(bPoint);
                }
            }
            for (List<BezierPoint> curve : curves) {
                mPath.moveTo(curve.get(0).x, curve.get(0).y);
                // Points i+1 and i+2 are controls and i+3 the end of each cubic; a 10-point stroke
                // draws cubics to 3 and 6, then lines to 7, 8 and 9.
                for (int i = 0; i < (curve.size() - 4); i += 3) {
                    BezierPoint p = curve.get(i);
                    BezierPoint c1 = curve.get(i + 1);
                    BezierPoint c2 = curve.get(i + 2);
                    p = curve.get(i + 3);

                    mPath.cubicTo(c1.x, c1.y, c2.x, c2.y, p.x, p.y);
                }
                // A stroke with fewer than three points throws IndexOutOfBoundsException here.
                BezierPoint p1 = curve.get(curve.size() - 3);
                BezierPoint p2 = curve.get(curve.size() - 2);
                BezierPoint p3 = curve.get(curve.size() - 1);


                mPath.lineTo(p1.x, p1.y);
                mPath.lineTo(p2.x, p2.y);
                mPath.lineTo(p3.x, p3.y);
            }
        }

        if (updateBb) mBb.update();

        return mPath;
    }

    public void add(BezierPoint p) {

    }

    // Builds a cubic path from the roughly plotted points
    public void optimize() {
        // Uses the same grouping as updatePath but over the whole list, ignoring END markers and
        // drawing no trailing lines.
        mPath.reset();
        mPath.incReserve(mPoints.size());

        if (mPoints.size() != 0) {

            mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);

            for (int i = 0; i < (mPoints.size() - 4); i += 3) {
                BezierPoint p = mPoints.get(i);
                BezierPoint c1 = mPoints.get(i + 1);
                BezierPoint c2 = mPoints.get(i + 2);
                p = mPoints.get(i + 3);

                mPath.cubicTo(c1.x, c1.y, c2.x, c2.y, p.x, p.y);
            }
        }
    }

    @Override
    public FreeHandLine clone() throws CloneNotSupportedException {
        // Points are copied one by one with the BezierPoint copy constructor, then path and
        // handles are rebuilt from them.
        FreeHandLine newFreeHandLine = new FreeHandLine();

        for (int i = 0; i < mPoints.size(); i++) {
            newFreeHandLine.mPoints.add(new BezierPoint(mPoints.get(i)));
        }

        newFreeHandLine.mStrokeColor = mStrokeColor;
        newFreeHandLine.mFillColor = mFillColor;

        newFreeHandLine.updatePath(true);
        newFreeHandLine.updateHandlers();

        return newFreeHandLine;
    }

    @Override
    public boolean containsQuick(float x, float y) {
        // Uses only the frame rectangle, so empty areas inside the frame count as hits.
        return mBb.contains(x, y);
    }

    @Override
    public void rotate(float dAngle) {

    }

}
