/*
 * A control handle of a cubic Bezier anchor: a draggable point that keeps a reference to its
 * master BezierPoint and measures itself relative to it.
 */
package com.renlario.stickman.editor2.tools.points;

import com.renlario.stickman.editor2.utils.MathUtils;

public class BezierControl extends DraggablePoint {
    private BezierPoint mMaster;

    public BezierControl(BezierPoint master, float x, float y) {
        super(x, y);
        mMaster = master;
    }

    public BezierPoint getMaster() {
        return mMaster;
    }

    public void setMaster(BezierPoint master) {
        mMaster = master;
    }

    /**
     * Handle length is the distance to the master, so it is zero right after reset.
     */
    public float getLength() {
        return MathUtils.getLength(x, y, mMaster.x, mMaster.y);
    }

    /**
     * Offset from master to handle as {dx, dy}; master (10,10) and handle (13,14) give {3,4},
     * length 5.
     */
    public float[] getVector() {
        return new float[]{x - mMaster.x, y - mMaster.y};
    }

    @Override
    public DraggablePoint.TYPE getType() {
        return DraggablePoint.TYPE.CONTROL;
    }

    public void reset(){
        set(mMaster.x ,mMaster.y);
    }

    @Override
    public boolean isControl() {
        return true;
    }
}
