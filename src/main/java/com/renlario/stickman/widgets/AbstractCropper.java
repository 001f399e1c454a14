/*
 * Displays a bitmap that the user can drag, pinch-scale and two-finger rotate, holding the
 * transform as offset, scale and rotation fields that updateMatrix folds into one draw matrix.
 * Single-finger touches are mapped through the inverse matrix and fed to move. Two-finger events
 * go through processMultitouch, which works out the rotation angle itself and also passes each
 * event to a ScaleGestureDetector subclass for scaling. The inverse matrix is refreshed only when
 * a gesture ends, on a drag step or in a public setter, so during a pinch or twist touch points
 * are mapped with the transform from the gesture's start. Subclasses supply crop() and may switch
 * off multitouch scaling or rotating.
 */
package com.renlario.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.ScrProps;

public abstract class AbstractCropper extends View {
	/**
	 * Bounds apply to pinch scaling only; scale(float) sets mScale without checking them, and one
	 * pinch step can overshoot a bound before further steps that way are refused.
	 */
	protected static final float MAX_SCALE = 2.2f;
	protected static final float MIN_SCALE = 0.2f;
	/**
	 * Degrees, as passed to Matrix.postRotate.
	 */
	protected float mRotate = 0;
	protected float mScale = 1;
	/**
	 * Translation applied first, so it is later scaled and rotated along with the image.
	 */
	protected float mXOffset, mYOffset;
	/**
	 * Pivot for both scale and rotation, set by init to the screen centre.
	 */
	protected float mCenterX, mCenterY;
	protected Matrix mMatrix = new Matrix();
	/**
	 * Maps view coordinates back into image space; stale mid-gesture on purpose, see updateMatrix.
	 */
	protected Matrix mInvertMatrix = new Matrix();
	protected Bitmap mImage;
	protected PaintFlagsDrawFilter mPaintFilter = new PaintFlagsDrawFilter(
			0, Paint.FILTER_BITMAP_FLAG);
	protected Paint mImagePaint = new Paint();
	/**
	 * Image-space point of the last ACTION_DOWN, or -1 while no finger is down.
	 */
	protected float mLastDownX = -1;
	protected float mLastDownY = -1;
	/**
	 * Set when a pinch ends so the finger still down cannot drag the image from an out-of-date
	 * down point; cleared on the next DOWN or UP.
	 */
	private boolean mStopMoving;

	public static interface OnTransformListener {
		void onScale(float factor);

		void onRotate(float angle);
	}

	private OnTransformListener mOnTransformListener;
	/**
	 * Scratch arrays reused for every two-finger event instead of allocating new ones.
	 */
	private float[] mTouchPoint1 = new float[] { 0, 0 };
	private float[] mTouchPoint2 = new float[] { 0, 0 };
	/**
	 * Field initialisers run after super(context, attrs), so getContext() already returns the
	 * context here.
	 */
	private ExtScaleGestureDetector mScaleGestureDetector = new ExtScaleGestureDetector(
			getContext(), new SceneScaleGestureListener());

	protected boolean mMultitouchScaling = true;
	protected boolean mMultitouchRotating = true;

	public void setOnTransformListener(OnTransformListener listener) {
		mOnTransformListener = listener;
	}

	public AbstractCropper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Pivot comes from the screen size, not the view size; subclasses call this from their
	 * constructors.
	 */
	protected void init() {
		mCenterX = ScrProps.screenWidth / 2;
		mCenterY = ScrProps.screenHeight / 2;
	}

