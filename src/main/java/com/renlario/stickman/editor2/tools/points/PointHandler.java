/*
 * A square hit box centred on a DraggablePoint, sized so it keeps the same on-screen size at any
 * zoom. updateBB reads the scale factor from CommandsManager.sInstance, so that instance must
 * exist before any point or handler is built.
 */
package com.renlario.stickman.editor2.tools.points;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.renlario.stickman.editor2.vector.CommandsManager;

public class PointHandler {
    public DraggablePoint mPoint;

    public static Paint sPaint = new Paint();
    static {
        sPaint.setColor(Color.YELLOW);
        sPaint.setStyle(Paint.Style.STROKE);
        sPaint.setStrokeWidth(4);
    }

    public boolean mExtraSize = false;

    public PointHandler(DraggablePoint mPoint) {
        this.mPoint = mPoint;
        updateBB();
    }

    public PointHandler(DraggablePoint mPoint, float side) {
        this.mPoint = mPoint;
        DEFAULT_BB_SIDE = side;
        mSide = side;
        updateBB();
    }

    /**
     * Field initializers run before the constructor body, so the side constructor replaces this
     * 70.
     */
    private float DEFAULT_BB_SIDE = 70;
    private float mSide = DEFAULT_BB_SIDE;
    public RectF mBb = new RectF();

    /**
     * With factor 2 and base 70, the side is 35 (70 with mExtraSize) and the box spans x-17.5 to
     * x+17.5. The shared sPaint stroke becomes 2.
     */
    public void updateBB() {
        float factor = CommandsManager.sInstance.getScaleFactor();
        if(mExtraSize) mSide = 2 * DEFAULT_BB_SIDE / factor;
        else mSide = DEFAULT_BB_SIDE / factor;
        sPaint.setStrokeWidth(4/factor);
        float mat_x = mPoint.x;
        float mat_y = mPoint.y;

        mBb.set(mat_x - mSide / 2, mat_y - mSide / 2,
                mat_x + mSide / 2, mat_y + mSide / 2);
    }

    public float getSize(){
        return mSide;
    }

    public DraggablePoint getPoint(){
        return mPoint;
    }
}
