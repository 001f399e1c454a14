/*
 * An ellipse shape defined by a centre point and a dragged point: setStart fixes the centre, and
 * setRadius rebuilds the path as the oval in a box mirrored around that centre. Each transform
 * sets mOpsMatrix, moves the centre through it, applies it to the path and then refreshes the
 * bounding box.
 */
package com.renlario.stickman.editor2.tools.shapes;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class Oval extends Shape {

    private PointF mCenterPoint = new PointF();

    @Override
    public Path updatePath(boolean byTouch) {
        mBb.update();
        return mPath;
    }

    @Override
    protected void mapPoints() {
        float[] f = {mCenterPoint.x, mCenterPoint.y};
        mOpsMatrix.mapPoints(f);
        mCenterPoint.x = f[0];
        mCenterPoint.y = f[1];
    }

    @Override
    public boolean containsQuick(float x, float y) {
        return mBb.contains(x, y);
    }

    @Override
    public void shiftBy(float shDx, float shDy) {
        mOpsMatrix.setTranslate(shDx, shDy);
        mapPoints();
        mPath.transform(mOpsMatrix);
        updatePath(false);
    }

    @Override
    public void rotate(float angle) {
        mOpsMatrix.setRotate(angle, mBb.getCenter().x, mBb.getCenter().y);
        mapPoints();
        mPath.transform(mOpsMatrix);
        updatePath(false);
    }

    @Override
    public void scale(float fX, float fY) {
        // Shrinking on an axis is refused once that bounding-box side is below 65 (side - 40 <
        // 25). For example, a width of 60 forces fX to 1, while growing is always allowed.
        if (fX < 1 && mBb.getWidth() - 40 < 25)
            fX = 1;

        if (fY < 1 && mBb.getHeight() - 40 < 25)
            fY = 1;

        // postScale composes onto the current matrix, so the matrix is reset first to drop any
        // earlier translate or rotate.
        mOpsMatrix.reset();

        mOpsMatrix.postScale(fX, fY, mBb.getCenter().x, mBb.getCenter().y);

        mapPoints();
        mPath.transform(mOpsMatrix);
        updatePath(false);
    }

    public void setStart(PointF startPoint) {
        // Stores the caller's PointF itself, so mapPoints later writes transforms into that same
        // object.
        mCenterPoint = startPoint;
    }

    public void setRadius(PointF currentPoint) {
        mPath.reset();
        // Absolute offsets let the drag go in any direction. For example, centre (100,100) and
        // touch (130,80) give the box 70..130 by 80..120.
        float dx = Math.abs(currentPoint.x - mCenterPoint.x);
        float dy = Math.abs(currentPoint.y - mCenterPoint.y);
        RectF bounds = new RectF();
        bounds.bottom = mCenterPoint.y + dy;
        bounds.top = mCenterPoint.y - dy;
        bounds.right = mCenterPoint.x + dx;
        bounds.left = mCenterPoint.x - dx;
        mPath.addOval(bounds, Path.Direction.CW);
    }

    /**
     * The copy gets its own centre point and path, so transforming it leaves this oval unchanged.
     */
    public Oval copy() {
        Oval o = new Oval();
        o.mCenterPoint = new PointF();
        o.mCenterPoint.set(mCenterPoint);
        o.mPath = new Path(this.mPath);
        return o;
    }
}
