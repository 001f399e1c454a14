/*
 * Draws mImage through mMatrix, which is rebuilt from the transform state in mMove on every
 * change, and turns touch input into edits of that state. One finger drags, two fingers
 * pinch-scale through a ScaleGestureDetector and rotate by the angle between the pointers, and
 * three or more are swallowed. Every update calls the abstract commit hook. Gesture steps do a
 * partial update that skips re-inverting, so mInvertMatrix is refreshed only at gesture ends and
 * by the direct setters. An OnTransformListener, if set, receives per-step differences and the
 * final totals.
 */
package com.renlario.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.lansatro.commons.utils.ScrProps;

/**
 * Класс для ImageView, позволяющие масштабировать и двигать фигуру. Используется
 * в Android-View, <strong>не в SurfaceView!</strong>. Можно мультитачить.
 */
@Deprecated
public abstract class PictureMoverView extends ImageView {

    /**
     * Limits for mMove.scale during pinch gestures only; scale() sets any value without checking
     * them.
     */
    protected static final float MAX_SCALE = 2.2f;
    protected static final float MIN_SCALE = 0.2f;

    public float mDefaultMultiplier = 1f;

    /**
     * Матрица
     */
    public Matrix mMatrix = new Matrix();
    protected Matrix mInvertMatrix = new Matrix();
    /**
     * Clears no flags and sets bitmap filtering, so the scaled or rotated bitmap is drawn
     * smoothed.
     */
    protected PaintFlagsDrawFilter mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    protected Paint mImagePaint = new Paint();
    /**
     * Масштабируемая картинка
     */
    protected Bitmap mImage;
    /**
     * Центры поворота и прочих преобразований
     */
    protected float mCenterX, mCenterY;
    /**
     * −1 means no finger is down; otherwise this is the last position a drag delta is measured
     * from, in view coordinates.
     */
    protected float mLastDownX = -1, mLastDownY = -1;
    protected float mConstantXOffset;
    protected float mConstantYOffset;

    // Точки касания для перехвата нажатий
    private float[] mTouchPoint1 = { 0f, 0f };
    private float[] mTouchPoint2 = { 0f, 0f };

    protected boolean mMultitouchScaling = true;
    protected boolean mMultitouchRotating = true;

    /**
     * Информация о текущем трансформе
     */
    public Movement mMove = new Movement();

