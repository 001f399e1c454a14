/*
 * A PointF with an integer identity, a PointHandler hit box and per-axis pin flags, serving as the
 * base for the editor's points. Ids come from a static counter unless a constructor is given one,
 * which is how copies keep the source id. Equality and hash use only that id, so a copy equals its
 * original whatever its coordinates. Each constructor builds the handler before calling
 * updateHandlers, and map refreshes the box after moving the point.
 */
package com.renlario.stickman.editor2.tools.points;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.renlario.stickman.editor2.utils.MathUtils;

import java.util.Objects;

public class DraggablePoint extends PointF {
    public enum TYPE {DRAGGABLE, BEZIER, CONTROL, INTERACTIVE}
    private static int ID_COUNT = 0;
    public PointHandler mHandler;
    public final int mId;

    public boolean mXPinned = false;
    public boolean mYPinned = false;

    /**
     * Scratch buffer reused by map, so each transform needs no new array.
     */
    private float[] mOps = new float[2];

    public DraggablePoint() {
        this(ID_COUNT++);
    }

    protected DraggablePoint(int id) {
        mId = id;
        mHandler = new PointHandler(this);
        updateHandlers();
    }

    public DraggablePoint(float x, float y) {
        this(ID_COUNT++, x, y);
    }

    public DraggablePoint(int id, float x, float y) {
        super(x, y);
        mId = id;
        mHandler = new PointHandler(this);
        updateHandlers();
    }

    public DraggablePoint(PointF point) {
        this(ID_COUNT++, point.x, point.y);
    }

    public void updateHandlers() {
        mHandler.updateBB();
    }

    public void map(Matrix matrix) {
        mOps[0] = x;
        mOps[1] = y;
        matrix.mapPoints(mOps);
        set(mOps[0], mOps[1]);
        updateHandlers();
    }

    public float distanceTo(PointF point) {
        return MathUtils.getLength(x, y, point.x, point.y);
    }

    public DraggablePoint.TYPE getType() {
        return DraggablePoint.TYPE.DRAGGABLE;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof DraggablePoint) && (mId == ((DraggablePoint) o).mId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId);
    }

    public boolean isControl() {
        return false;
    }
}
