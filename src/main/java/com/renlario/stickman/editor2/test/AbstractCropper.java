/*
 * An ImageView that draws one bitmap through a scale, rotate and translate matrix, and lets the
 * user drag it with one finger, pinch to scale and twist two fingers to rotate. onTouchEvent
 * routes by pointer count: single touches shift the offset, and two-finger events go to
 * processMultitouch, which feeds finger angles to an extended ScaleGestureDetector whose listener
 * handles the pinch. Every change rebuilds mMatrix through updateMatrix, which also records the
 * state in mMove. During a gesture the inverse matrix is left stale and is refreshed only when the
 * gesture ends or on a direct rotate, scale or move call. Subclasses supply crop.
 */
package com.renlario.stickman.editor2.test;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.lansatro.commons.utils.ScrProps;

public abstract class AbstractCropper extends ImageView {

    /**
     * Snapshot of the current transform, refreshed by every updateMatrix call.
     */
    public static class BgMove {
        float rotate = 0;
        float[] translate = new float[2];
        float scale = 1;
        float[] center = new float[2];

        @Override
        public String toString() {
            return "r: " + rotate + " t: " + translate[0] + " " + translate[1] + " s:" + scale;
        }
    }

    /**
     * Called once at the end of each twist or pinch, with the absolute angle in degrees or the
     * absolute scale.
     */
    public interface OnTransformListener {
        void onRotate(float rotate);
        void onScale(float scale);
    }


    protected float mCenterX;
    protected float mCenterY;
    protected float mXOffset;
    protected float mYOffset;
    protected float mRotate = 0f;
    protected float mScale = 1;
    protected Bitmap mImage;
    protected Matrix mMatrix = new Matrix();
    protected Matrix mInvertMatrix = new Matrix();
    protected PaintFlagsDrawFilter mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    protected Paint mImagePaint = new Paint();
    /**
     * -1 means no anchor finger is down.
     */
    protected float mLastDownX = -1;
    protected float mLastDownY = -1;
    private float[] mTouchPoint1 = new float[]{0, 0};
    private float[] mTouchPoint2 = new float[]{0, 0};
    /**
     * Set when a pinch ends, so the finger left on screen cannot drag the image; cleared on the
     * next down or up.
     */
    private boolean mStopMoving;
    private OnTransformListener mOnTransformListener;
    /**
     * Subclasses can switch these off; the gestures still arrive but leave the transform
     * unchanged.
     */
    protected boolean mMultitouchScaling = true;
    protected boolean mMultitouchRotating = true;
    protected static final float MAX_SCALE = 2.2f;
    protected static final float MIN_SCALE = .2f;
    public BgMove mMove = new BgMove();
    private ExtScaleGestureDetector mScaleGestureDetector;