	/**
	 * Centres the bitmap on the screen as a pure translation, e.g. screen width 1080 and bitmap
	 * width 800 give mXOffset 140. mScale and mRotate are kept and come back with the next
	 * updateMatrix. A null bitmap throws a NullPointerException at getHeight.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		mImage = bitmap;
		mYOffset = (ScrProps.screenHeight - mImage.getHeight()) / 2;
		mXOffset = (ScrProps.screenWidth - mImage.getWidth()) / 2;
		mMatrix.setTranslate(mXOffset, mYOffset);
		mMatrix.invert(mInvertMatrix);
		invalidate();
	}

	/**
	 * Rebuilds the matrix as translate, then scale about the pivot, then rotate about the pivot.
	 * With endGesture false the inverse is left as is, so touch mapping stays fixed while a pinch
	 * or twist runs.
	 */
	protected void updateMatrix(boolean endGesture) {
		mMatrix.reset();
		mMatrix.setTranslate(mXOffset, mYOffset);
		mMatrix.postScale(mScale, mScale, mCenterX, mCenterY);
		mMatrix.postRotate(mRotate, mCenterX, mCenterY);
		if (endGesture) {
			mMatrix.invert(mInvertMatrix);
		}
	}

	public void rotate(float angle) {
		mRotate = angle;
		updateMatrix(true);
		invalidate();
	}

	public void scale(float factor) {
		mScale = factor;
		updateMatrix(true);
		invalidate();
	}

	/**
	 * Deltas are in pre-scale image space, so on screen the image moves by the delta times mScale.
	 */
	public void move(float x, float y) {
		mXOffset += x;
		mYOffset += y;
		updateMatrix(true);
		invalidate();
	}

	protected void inverseTransform(float[] point) {
		mInvertMatrix.mapPoints(point);
	}

	private class ExtScaleGestureDetector extends ScaleGestureDetector {
		public ExtScaleGestureDetector(Context context,
				OnScaleGestureListener listener) {
			super(context, listener);
		}

		/**
		 * Finger-line angle in degrees at the previous event; onRotate adds only the change, e.g.
		 * 30° then 35° adds 5° to mRotate.
		 */
		float mCurrAngle = 0;

		public void onStartRotate(float angle) {
			mCurrAngle = angle;
		}

		/**
		 * When rotating is off, mCurrAngle is not updated either.
		 */
		void onRotate(float angle) {
			if (!mMultitouchRotating) {
				return;
			}
			mRotate += angle - mCurrAngle;
			mCurrAngle = angle;
			updateMatrix(false);
			invalidate();
		}

		/**
		 * Reports the absolute rotation, not the last change; runs on every second-finger lift,
		 * even with rotating switched off.
		 */
		public void onEndRotate() {
			updateMatrix(true);
			if (mOnTransformListener != null) {
				mOnTransformListener.onRotate((mRotate));
			}
		}
	}