    /**
     * Детектор жестов для скейлинга
     */
    private ExtScaleGestureDetector mScaleGestureDetector = new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());

    /**
     * Set when a pinch ends; while set, single-finger MOVE events are ignored until the next
     * ACTION_DOWN or ACTION_UP clears it.
     */
    private boolean mStopMoving;

    public PictureMoverView(Context context) {
        super(context);
    }

    public PictureMoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Слушатель трансформации, сообщает о начале и конце перемещения объекта,
     * сообщает о скейле, повороте и просто даёт дифференциал
     *
     */
    public static interface OnTransformListener {
        void onStart();

        void onFinish(Movement move);

        void onScale(float scale);

        void onScaleDif(float dif);

        void onRotate(float rotate);

        void onRotateDif(float dif);

        void onMoveDif(float[] dif);
    }

    private OnTransformListener mOnTransformListener;

    /**
     * Устанавливает слушатель трансформаций
     * @param listener
     */
    public void setOnTransformListener(OnTransformListener listener) {
        mOnTransformListener = listener;
    }

    /**
     * The constructors do not call this, so the center stays 0,0 until it runs.
     */
    protected void init() {
        mCenterX = ScrProps.screenWidth / 2;
        mCenterY = ScrProps.screenHeight / 2;
    }

    /**
     * Обновляет текущую матрицу трансформации
     */
    public void updateMatrix(boolean fullUpdate) {
        // A partial update leaves mInvertMatrix on the previous transform, so mapping through it
        // gives the pose from the last full update.
        mMove.applyToMatrix(mMatrix);
        if (fullUpdate)
            mMatrix.invert(mInvertMatrix);
        commit();
    }

    /**
     * Подменяет текущее преобразование указанным и применяет
     * @param movement
     */
    public void updateMatrix(Movement movement) {
        // Copies movement into mMove via set, then does a full update.
        mMove.set(movement);
        updateMatrix(true);
    }

    /**
     * Adds rotation tracking to the scale detector; processMultitouch drives the rotation calls,
     * because ScaleGestureDetector reports only scale.
     */
    private class ExtScaleGestureDetector extends ScaleGestureDetector {

        /**
         * Angle in degrees between the two touch points at the previous step.
         */
        float mCurrAngle = 0f;

        public ExtScaleGestureDetector(Context context, OnScaleGestureListener listener) {
            super(context, listener);
        }

        public void onStartRotate(float currAngle) {
            mCurrAngle = currAngle;
        }

        void onRotate(float angle) {
            float dif;
            // When rotation is off, mCurrAngle is not advanced, so re-enabling it mid-gesture
            // measures from the last recorded angle.
            if (!mMultitouchRotating)
                return;

            // A previous angle of 30° and a current angle of 45° give a dif of 15, which is added
            // to the total and then wrapped.
            dif = angle - mCurrAngle;
            if (mOnTransformListener != null) {
                mOnTransformListener.onRotateDif(dif);
            }

            mMove.rotate += dif;
            mMove.rotate = normalizeAngleDegrees(mMove.rotate);

            mCurrAngle = angle;

            updateMatrix(false);
            invalidate();
        }

        public void onEndRotate() {
            // The full update refreshes the inverse matrix before the final angle is reported;
            // this runs even when rotation is disabled.
            updateMatrix(true);
            if (mOnTransformListener != null)
                mOnTransformListener.onRotate(mMove.rotate);
        }
    }

    protected class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        float[] mPinchCenter;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The square root damps the pinch: a detector factor of 1.21 scales by 1.1.
            float scaleDif = (float) Math.sqrt(detector.getScaleFactor());
            // Inside (MIN_SCALE, MAX_SCALE] any step is taken, at or below MIN only growth, and at
            // or above MAX only shrinking. The check comes before the step, so one step can
            // overshoot: 2.2 × 1.05 = 2.31.
            boolean normal = mMove.scale <= MAX_SCALE && mMove.scale > MIN_SCALE;
            boolean toZoom = mMove.scale <= MIN_SCALE && scaleDif > 1.0f;
            boolean fromZoom = mMove.scale >= MAX_SCALE && scaleDif < 1.0f;
            if ((normal || toZoom || fromZoom) && mMultitouchScaling) {
                if (mPinchCenter == null)
                    mPinchCenter = new float[] { detector.getFocusX(), detector.getFocusY() };

                if (mOnTransformListener != null) {
                    mOnTransformListener.onScaleDif(scaleDif);
                }

                mMove.scale *= scaleDif;

                updateMatrix(false);
                invalidate();
            }
            // Returning true makes the detector take this event as its new baseline, so each
            // factor is relative to the previous event.
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mPinchCenter = new float[] { detector.getFocusX(), detector.getFocusY() };
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Blocks dragging by the finger left down, then refreshes the inverse matrix and
            // reports the total scale.
            mStopMoving = true;
            mPinchCenter = null;
            updateMatrix(true);
            if (mOnTransformListener != null)
                mOnTransformListener.onScale(mMove.scale);
        }

    }

    /**
     * Wraps at most once: 190 becomes −170 and −200 becomes 160, so inputs in [−540, 540] end in
     * [−180, 180].
     */
    public float normalizeAngleDegrees(float angle) {
        if (angle > 180.0f) {
            angle -= 360.0f;
        } else if (angle < -180.0f) {
            angle += 360;
        }

        return angle;
    }

    /**
     * Sets an absolute angle without wrapping it or notifying the listener.
     */
    public void rotate(float degrees) {
        mMove.rotate = degrees;
        updateMatrix(true);
        invalidate();
    }

    public void scale(float multiply) {
        // The listener gets the ratio of new to old scale: going from 1.5 to 3 reports 2.
        if (mOnTransformListener != null)
            mOnTransformListener.onScaleDif(multiply / mMove.scale);
        mMove.scale = multiply;
        updateMatrix(true);
        invalidate();
    }

    /**
     * A relative move added to the stored translation, reported to the listener first.
     */
    public void move(float difx, float dify) {
        if (mOnTransformListener != null)
            mOnTransformListener.onMoveDif(new float[] { difx, dify });
        mMove.translate[0] += difx;
        mMove.translate[1] += dify;
        updateMatrix(true);
        invalidate();
    }

    protected void inverseTransform(float[] points) {
        mInvertMatrix.mapPoints(points);
    }

    private void processMultitouch(MotionEvent event) {
        // An IllegalArgumentException from the pointer lookups or the detector drops the event
        // silently.
        try {
            mTouchPoint1[0] = event.getX(0);
            mTouchPoint1[1] = event.getY(0);
            mTouchPoint2[0] = event.getX(1);
            mTouchPoint2[1] = event.getY(1);
            // Both points are mapped through mInvertMatrix, so the angle is measured in content
            // space as of the last full update.
            mInvertMatrix.mapPoints(mTouchPoint1);
            mInvertMatrix.mapPoints(mTouchPoint2);
            boolean down, up;
            // Masking removes the pointer-index bits that POINTER_DOWN and POINTER_UP carry.
            down = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN;
            up = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
            if (down) {
                double angle = getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0], mTouchPoint2[1]);
                mScaleGestureDetector.onStartRotate((float) Math.toDegrees(angle));
            } else if (!up) {
                double angle = getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0], mTouchPoint2[1]);
                mScaleGestureDetector.onRotate((float) Math.toDegrees(angle));
            } else {
                // With exactly two pointers, the lifting one has index 0 or 1, so 1 − index is the
                // one that stays; its position becomes the drag origin.
                int remaining = 1 - event.getActionIndex();
                mLastDownX = event.getX(remaining);
                mLastDownY = event.getY(remaining);
                mScaleGestureDetector.onEndRotate();
            }

            // The scale detector sees the same event after the rotation handling.
            mScaleGestureDetector.onTouchEvent(event);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Returns radians in (−π, π] from point 1 to point 2 via atan2; since screen y points down, a
     * growing angle turns clockwise on screen.
     */
    public static double getAngle(float x1, float y1, float x2, float y2) {

        return Math.atan2(y2 - y1, x2 - x1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every branch returns true so this view keeps receiving the rest of the gesture.
        if (event.getPointerCount() == 2) {
            processMultitouch(event);
            return true;
        } else if (event.getPointerCount() > 2) {
            return true;
        }

        float[] touchPoint1 = { event.getX(), event.getY() };

        // getAction is compared unmasked; with one pointer it equals the masked action.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mStopMoving = false;
            mLastDownX = touchPoint1[0];
            mLastDownY = touchPoint1[1];
            if (mOnTransformListener != null) {
                mOnTransformListener.onStart();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mStopMoving = false;
            mLastDownX = -1;
            mLastDownY = -1;
            if (mOnTransformListener != null) {
                mOnTransformListener.onFinish(mMove);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mStopMoving) {
                return true;
            }
            // The delta is taken from the previous event: last (100,100) and now (110,95) gives a
            // move of (10,−5).
            float x = touchPoint1[0] - mLastDownX;
            float y = touchPoint1[1] - mLastDownY;
            move(x, y);
            mLastDownX = touchPoint1[0];
            mLastDownY = touchPoint1[1];
        }
        invalidate();
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (null == mImage)
            return;
        canvas.setDrawFilter(mPaintFilter);
        canvas.drawBitmap(mImage, mMatrix, mImagePaint);
    }

    /**
     * Called after every matrix update, partial or full, so it runs on each gesture step.
     */
    public abstract void commit();

}
