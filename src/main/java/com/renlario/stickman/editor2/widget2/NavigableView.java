/*
 * ImageView-based counterpart of the same pan and zoom state: mMatrix maps content to screen,
 * mInvertMatrix maps screen points back, and each method that changes mMatrix re-inverts it. It
 * has no zoom steps or limits, and shift moves the picture without bounds. The zoom is set only
 * through simpleScale, which keeps a focus point fixed against a given matrix, and resetViewport
 * returns to the base scale plus a constant offset.
 */
package com.renlario.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lansatro.commons.utils.ScrProps;

/**
 * Масштабируемое и двигаемое изображение на основе ImageView.
 */
@Deprecated
public abstract class NavigableView extends ImageView {
    private static final int DEF_VIEWPORT_W = ScrProps.screenWidth;
    private static final int DEF_VIEWPORT_H = ScrProps.screenHeight;

    public static float MAX_ZOOM = 2.1f;
    public static float MIN_ZOOM = 0.6f;

    public float mScaleKoeff = 1f;

    protected Matrix mMatrix = new Matrix(); // Матрица
    protected Matrix mInvertMatrix = new Matrix();

    // Задает размеры вьюпорта
    protected float[] mViewport = new float[2];
    /**
     * Screen-pixel offset added after the default scale on reset.
     */
    protected int mConstantXOffset = 0;
    protected int mConstantYOffset = 0;
    protected float mDefaultMultiplier = 1f;

    protected static float ZOOM_KOEFF = 1.1f;
    protected static float UNZOOM_KOEFF = 0.9f;

    public NavigableView(Context context) {
        super(context);
        // Cached base scale; getMultiplier runs during construction, before a subclass's own
        // fields are initialized.
        mDefaultMultiplier = getMultiplier();
    }

    public NavigableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDefaultMultiplier = getMultiplier();
    }

    /**
     * The constructors do not call this, so until it runs mViewport is zero-sized and mMatrix is
     * the identity.
     */
    protected void init() {
        mViewport = new float[] { DEF_VIEWPORT_W, DEF_VIEWPORT_H };
        mMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);

        mMatrix.invert(mInvertMatrix);
    }

    protected float getMultiplier() {
        return ScrProps.getMultiplier();
    }

    /**
     * Сдвигает картинку (сложением переданных значений со сдвигом в матрице)
     * 
     * @param x
     * @param y
     */
    public void shift(float x, float y) {
        float[] matValues = new float[9];
        mMatrix.getValues(matValues);
        float shiftx = matValues[2];
        float shifty = matValues[5];
        // postTranslate adds the step in screen pixels with no bounds, so the picture can be
        // dragged fully off screen.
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
        // Reads getMultiplier() again rather than using mDefaultMultiplier; the scale is set
        // before the offset is added, so the offset stays unscaled.
        mMatrix.setScale(getMultiplier(), getMultiplier());
        mMatrix.postTranslate(mConstantXOffset, mConstantYOffset);
        mMatrix.invert(mInvertMatrix);
        postInvalidate();
    }

    /**
     * Maps x,y pairs in place from content space to screen space.
     */
    protected void transform(float[] points) {
        mMatrix.mapPoints(points);
    }

    /**
     * Maps screen points back to content space in place; this holds only because every change to
     * mMatrix re-inverts.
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
        if (calc == null) return;
        mScaleKoeff = koeff;
        float[] argv = new float[9];
        mMatrix.getValues(argv);
        float offsetX = argv[2];
        float offsetY = argv[5];
        // The matrix restarts as pure scale, and the focus correction supplies the translation.
        // For example, with calc as identity, focus (50,0) and koeff 2, after is (100,0), the
        // shift is (−50,0), and the focus stays at x 50.
        mMatrix.setScale(mScaleKoeff * mDefaultMultiplier, mScaleKoeff * mDefaultMultiplier);
        float[] before = new float[] { focus[0], focus[1] };
        calc.mapPoints(before);
        float[] after = new float[] { focus[0], focus[1] };
        mMatrix.mapPoints(after);
        before[0] -= after[0];
        before[1] -= after[1];
        mMatrix.postTranslate(before[0], before[1]);
        mMatrix.invert(mInvertMatrix);
        invalidate();
    }

}
