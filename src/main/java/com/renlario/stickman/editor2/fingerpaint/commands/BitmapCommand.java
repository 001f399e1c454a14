/*
 * Draws a bitmap through an accumulated Matrix, with an optional colour filter. Moves, rotations
 * and scales are post-concatenated onto that matrix, so the bitmap's pixels are never resampled by
 * these operations. The bounding box is the bitmap's rectangle mapped through the same matrix.
 */
package com.renlario.stickman.editor2.fingerpaint.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.renlario.stickman.editor2.fingerpaint.FingerPaint;

public class BitmapCommand implements ICommand {

    public Bitmap mBitmap;
    public String mName = "";
    /**
     * Stays null when the two- or one-argument constructor is used, which means no filter is
     * applied.
     */
    private ColorFilter mColorFilter;

    public Matrix mTransform = new Matrix();
    /**
     * Shared by all instances; draw sets the filter and clears it again so the next bitmap does
     * not inherit it.
     */
    private static Paint sOpPaint = new Paint();

    public BitmapCommand(Bitmap b, float x, float y, ColorFilter cf){
        mBitmap = b;
        mTransform.setTranslate(x,y);
        mColorFilter = cf;
    }

    public BitmapCommand(Bitmap b, float x, float y){
        mBitmap = b;
        mTransform.setTranslate(x,y);
    }

    public BitmapCommand(Bitmap b){
        mBitmap = b;
    }

    @Override
    public FingerPaint.DRAW_MODE mode() {
        return FingerPaint.DRAW_MODE.BITMAP;
    }

    @Override
    public RectF boundingBox() {
        // A null bitmap gives a zero-size rect at the transformed origin. For example, a 100x50
        // bitmap translated by (10,20) maps to (10,20,110,70).
        RectF bbox = new RectF(0, 0, mBitmap==null?0:mBitmap.getWidth(), mBitmap==null?0:mBitmap.getHeight());
        mTransform.mapRect(bbox);
        return bbox;
    }

    @Override
    public void draw(Canvas canvas, float[] shift) {
        if (mBitmap == null) return;
        sOpPaint.setColorFilter(mColorFilter);

        // The shift is applied to the canvas only for this draw and undone right after, so
        // mTransform is untouched.
        if (shift != null) canvas.translate(shift[0], shift[1]);
        canvas.drawBitmap(mBitmap, mTransform, sOpPaint);
        if (shift != null) canvas.translate(-shift[0], -shift[1]);
        sOpPaint.setColorFilter(null);
    }

    @Override
    public void offset(float dx, float dy) {
        // Post-translation applies after the existing rotation or scale, so dx and dy are in
        // canvas coordinates.
        mTransform.postTranslate(dx, dy);
    }

    @Override
    public void rotate(float degree, float[] boundingBoxCenter) {
        mTransform.postRotate(degree, boundingBoxCenter[0], boundingBoxCenter[1]);
    }

    @Override
    public void scale(float sk, float[] boundingBoxCenter) {
        mTransform.postScale(sk, sk, boundingBoxCenter[0], boundingBoxCenter[1]);
    }

    @Override
    public BitmapCommand copy() {
        // The copy gets its own immutable ARGB_8888 pixel copy and its own matrix, but shares the
        // same ColorFilter object.
        BitmapCommand cmd = new BitmapCommand(mBitmap == null ? null : mBitmap.copy(Bitmap.Config.ARGB_8888, false));
        cmd.mTransform.set(this.mTransform);
        cmd.mColorFilter = this.mColorFilter;
        return cmd;
    }
}
