/*
 * Holds the pan and zoom of a SurfaceView as one Matrix, mMatrix, which maps content coordinates
 * to screen coordinates, and its inverse mInvertMatrix, which maps touches back. Each method that
 * changes mMatrix re-inverts it right after, so the two stay in step. mScaleKoeff tracks zoom
 * relative to mDefaultMultiplier, the base scale read at construction. zoom and unzoom change it
 * by fixed factors within MIN_ZOOM and MAX_ZOOM, while simpleScale and setScale set it outright.
 */
package com.renlario.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.lansatro.commons.utils.ScrProps;

/**
 * Базовый SurfaceView, позволяющий масштабировать и двигать изображение.
 */
public abstract class NavigableSurfaceView extends SurfaceView {
    /**
     * Read once when the class is initialized, so later changes to the ScrProps screen size do not
     * reach these defaults.
     */
    private static final int DEF_VIEWPORT_W = ScrProps.screenWidth;
    private static final int DEF_VIEWPORT_H = ScrProps.screenHeight;

    public static float MAX_ZOOM = 2.1f;
    public static float MIN_ZOOM = 0.6f;

    /**
     * Kept alongside the matrix rather than read from it, so every scale change here must update
     * it too; 1 means no user zoom.
     */
    public float mScaleKoeff = 1f;

    protected Matrix mMatrix = new Matrix();
    protected Matrix mInvertMatrix = new Matrix();

    /**
     * Задает размеры вьюпорта
     */
    protected float[] mViewport = new float[2];
    /**
     * Added on reset after the default scale, so it is in screen pixels and is not scaled.
     */
    protected int mConstantXOffset = 0;
    protected int mConstantYOffset = 0;
    protected float mDefaultMultiplier = 1f;
    /**
     * Factors for one zoom or unzoom step; 1.1 × 0.9 = 0.99, so a zoom followed by an unzoom does
     * not land exactly back.
     */
    protected static float ZOOM_KOEFF = 1.1f;
    protected static float UNZOOM_KOEFF = 0.9f;

    public NavigableSurfaceView(Context context) {
        super(context);
        // getMultiplier is overridable and runs during construction, before a subclass's own field
        // initializers.
        mDefaultMultiplier = getMultiplier();
    }

