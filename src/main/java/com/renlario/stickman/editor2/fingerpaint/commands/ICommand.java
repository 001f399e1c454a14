/*
 * Contract for one drawing step: report its mode and bounds, draw with an optional temporary
 * shift, transform itself around a given centre, and deep-copy itself.
 */
package com.renlario.stickman.editor2.fingerpaint.commands;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.renlario.stickman.editor2.fingerpaint.FingerPaint;

public interface ICommand extends Cloneable {

    FingerPaint.DRAW_MODE mode();

    /**
     * As an interface field this is implicitly public static final: one Matrix shared as scratch
     * by every implementation.
     */
    Matrix mOpsMatrix = new Matrix();

    RectF boundingBox();

    void draw(Canvas canvas, float[] shift);

    void offset(float dx, float dy);

    void rotate(float degree, float[] boundingBoxCenter);

    void scale(float sk, float[] boundingBoxCenter);

    ICommand copy();

}
