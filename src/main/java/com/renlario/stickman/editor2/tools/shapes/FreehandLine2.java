/*
 * BezierCurve built from raw freehand samples: smooth thins them into anchors carrying control
 * points, and appendLine and prependLine splice another line onto either end. Both splice methods
 * work on a clone of the given line, smoothed on request, clear the end marker at the join, then
 * rebuild the path and bounds with updatePath(true).
 */
package com.renlario.stickman.editor2.tools.shapes;

import com.renlario.stickman.editor2.tools.points.BezierPoint;

import java.util.LinkedList;
import java.util.List;

public class FreehandLine2 extends BezierCurve {

    public FreehandLine2() {
        super();
    }

    public FreehandLine2(BezierCurve curve) {
        super(curve);
    }

    @Override
    public FreehandLine2 clone() throws CloneNotSupportedException {
        return new FreehandLine2(this);
    }

    // Turns the roughly plotted points into bezier points with control points
    @Override
    public void smooth() {
        List<BezierPoint> points = new LinkedList<>();
        mPath.reset();
        // An empty point list throws here.
        mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);

        int i;
        // Keeps every third sample as an anchor, copying the sample before it into mControl1 and
        // the one after into mControl2; anchor 0 keeps its own mControl1.
        for (i = 0; i < (mPoints.size() - 4); i += 3) {
            BezierPoint p = mPoints.get(i);
            p.mProp = BezierPoint.PROP.NO;
            points.add(p);
            BezierPoint c1;
            if (i != 0) {
                c1 = mPoints.get(i - 1);
                p.mControl1.set(c1.x, c1.y);
            }
            BezierPoint c2;
            if (i != (mPoints.size() - 1)) {
                c2 = mPoints.get(i + 1);
                p.mControl2.set(c2.x, c2.y);
            }
        }
        // Appends the points after the last anchor. With 10 points, anchors 0 and 3 are kept and
        // indices 6 to 9 are appended.
        for (int j = mPoints.size() - i; j > 0; j--) {
            points.add(mPoints.get(mPoints.size() - j));
        }

        // Replaces the list, then marks the first point START and the last END.
        mPoints = points;
        mPoints.get(0).mProp = BezierPoint.PROP.START;
        mPoints.get(mPoints.size() - 1).mProp = BezierPoint.PROP.END;
    }

    public void appendLine(FreehandLine2 segment, final boolean smooth) {
        FreehandLine2 clone = null;
        try {
            clone = segment.clone();
            if (smooth) clone.smooth();

            // The join point is no longer an end, so the two pieces read as one line.
            getLastPoint().mProp = BezierPoint.PROP.NO;
            mPoints.addAll(clone.mPoints);

            updatePath(true);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    public void prependLine(FreehandLine2 segment, final boolean smooth) {
        FreehandLine2 clone = null;
        try {
            clone = segment.clone();
            if (smooth) clone.smooth();

            getFirstPoint().mProp = BezierPoint.PROP.NO;
            // The prepended piece's last point and this line's first point are both set to NO
            // before the clone's points go in front.
            clone.getLastPoint().mProp = BezierPoint.PROP.NO;
            mPoints.addAll(0, clone.mPoints);

            updatePath(true);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }
}
