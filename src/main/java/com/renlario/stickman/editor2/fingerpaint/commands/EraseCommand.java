/*
 * Erases along a Bezier stroke by drawing it with a CLEAR transfer mode, which makes the covered
 * pixels transparent. Moves go through the curve's shiftBy. Rotations and scales go through the
 * ICommand shared matrix passed to the curve's transform, and scaling also scales the stroke
 * width.
 */
package com.renlario.stickman.editor2.fingerpaint.commands;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.renlario.stickman.editor2.fingerpaint.FingerPaint;
import com.renlario.stickman.editor2.tools.shapes.BezierCurve;

public class EraseCommand implements ICommand {

    public BezierCurve mBezierCurve;

    /**
     * Static and shared by every erase command; draw sets the width and style each time because
     * another command may have changed them.
     */
    private static Paint sOpPaint = new Paint();

    static {
        sOpPaint.setAntiAlias(true);
        sOpPaint.setDither(true);
        sOpPaint.setStrokeJoin(Paint.Join.ROUND);
        sOpPaint.setStrokeCap(Paint.Cap.ROUND);

        // With CLEAR the source colour does not matter, and the stroked pixels become fully
        // transparent.
        sOpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public EraseCommand(BezierCurve path) {
        this.mBezierCurve = path;
    }

    @Override
    public FingerPaint.DRAW_MODE mode() {
        return FingerPaint.DRAW_MODE.ERASE;
    }

    @Override
    public RectF boundingBox() {
        RectF bbox = new RectF();
        // These bounds come from the path geometry only and do not include the stroke width.
        Path pth = mBezierCurve.updatePath(false);
        pth.computeBounds(bbox, true);
        return bbox;
    }

    @Override
    public void draw(Canvas canvas, float[] shift) {
        if (mBezierCurve != null) {
            Path pth = mBezierCurve.updatePath(false);
            sOpPaint.setStrokeWidth(mBezierCurve.mStrokeWidth);
            sOpPaint.setStyle(Paint.Style.STROKE);
            sOpPaint.setColor(0xFFffffff);
            // The shift is added to the canvas just for this stroke and removed afterwards.
            if (shift != null) canvas.translate(shift[0], shift[1]);
            canvas.drawPath(pth, sOpPaint);
            if (shift != null) canvas.translate(-shift[0], -shift[1]);
        }
    }

    @Override
    public void offset(float dx, float dy) {
        mBezierCurve.shiftBy(dx, dy);
    }

    @Override
    public void rotate(float degree, float[] boundingBoxCenter) {
        // The matrix is shared with every other command, so it is rebuilt on each call to keep an
        // earlier operation from leaking in.
        mOpsMatrix.reset();
        mOpsMatrix.setRotate(degree, boundingBoxCenter[0], boundingBoxCenter[1]);
        mBezierCurve.transform(mOpsMatrix);
    }

    @Override
    public void scale(float sk, float[] boundingBoxCenter) {
        // Width scales with the geometry; for example, width 10 with sk 1.5 becomes 15, so the
        // erased band keeps its proportion.
        mBezierCurve.mStrokeWidth *= sk;
        mOpsMatrix.reset();
        mOpsMatrix.setScale(sk, sk, boundingBoxCenter[0], boundingBoxCenter[1]);
        mBezierCurve.transform(mOpsMatrix);
    }

    @Override
    public EraseCommand copy() {
        // The curve is copied, so the two commands no longer share geometry.
        return new EraseCommand(this.mBezierCurve.copy());
    }
}