	protected class SceneScaleGestureListener implements
			ScaleGestureDetector.OnScaleGestureListener {
		float[] mPinchCenter;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The square root damps the detector's step: a factor of 1.21 becomes 1.1.
			float factor = (float) Math.sqrt(detector.getScaleFactor());
			// Steps are taken inside (MIN, MAX] or when heading back from a bound: at mScale 2.2,
			// a factor 1.05 is dropped but 0.95 is applied.
			boolean scaling = mScale <= AbstractCropper.MAX_SCALE
					&& mScale > AbstractCropper.MIN_SCALE;
			boolean scalingFromMin = mScale <= AbstractCropper.MIN_SCALE
					&& factor > 1;
			boolean scalingFromMax = mScale >= AbstractCropper.MAX_SCALE
					&& factor < 1;
			if (!(scaling || scalingFromMin || scalingFromMax)) {
				return true;
			}
			if (!mMultitouchScaling) {
				return true;
			}
			if (mPinchCenter == null) {
				mPinchCenter = new float[] { detector.getFocusX(),
						detector.getFocusY() };
			}

			mScale *= factor;
			updateMatrix(false);
			invalidate();
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mPinchCenter = new float[] { detector.getFocusX(),
					detector.getFocusY() };
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// The remaining finger's moves are ignored until it is lifted or put down again.
			mStopMoving = true;
			mPinchCenter = null;
			updateMatrix(true);
			if (mOnTransformListener != null) {
				mOnTransformListener.onScale(mScale);
			}
		}
	}

	/**
	 * Radians in (-π, π], measured from the first point to the second.
	 */
	public static double getAngle(float x1, float y1, float x2, float y2) {

		return Math.atan2((y2 - y1), (x2 - x1));
	}

	private void processMultitouch(MotionEvent motionEvent) {
		// Index 1 must exist; an IllegalArgumentException from the pointer lookups or the detector
		// is swallowed and the rest of that event is skipped.
		try {
			mTouchPoint1[0] = motionEvent.getX(0);
			mTouchPoint1[1] = motionEvent.getY(0);

			mTouchPoint2[0] = motionEvent.getX(1);
			mTouchPoint2[1] = motionEvent.getY(1);

			// Both points go into image space before the angle is taken, using the inverse frozen
			// at gesture start.
			mInvertMatrix.mapPoints(mTouchPoint1);
			mInvertMatrix.mapPoints(mTouchPoint2);

			int action = motionEvent.getAction();
			// Masking drops the pointer-index bits that getAction packs into pointer up and down
			// actions.
			int actionCode = action & MotionEvent.ACTION_MASK;

			boolean pointerUp = actionCode == MotionEvent.ACTION_POINTER_UP;
			boolean pointerDown = actionCode == MotionEvent.ACTION_POINTER_DOWN;

			// Second finger down starts tracking, its lift ends it, and every other action, such
			// as a move, updates the angle.
			if (pointerDown) {
				double angle = getAngle(mTouchPoint1[0], mTouchPoint1[1],
						mTouchPoint2[0], mTouchPoint2[1]);
				mScaleGestureDetector.onStartRotate((float) Math
						.toDegrees(angle));
			} else if (!pointerUp) {
				double angle = getAngle(mTouchPoint1[0], mTouchPoint1[1],
						mTouchPoint2[0], mTouchPoint2[1]);
				mScaleGestureDetector.onRotate((float) Math.toDegrees(angle));
			} else {
				mScaleGestureDetector.onEndRotate();
			}

			// The detector sees every two-finger event, whichever rotation branch ran.
			mScaleGestureDetector.onTouchEvent(motionEvent);
		} catch (IllegalArgumentException e) {

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Exactly two pointers go to multitouch; three or more are consumed and ignored.
		if (event.getPointerCount() == 2) {
			processMultitouch(event);
			return true;
		}
		if (event.getPointerCount() > 2) {
			return true;
		}
		float[] point = new float[] { event.getX(), event.getY() };
		inverseTransform(point);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStopMoving = false;
			mLastDownX = point[0];
			mLastDownY = point[1];
			break;
		case MotionEvent.ACTION_MOVE:
			if (mStopMoving) {
				// After a pinch, ignore moves until the finger is lifted.
				return true;
			}
			// mLastDownX is not advanced on moves: after move shifts the image, the same screen
			// point maps back to a point shifted by the same amount, so each delta is the gap
			// left, and the image point first touched stays under the finger.
			float x_rel = point[0] - mLastDownX;
			float y_rel = point[1] - mLastDownY;
			move(x_rel, y_rel);
			break;
		case MotionEvent.ACTION_UP:
			mStopMoving = false;
			mLastDownX = -1;
			mLastDownY = -1;
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The draw filter turns on bitmap filtering, smoothing the image when scaled or rotated.
		if (mImage != null) {
			canvas.setDrawFilter(mPaintFilter);
			canvas.drawBitmap(mImage, mMatrix, mImagePaint);
		}
	}

	/**
	 * Applies at most one 2π shift and returns it at once, so inputs are expected in (-3π, 3π];
	 * only values left unchanged reach checkState.
	 */
	public double normalizeAngle(double angleRadian) {
		if (angleRadian > Math.PI) {
			return angleRadian - (2 * Math.PI);
		} else if (angleRadian <= -Math.PI) {
			return angleRadian + (2 * Math.PI);
		}
		Preconditions
				.checkState(angleRadian > -Math.PI && angleRadian <= Math.PI);
		return angleRadian;
	}

	/**
	 * Subclasses render the framed region into a new bitmap.
	 */
	protected abstract Bitmap crop();
}