    public AbstractCropper(Context c) {
        super(c);
        mScaleGestureDetector = new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());
    }

    public void setOnTransformListener(OnTransformListener listener) {
        this.mOnTransformListener = listener;
    }

    /**
     * The constructor does not call this, so the centre stays 0 until a subclass does.
     */
    protected void init() {
        mCenterX = ScrProps.screenWidth / 2;
        mCenterY = ScrProps.screenHeight / 2;
    }

    /**
     * Centres the bitmap by translation alone; for example, a 1080-wide screen and a 480-wide
     * image give an x offset of 300. setTranslate drops any scale or rotation from the matrix
     * until the next updateMatrix.
     */
    @Override
    public void setImageBitmap(Bitmap bmp) {
        mImage = bmp;
        mYOffset = (ScrProps.screenHeight - mImage.getHeight()) / 2;
        mXOffset = (ScrProps.screenWidth - mImage.getWidth()) / 2;
        mMatrix.setTranslate(mXOffset, mYOffset);
        mMatrix.invert(mInvertMatrix);
        invalidate();
    }

    /**
     * Scale and rotation are both about the origin and the offset is applied last, so the bitmap's
     * top-left corner sits at (mXOffset, mYOffset) and rotation pivots on that corner. Passing
     * false skips the inversion during continuous gestures.
     */
    protected void updateMatrix(boolean updateInvertedToo) {
        mMove.rotate = this.mRotate;
        mMove.scale = this.mScale;
        mMove.center[0] = mCenterX;
        mMove.center[1] = mCenterY;
        mMove.translate[0] = mXOffset;
        mMove.translate[1] = mYOffset;
        Log.e("!!!",mMove.toString());
        mMatrix.reset();


        mMatrix.setScale(mMove.scale, mMove.scale);
        mMatrix.postRotate(mMove.rotate);
        mMatrix.postTranslate(mMove.translate[0], mMove.translate[1]);

        if (updateInvertedToo) {
            mMatrix.invert(this.mInvertMatrix);
        }
    }

    public void rotate(float angle){
        mRotate = angle;
        updateMatrix(true);
        invalidate();
    }

    public void scale(float scale){
        mScale = scale;
        updateMatrix(true);
        invalidate();
    }

    /**
     * Relative, unlike rotate and scale, which set absolute values.
     */
    public void move(float x, float y){
        mXOffset += x;
        mYOffset += y;

        updateMatrix(true);
        invalidate();
    }

    protected void inverseTransform(float[] points) {
        mInvertMatrix.mapPoints(points);
    }


    /**
     * Both fingers are mapped into image space before their angle is measured. A second finger
     * going down stores the starting angle, and each later move adds the change in angle to
     * mRotate. When a finger lifts, the other one (index 1 minus the lifted index) becomes the new
     * drag anchor, so dragging continues without a jump. An IllegalArgumentException from reading
     * a pointer is ignored.
     */
    private void processMultitouch(MotionEvent event) {
        try {
            mTouchPoint1[0] = event.getX(0);
            mTouchPoint1[1] = event.getY(0);
            mTouchPoint2[0] = event.getX(1);
            mTouchPoint2[1] = event.getY(1);

            mInvertMatrix.mapPoints(mTouchPoint1);
            mInvertMatrix.mapPoints(mTouchPoint2);

            int index = event.getAction();
            int action = index & MotionEvent.ACTION_MASK;
            boolean isPointerUp = (action == MotionEvent.ACTION_POINTER_UP);
            boolean isPointerDown = (action == MotionEvent.ACTION_POINTER_DOWN);

            if (isPointerDown) {
                double a0 = getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0], mTouchPoint2[1]);
                a0 = normalizeAngle(a0);
                mScaleGestureDetector.onStartRotate((float) Math.toDegrees(a0));
            } else if (!isPointerUp) {
                double ax = getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0], mTouchPoint2[1]);
                mScaleGestureDetector.onRotate((float) Math.toDegrees(ax));
            } else {
                int remaining = 1 - event.getActionIndex();
                mLastDownX = event.getX(remaining);
                mLastDownY = event.getY(remaining);
                mScaleGestureDetector.onEndRotate();
            }

            mScaleGestureDetector.onTouchEvent(event);

        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Radians in (-π, π]; with screen y pointing down, a second point straight below the first
     * gives π/2.
     */
    public static double getAngle(float x1, float y1, float x2, float y2) {
        return Math.atan2(y2 - y1, x2 - x1);
    }

    /**
     * Wraps once, for example 190 becomes -170. This undoes the 360-degree jump in the angle
     * difference when the fingers cross the ±180 boundary.
     */
    public float normalizeAngleDegrees(float phi) {
        if (phi > 180) {
            phi = phi - 360;
        } else if (phi < -180) {
            phi = phi + 360;
        }
        return phi;
    }

    public double normalizeAngle(double phi) {
        if (phi > Math.PI) {
            phi = phi - 2 * Math.PI;
        } else if (phi <= -Math.PI) {
            phi = phi + 2 * Math.PI;
        }
        return phi;
    }

    /**
     * Three or more pointers are consumed and ignored; for one pointer, each move shifts the image
     * by the distance since the previous event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        //рисуем или двигаем? мультитач или просто касание?
        if (pointerCount == 2) {
            processMultitouch(event);
            return true;
        } else if (pointerCount > 2) {
            return true;
        } else {
            // single touch: move the image
            float[] points = new float[]{event.getX(), event.getY()};

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    mStopMoving = false;
                    mLastDownX = -1;
                    mLastDownY = -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mStopMoving) {
                        return true;
                    }
                    move(points[0] - mLastDownX, points[1] - mLastDownY);
                    mLastDownX = points[0];
                    mLastDownY = points[1];
                    break;
                case MotionEvent.ACTION_DOWN:
                    mStopMoving = false;
                    mLastDownX = points[0];
                    mLastDownY = points[1];
                    break;
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mImage != null) {
            canvas.setDrawFilter(mPaintFilter);
            canvas.drawBitmap(mImage, mMatrix, mImagePaint);
        }
    }

    protected abstract Bitmap crop();

    /**
     * Adds twist tracking to pinch detection: mCurrAngle holds the last finger angle in degrees,
     * and each onRotate adds the difference, for example 30 to 45 degrees turns the image 15
     * degrees.
     */
    private class ExtScaleGestureDetector extends ScaleGestureDetector {

        float mCurrAngle = 0;

        public ExtScaleGestureDetector(Context context, OnScaleGestureListener listener) {
            super(context, listener);
        }

        public void onStartRotate(float angle) {
            mCurrAngle = angle;
        }

        void onRotate(float angle) {
            if (!mMultitouchRotating) {
                return;
            }
            mRotate += (angle - mCurrAngle);
            Log.e("1",""+mRotate);
            mRotate = normalizeAngleDegrees(mRotate);
            Log.e("2",""+mRotate);
            mCurrAngle = angle;
            updateMatrix(false);
            invalidate();
        }

        /**
         * Refreshes the inverse matrix that was left stale during the twist, then reports the
         * final angle.
         */
        public void onEndRotate() {
            updateMatrix(true);

            if (mOnTransformListener!=null) {
                mOnTransformListener.onRotate(mRotate);
            }
        }
    }


    /**
     * Scaling is allowed inside (MIN_SCALE, MAX_SCALE], below the minimum only when growing, and
     * at or above the maximum only when shrinking. Because one step can cross a bound, mScale can
     * end slightly past it.
     */
    protected class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        float[] mPinchCenter;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float s = detector.getScaleFactor();
            // Taking the square root damps the pinch, so spreading the fingers to 1.44 times their
            // distance scales by 1.2.
            s = (float) Math.sqrt(s);

            boolean reg = mScale <= MAX_SCALE && mScale > MIN_SCALE;
            boolean min = mScale <= MIN_SCALE && s > 1f;
            boolean max = mScale >= MAX_SCALE && s < 1f;

            if ((reg || min || max) && mMultitouchScaling) {
                if (mPinchCenter == null) {
                    mPinchCenter = new float[]{detector.getFocusX(), detector.getFocusY()};
                }
                mScale *= s;
                updateMatrix(false);
                invalidate();
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mPinchCenter = new float[]{detector.getFocusX(), detector.getFocusY()};
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mStopMoving = true;
            mPinchCenter = null;
            updateMatrix(true);

            if (mOnTransformListener!=null) {
                mOnTransformListener.onScale(mScale);
            }
        }
    }
}
