/*
 * Draws a Bezier curve in one of several modes. FILL and CIRCLE fill it with the fill colour, and
 * LINE and BRUSH stroke it with the stroke colour. SQUARE both fills and strokes it with the fill
 * colour; when that colour is translucent it draws into an offscreen layer first. Geometry changes
 * go to the curve itself, through shiftBy or the ICommand shared matrix, and scaling also scales
 * the stroke width. The static paints are reconfigured on every draw because all instances share
 * them.
 */
package com.renlario.stickman.editor2.fingerpaint.commands;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.renlario.stickman.editor2.fingerpaint.FingerPaint;
import com.renlario.stickman.editor2.tools.shapes.BezierCurve;

public class PathCommand implements ICommand {

    public BezierCurve mBezierCurve;

    private static Paint sOpPaint = new Paint();
    /**
     * Only its alpha is set; it controls how the SQUARE offscreen layer is blended back onto the
     * canvas.
     */
    private static Paint sLayerOpPaint = new Paint();
    /**
     * Scratch rect for the layer bounds, reused across draws.
     */
    private static RectF sOpsRect = new RectF();
    FingerPaint.DRAW_MODE mMode = FingerPaint.DRAW_MODE.BRUSH;

    static {
        sOpPaint.setAntiAlias(true);
        sOpPaint.setDither(true);
        sOpPaint.setStrokeJoin(Paint.Join.ROUND);
        sOpPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public PathCommand(BezierCurve path, FingerPaint.DRAW_MODE mode) {
        this.mBezierCurve = path;
        mMode = mode;
    }

    @Override
    public String toString(){
        return "color " + Integer.toHexString(mBezierCurve.mFillColor) + ", width " + mBezierCurve.mStrokeWidth + ", mode " + mMode.name();
    }
    @Override
    public FingerPaint.DRAW_MODE mode() {
        return mMode;
    }

    @Override
    public RectF boundingBox() {
        RectF bbox = new RectF();
        Path pth = mBezierCurve.updatePath(false);
        pth.computeBounds(bbox, true);

        // Grows the exact path bounds by half the stroke plus 1 px. For example, width 8 turns
        // (10,10,50,50) into (5,5,55,55).
        float dx = -(mBezierCurve.mStrokeWidth/2 + 1);
        float dy = -(mBezierCurve.mStrokeWidth/2 + 1);

        bbox.inset(dx, dy);
        return bbox;
    }

    @Override
    public void draw(Canvas canvas, float[] shift) {
        // The shift is applied before the null check, and the matching undo at the end runs in
        // every case.
        if (shift != null) canvas.translate(shift[0], shift[1]);
        if (mBezierCurve != null) {
            Path pth = mBezierCurve.updatePath(false);
            switch (mMode) {
                case FILL:
                case CIRCLE: {
                    sOpPaint.setColor(mBezierCurve.mFillColor);
                    sOpPaint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(pth, sOpPaint);

                    break;
                }

                case SQUARE: {
                    // Splits the fill colour into its alpha and an opaque version. For example,
                    // 0x80FF0000 gives alpha 128 and opaque 0xFFFF0000.
                    int alpha = (mBezierCurve.mFillColor >> 24) & 255;
                    int opaque = 0x00FFFFFF & mBezierCurve.mFillColor;

                    opaque = opaque | 255 << 24;

                    sOpPaint.setColor(opaque);
                    sOpPaint.setStrokeWidth(mBezierCurve.mStrokeWidth);

                    // A fully opaque colour can be stroked and filled straight onto the canvas.
                    if (alpha == 255) {
                        sOpPaint.setColor(opaque);

                        if (mMode == FingerPaint.DRAW_MODE.SQUARE) {
                            sOpPaint.setStyle(Paint.Style.STROKE);
                            canvas.drawPath(pth, sOpPaint);
                        }

                        sOpPaint.setStyle(Paint.Style.FILL);
                        canvas.drawPath(pth, sOpPaint);

                    } else {
                        // 1. draw with opaque color to a new layer, then
                        // 2. the layer is composited onto the background with the original alpha

                        sLayerOpPaint.setAlpha(alpha);
                        // Layer bounds are the path bounds padded by the full stroke width, which
                        // covers the stroke's outer half.
                        pth.computeBounds(sOpsRect,false);
                        sOpsRect.inset(-sOpPaint.getStrokeWidth(), -sOpPaint.getStrokeWidth());
                        // Android 9+ accepts only ALL_SAVE_FLAG
                        canvas.saveLayer(sOpsRect,sLayerOpPaint, Canvas.ALL_SAVE_FLAG);
                        // Inside the layer, fill and stroke overlap at full opacity, so the
                        // overlap does not blend twice and look darker once composited.
                        sOpPaint.setStyle(Paint.Style.FILL);
                        canvas.drawPath(pth, sOpPaint);
                        if (mMode == FingerPaint.DRAW_MODE.SQUARE) {
                            sOpPaint.setStyle(Paint.Style.STROKE);
                            canvas.drawPath(pth, sOpPaint);
                        }
                        // restore composites the layer through sLayerOpPaint, applying the
                        // original alpha once to the whole shape.
                        canvas.restore();
                    }

                    break;
                }

                case LINE:
                case BRUSH: {
                    // These modes use the curve's stroke colour, not the fill colour used above.
                    sOpPaint.setColor(mBezierCurve.mStrokeColor);
                    sOpPaint.setStrokeWidth(mBezierCurve.mStrokeWidth);
                    sOpPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(pth, sOpPaint);

                    break;
                }

                // Any other mode draws nothing.
                default: break;
            }
        }
        if (shift != null) canvas.translate(-shift[0], -shift[1]);
    }

    @Override
    public void offset(float dx, float dy) {
        mBezierCurve.shiftBy(dx, dy);
    }

    @Override
    public void rotate(float degree, float[] boundingBoxCenter) {
        mOpsMatrix.reset();
        mOpsMatrix.setRotate(degree, boundingBoxCenter[0], boundingBoxCenter[1]);
        mBezierCurve.transform(mOpsMatrix);
    }

    @Override
    public void scale(float sk, float[] boundingBoxCenter) {
        // Width is scaled along with the geometry, as in EraseCommand, so a width 4 stroke scaled
        // by 2 draws at width 8.
        mBezierCurve.mStrokeWidth *= sk;
        mOpsMatrix.reset();
        mOpsMatrix.setScale(sk, sk, boundingBoxCenter[0], boundingBoxCenter[1]);
        mBezierCurve.transform(mOpsMatrix);
    }

    @Override
    public PathCommand copy() {
        // Deep-copies the curve and keeps the same mode.
        return new PathCommand(this.mBezierCurve.copy(), this.mMode);
    }
}
