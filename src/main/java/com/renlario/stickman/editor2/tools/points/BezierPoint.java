/*
 * A Bezier anchor point that owns two BezierControl handles mastered by this point, and carries a
 * PROP tag. Constructors place both handles on the anchor unless withControls is false, in which
 * case they stay null. Copies get new handle objects set to the source handle coordinates, not
 * shared ones. Moving through map or refreshing hit boxes is passed on to both handles after the
 * anchor itself.
 */
package com.renlario.stickman.editor2.tools.points;

import android.graphics.Matrix;
import android.graphics.PointF;

public class BezierPoint extends DraggablePoint {
    public enum PROP {START, NO, END}
    public BezierControl mControl1, mControl2;
    public PROP mProp = PROP.NO;

    public BezierPoint(float x, float y) {
        super(x, y);
        ensureControlPoints();
    }

    public BezierPoint(PointF point) {
        super(point.x, point.y);
        ensureControlPoints();
    }

    public BezierPoint(PointF point, boolean withControls) {
        super(point.x, point.y);
        if(withControls) ensureControlPoints();
    }

    public BezierPoint(BezierPoint mPoint) {
        super(mPoint.x, mPoint.y);
        mProp = mPoint.mProp;

        ensureControlPoints();
        mControl1.set(mPoint.mControl1.x, mPoint.mControl1.y);
        mControl2.set(mPoint.mControl2.x, mPoint.mControl2.y);
    }

    public BezierPoint(int id, BezierPoint copy) {
        super(id, copy.x, copy.y);
        mProp = copy.mProp;

        ensureControlPoints();
        mControl1.set(copy.mControl1.x, copy.mControl1.y);
        mControl2.set(copy.mControl2.x, copy.mControl2.y);
    }

    public void ensureControlPoints(){
        if(mControl1 == null) mControl1 = new BezierControl(this, x, y);
        if(mControl2 == null) mControl2 = new BezierControl(this, x, y);
    }

    public BezierPoint copy(){
        return new BezierPoint(mId, this);
    }

    /**
     * The null checks are needed because the DraggablePoint constructor calls this before the
     * control fields are assigned, and the withControls=false constructor leaves them null.
     */
    @Override
    public void updateHandlers() {
        super.updateHandlers();
        if(mControl1 != null) mControl1.updateHandlers();
        if(mControl2 != null) mControl2.updateHandlers();
    }

    @Override
    public void map(Matrix matrix) {
        super.map(matrix);
        if(mControl1 != null) mControl1.map(matrix);
        if(mControl2 != null) mControl2.map(matrix);
    }

    @Override
    public String toString() {
        return "BezierPoint(" + x + ", " + y + ")";
    }

    @Override
    public DraggablePoint.TYPE getType() {
        return DraggablePoint.TYPE.BEZIER;
    }

    /**
     * Sharp means both handles lie under one unit from the anchor, as after reset; both controls
     * must exist.
     */
    public boolean isSharp() {
        return distanceTo(mControl1) < 1 && distanceTo(mControl2) < 1;
    }
}
