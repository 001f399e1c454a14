/*
 * An ImageView base that keeps a matrix mapping scene points to screen points, along with its
 * inverse, for panning and zooming. The scale is the screen multiplier times mScaleKoeff, plus
 * fixed offsets added after a reset. shift, both resetViewport forms and simpleScale each rebuild
 * mMatrix and then re-invert it, so inverseTransform keeps mapping screen points back. Subclasses
 * can adjust panning through modShift and the base scale through getMultiplier.
 */
package com.renlario.stickman.editor2.widget2.core;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lansatro.commons.utils.MatrixUtils;
import com.lansatro.commons.utils.ScrProps;

public abstract class NavigableView extends ImageView {

    /**
     * Read from ScrProps once, when the class is loaded.
     */
    private static final int DEF_VIEWPORT_W = ScrProps.screenWidth;

    private static final int DEF_VIEWPORT_H = ScrProps.screenHeight;


    public static float MAX_ZOOM = 2.10f;
    public static float MIN_ZOOM = 0.6f;

    public float mScaleKoeff = 1f;

    public Matrix mMatrix = new Matrix();
    protected Matrix mInvertMatrix = new Matrix();

    public float[] mViewport = new float[2];

    public NavigableView(Context context) {
        super(context);
    }

    public NavigableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The constructors never call this, so a subclass must call it itself to size the viewport to
     * the screen and set the plain base scale.
     */
    protected void init() {
        mViewport = new float[]{DEF_VIEWPORT_W, DEF_VIEWPORT_H};

        mMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);
        mMatrix.invert(mInvertMatrix);
    }

    /**
     * This initializer calls getMultiplier while this class builds its fields, so a subclass
     * override runs before the subclass's own field initializers.
     */
    public float mDefaultMultiplier = getMultiplier();


    protected float getMultiplier() {
        return ScrProps.getMultiplier();
    }


    /**
     * modShift may change the delta; the translation is applied after the scale, so it is in
     * screen pixels.
     */
    public void shift(float dx, float dy) {
        float[] delta = modShift(dx, dy);
        dx = delta[0];
        dy = delta[1];
        mMatrix.postTranslate(dx, dy);
        mMatrix.invert(mInvertMatrix);
        invalidate();
    }

    protected float[] modShift(float dx, float dy) {
        return new float[]{dx, dy};
    }
    
    public float mConstantXOffset = 0f;
    public float mConstantYOffset = 0f;

    /**
     * The offsets persist and are added again by every later reset through resetMatrix.
     */
    public void resetViewport(int constantXOffset, int constantYOffset) {
        mConstantXOffset = constantXOffset;
        mConstantYOffset = constantYOffset;
        resetViewport();
    }


    public void resetViewport() {
        mScaleKoeff = 1f;
        mMatrix.set(resetMatrix());
        mMatrix.invert(mInvertMatrix);
        postInvalidate();
    }

    public void resetViewport(float scale) {
        mScaleKoeff = scale;
        mMatrix.set(resetMatrix());
        mMatrix.invert(mInvertMatrix);
        postInvalidate();
    }


    /**
     * With a multiplier of 2, mScaleKoeff 1.5 and offsets (10, 20), scene point (1, 1) maps to (3
     * + 10, 3 + 20) = (13, 23).
     */
    public Matrix resetMatrix() {
        Matrix matrix = MatrixUtils.matrix();
        matrix.reset();
        matrix.setScale(mDefaultMultiplier * mScaleKoeff, mDefaultMultiplier * mScaleKoeff);
        matrix.postTranslate(mConstantXOffset, mConstantYOffset);
        return matrix;
    }

    public float sceneScale() {
        return mDefaultMultiplier * mScaleKoeff;
    }

    protected void transform(float[] pts) {
        mMatrix.mapPoints(pts);
    }

    public void inverseTransform(float[] pts) {
        mInvertMatrix.mapPoints(pts);
    }

    /**
     * A null correction matrix returns before anything changes, including mScaleKoeff. setScale
     * drops the old translation, and the correction then moves evPoint back to where
     * correctCenterMatrix put it. For example, with multiplier 1, an old identity matrix and a new
     * scale of 2, point (100, 100) would land at (200, 200), so dx = dy = -100 keeps it at (100,
     * 100).
     */
    public void simpleScale(float scale, float[] evPoint, Matrix correctCenterMatrix) {
        if (correctCenterMatrix == null)
            return;

        mScaleKoeff = scale;
        mMatrix.setScale(mScaleKoeff * mDefaultMultiplier, mScaleKoeff * mDefaultMultiplier);

        // keep the event point fixed on screen: compare its position under the old and new matrices
        float[] lft = new float[2];
        lft[0] = evPoint[0];
        lft[1] = evPoint[1];
        correctCenterMatrix.mapPoints(lft);
        float[] rht = new float[2];
        rht[0] = evPoint[0];
        rht[1] = evPoint[1];

        transform(rht);

        float dx = lft[0] - rht[0];
        float dy = lft[1] - rht[1];

        mMatrix.postTranslate(dx, dy);

        mMatrix.invert(mInvertMatrix);
        invalidate();

    }

}
