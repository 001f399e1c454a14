package com.renlario.stickman.features.background;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns drags, pinches and two-finger rotations into a PictureMove. The move is kept in scene
 * units: a picture drawn at mConstantX/YOffset + mDefaultMultiplier * (move applied to the scene)
 * follows the fingers. Draws nothing itself.
 */
public class PictureMoverView extends View {

    private static final float MAX_SCALE = 2.2f;
    private static final float MIN_SCALE = 0.2f;

    /**
     * Screen pixels per scene unit, and the screen position of the scene origin.
     */
    public float mDefaultMultiplier = 1f;
    public float mConstantXOffset;
    public float mConstantYOffset;

    /**
     * The current transform. Listeners get this instance and must copy it.
     */
    protected PictureMove mMove = new PictureMove();

    // Last touch centre (view pixels), and for two fingers their distance and angle (degrees).
    private float mLastX, mLastY;
    private float mLastDistance, mLastAngle;

    /**
     * onStart comes when the first finger goes down, onProgress after every change of the move.
     */
    public interface OnTransformListener {
        void onStart();

        void onProgress(PictureMove move);
    }

    private OnTransformListener mOnTransformListener;

    public PictureMoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTransformListener(OnTransformListener listener) {
        mOnTransformListener = listener;
    }

    /**
     * Replaces the current move with a copy of the given one.
     */
    public void updateMatrix(PictureMove move) {
        mMove.set(move);
        invalidate();
    }

    public void reset() {
        mMove.reset();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mOnTransformListener != null) {
                    mOnTransformListener.onStart();
                }
                remember(event, -1);
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                remember(event, -1);
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // The lifted finger no longer counts, so the next move starts from the others.
                remember(event, event.getActionIndex());
                return true;

            case MotionEvent.ACTION_MOVE:
                onMove(event);
                return true;

            default:
                return true;
        }
    }

    private void onMove(MotionEvent event) {
        float x = centerX(event, -1);
        float y = centerY(event, -1);

        // Screen position of the picture origin, and the pinch centre relative to it.
        float originX = mConstantXOffset + mDefaultMultiplier * mMove.translate[0];
        float originY = mConstantYOffset + mDefaultMultiplier * mMove.translate[1];
        float vx = mLastX - originX;
        float vy = mLastY - originY;
        float nx = vx;
        float ny = vy;

        if (event.getPointerCount() >= 2 && mLastDistance <= 0) {
            // A pair left after a finger was lifted starts measuring here.
            mLastDistance = distance(event);
            mLastAngle = angle(event);
        } else if (event.getPointerCount() >= 2) {
            float distance = distance(event);
            float angle = angle(event);

            // Past a limit the scale may only move back toward the range.
            float k = distance / mLastDistance;
            if (k > 1 && mMove.scale * k > MAX_SCALE) {
                k = Math.max(1f, MAX_SCALE / mMove.scale);
            } else if (k < 1 && mMove.scale * k < MIN_SCALE) {
                k = Math.min(1f, MIN_SCALE / mMove.scale);
            }
            // Normalized, so crossing atan2's ±180 seam is a small step.
            float dif = normalizeAngleDegrees(angle - mLastAngle);

            // The point under the pinch centre stays under it while scaling and rotating.
            double rad = Math.toRadians(dif);
            float cos = (float) Math.cos(rad);
            float sin = (float) Math.sin(rad);
            nx = k * (vx * cos - vy * sin);
            ny = k * (vx * sin + vy * cos);

            mMove.scale *= k;
            mMove.rotate = normalizeAngleDegrees(mMove.rotate + dif);
            mLastDistance = distance;
            mLastAngle = angle;
        }

        mMove.translate[0] += (vx - nx + x - mLastX) / mDefaultMultiplier;
        mMove.translate[1] += (vy - ny + y - mLastY) / mDefaultMultiplier;
        mLastX = x;
        mLastY = y;

        invalidate();
        if (mOnTransformListener != null) {
            mOnTransformListener.onProgress(mMove);
        }
    }

    /**
     * Stores the centre, distance and angle of the fingers, leaving out the one at skipIndex.
     */
    private void remember(MotionEvent event, int skipIndex) {
        mLastX = centerX(event, skipIndex);
        mLastY = centerY(event, skipIndex);
        if (skipIndex < 0 && event.getPointerCount() >= 2) {
            mLastDistance = distance(event);
            mLastAngle = angle(event);
        } else {
            // A lifted finger breaks the pair; the next move with two fingers measures again.
            mLastDistance = 0;
        }
    }

    private static float centerX(MotionEvent event, int skipIndex) {
        float sum = 0;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                sum += event.getX(i);
                n++;
            }
        }
        return n == 0 ? event.getX() : sum / n;
    }

    private static float centerY(MotionEvent event, int skipIndex) {
        float sum = 0;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                sum += event.getY(i);
                n++;
            }
        }
        return n == 0 ? event.getY() : sum / n;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    /**
     * One correction of 360: 190 gives -170, -200 gives 160.
     */
    private static float normalizeAngleDegrees(float angle) {
        if (angle > 180.0f) {
            angle -= 360.0f;
        } else if (angle < -180.0f) {
            angle += 360.0f;
        }
        return angle;
    }
}