    public NavigableSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDefaultMultiplier = getMultiplier();
    }

    protected void init() {
        // The constructors do not call this, so until it runs mViewport is zero-sized and mMatrix
        // is the identity.
        mViewport = new float[] { DEF_VIEWPORT_W, DEF_VIEWPORT_H };
        mMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);

        mMatrix.invert(mInvertMatrix);
    }

    protected float getMultiplier() {
        return ScrProps.getMultiplier();
    }

    /**
     * Сдвигает картинку (сложением переданных значений со сдвигом в матрице)
     */
    public void shift(float x, float y) {
        float[] matValues = new float[9];
        mMatrix.getValues(matValues);
        // Indices 2 and 5 of the 3×3 values are the x and y translation; the int cast drops the
        // fraction before the limit checks.
        int shiftx = (int) matValues[2];
        int shifty = (int) matValues[5];
        // Further right moves are refused once the translation passes half the screen width, and
        // further left moves once it is below minus half. For example, with width 1000 and
        // translation 600, x = 10 becomes 0 while x = -10 still passes. The same rule applies to
        // y.
        if ((shiftx > ScrProps.screenWidth - ScrProps.screenWidth * 0.5) && (x > 0)) {
            x = 0;
        } else if ((shiftx < -ScrProps.screenWidth * 0.5) && (x < 0)) {
            x = 0;
        }
        if ((shifty > ScrProps.screenHeight - ScrProps.screenHeight * 0.5) && (y > 0)) {
            y = 0;
        } else if ((shifty < -ScrProps.screenHeight * 0.5) && (y < 0)) {
            y = 0;
        }
        // postTranslate works in screen pixels, so the step size does not depend on the current
        // zoom.
        mMatrix.postTranslate(x, y);

        mMatrix.invert(mInvertMatrix);
        invalidate();
    }

    /**
     * Сбрасывает масштаб, двиг — в начальное положение
     */
    public void resetViewport() {
        mScaleKoeff = 1f;
        mMatrix.reset();
        // Scale comes first and the offset is post-translated, so the offset is not multiplied;
        // postInvalidate, unlike invalidate, may be called off the UI thread.
        mMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);
        mMatrix.postTranslate(mConstantXOffset, mConstantYOffset);
        mMatrix.invert(mInvertMatrix);
        postInvalidate();
    }

    /**
     * Увеличивает размеры картинки
     */
    public boolean zoom() {
        // From 1, seven steps reach about 1.949, and the eighth (about 2.144) is refused.
        if (mScaleKoeff * ZOOM_KOEFF > MAX_ZOOM) {
            return false;
        }
        mScaleKoeff *= ZOOM_KOEFF;
        // postScale without a pivot scales about the screen origin, so the translation grows with
        // the picture.
        mMatrix.postScale(ZOOM_KOEFF, ZOOM_KOEFF);
        mMatrix.invert(mInvertMatrix);
        invalidate();
        return true;
    }

    /**
     * Уменьшает размеры картинки
     */
    public boolean unzoom() {
        // From 1, four steps reach about 0.656, and the fifth (about 0.590) falls below MIN_ZOOM
        // and is refused.
        if (mScaleKoeff * UNZOOM_KOEFF < MIN_ZOOM) {
            return false;
        }
        mScaleKoeff *= UNZOOM_KOEFF;
        mMatrix.postScale(UNZOOM_KOEFF, UNZOOM_KOEFF);
        mMatrix.invert(mInvertMatrix);
        invalidate();
        return true;
    }

    /**
     * Maps x,y pairs in place from content space to screen space.
     */
    protected void transform(float[] points) {
        mMatrix.mapPoints(points);
    }

    /**
     * Maps screen points, such as touch positions, back into content space in place.
     */
    public void inverseTransform(float[] points) {
        mInvertMatrix.mapPoints(points);
    }

    /**
     * Задает масштаб, сохраняя положение точки фокуса относительно матрицы calc
     *
     * @param koeff
     *            определяет значение zoom'a
     * @param focus
     *            определяет координаты фокуса
     */
    public void simpleScale(float koeff, float[] focus, Matrix calc) {
        if (calc == null) {
            return;
        }
        mScaleKoeff = koeff;
        float[] argv = new float[9];
        mMatrix.getValues(argv);
        float offsetX = argv[2];
        float offsetY = argv[5];
        // setScale drops the old translation, and the focus correction below rebuilds it.
        mMatrix.setScale(mScaleKoeff * mDefaultMultiplier, mScaleKoeff * mDefaultMultiplier);
        float[] before = new float[] { focus[0], focus[1] };
        calc.mapPoints(before);
        float[] after = new float[] { focus[0], focus[1] };
        mMatrix.mapPoints(after);
        // This is where calc puts the focus minus where the bare scale puts it. With calc as
        // identity, focus (100,100), koeff 2 and multiplier 1, it gives (100,100) − (200,200) =
        // (−100,−100), so the focus stays at (100,100).
        before[0] -= after[0];
        before[1] -= after[1];
        mMatrix.postTranslate(before[0], before[1]);
        mMatrix.invert(mInvertMatrix);

    }

    /**
     * приводит масштабирование к определенному Scale, центрируя вьюпорт на экране
     * @param scale
     */
    public void setScale(float scale) {
        mScaleKoeff = scale;
        // Unlike simpleScale, this scale is not multiplied by mDefaultMultiplier.
        mMatrix.setScale(mScaleKoeff, mScaleKoeff);
        // Centers the scaled viewport: with a screen 1000 wide, viewport 1000 and scale 0.5, (1000
        // − 500) / 2 gives 250 on each side.
        float offsetX = (ScrProps.screenWidth - (mViewport[0]) * mScaleKoeff) / 2;
        float offsetY = (ScrProps.screenHeight - (mViewport[1]) * mScaleKoeff) / 2;
        mMatrix.postTranslate(offsetX, offsetY);
        mMatrix.invert(mInvertMatrix);
        invalidate();
    }

}
