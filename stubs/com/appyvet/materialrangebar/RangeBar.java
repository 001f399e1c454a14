// Stand-in for com.appyvet.materialrangebar.RangeBar (a third-party horizontal two-thumb range bar,
// in its early form with a single-method change listener); written from its caller
// VisualRangeOpsFragment (layout visual_range_picker2).
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A horizontal bar of ticks from a start value to an end value in steps of an interval, with two
 * thumbs selecting a range of tick indices (left index never above the right index).
 *
 * <p>The listener is called whenever a thumb moves to another tick by touch, and also from
 * {@link #setRangePinsByValue(float, float)}. Changing the ticks keeps the pins inside the new
 * range without calling the listener.
 */
public class RangeBar extends View {

    /** Reports the pins after each change: their indices and their tick values as strings. */
    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                String leftPinValue, String rightPinValue);
    }

    private static final int PIN_NONE = 0;
    private static final int PIN_LEFT = 1;
    private static final int PIN_RIGHT = 2;
    private static final int ACCENT = 0xFF0099CC;

    private float mTickStart = 0;
    private float mTickEnd = 5;
    private float mTickInterval = 1;
    private int mLeftIndex;
    private int mRightIndex;
    private OnRangeBarChangeListener mListener;
    private int mDraggedPin = PIN_NONE;

    private final float mDensity;
    private final float mThumbRadius;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mThumbRadius = 12 * mDensity;
        mTrackPaint.setColor(Color.LTGRAY);
        mTrackPaint.setStrokeWidth(2 * mDensity);
        mTickPaint.setColor(Color.GRAY);
        mRangePaint.setColor(ACCENT);
        mRangePaint.setStrokeWidth(4 * mDensity);
        mRangePaint.setStrokeCap(Paint.Cap.ROUND);
        mThumbPaint.setColor(ACCENT);
        mLabelPaint.setColor(Color.WHITE);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                getResources().getDisplayMetrics()));
        mRightIndex = getTickCount() - 1;
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    /** Step between ticks; a step of zero or less is ignored. */
    public void setTickInterval(float tickInterval) {
        if (tickInterval > 0) {
            mTickInterval = tickInterval;
            clampPins();
            invalidate();
        }
    }

    public void setTickStart(float tickStart) {
        mTickStart = tickStart;
        clampPins();
        invalidate();
    }

    public void setTickEnd(float tickEnd) {
        mTickEnd = tickEnd;
        clampPins();
        invalidate();
    }

    /**
     * Places the pins on the ticks nearest to the two values (clamped to the bar, in order) and
     * reports the result to the listener.
     */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        // Values outside tickStart..tickEnd are clamped to the end ticks here, while the library
        // throws IllegalArgumentException for a pin value out of bounds.
        int l = indexOfValue(leftPinValue);
        int r = indexOfValue(rightPinValue);
        mLeftIndex = Math.min(l, r);
        mRightIndex = Math.max(l, r);
        invalidate();
        notifyListener();
    }

    public int getLeftIndex() {
        return mLeftIndex;
    }

    public int getRightIndex() {
        return mRightIndex;
    }

    private int getTickCount() {
        // A single tick is accepted here, because the count is kept at one or more, while the
        // library's tick setters throw IllegalArgumentException when fewer than two ticks would
        // result.
        int count = Math.round((mTickEnd - mTickStart) / mTickInterval) + 1;
        return Math.max(1, count);
    }

    private int indexOfValue(float value) {
        int index = Math.round((value - mTickStart) / mTickInterval);
        return Math.max(0, Math.min(getTickCount() - 1, index));
    }

    private void clampPins() {
        int last = getTickCount() - 1;
        mLeftIndex = Math.max(0, Math.min(last, mLeftIndex));
        mRightIndex = Math.max(mLeftIndex, Math.min(last, mRightIndex));
    }

    private String valueAt(int index) {
        float value = mTickStart + index * mTickInterval;
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return Float.toString(value);
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onRangeChangeListener(this, mLeftIndex, mRightIndex, valueAt(mLeftIndex),
                    valueAt(mRightIndex));
        }
    }

    private float trackLeft() {
        return getPaddingLeft() + mThumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - mThumbRadius;
    }

    private float trackY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private float tickX(int index) {
        int count = getTickCount();
        if (count <= 1) {
            return (trackLeft() + trackRight()) / 2;
        }
        return trackLeft() + index * (trackRight() - trackLeft()) / (count - 1);
    }

    private int nearestTick(float x) {
        int count = getTickCount();
        float width = trackRight() - trackLeft();
        if (count <= 1 || width <= 0) {
            return 0;
        }
        int index = Math.round((x - trackLeft()) * (count - 1) / width);
        return Math.max(0, Math.min(count - 1, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = (int) (200 * mDensity) + getPaddingLeft() + getPaddingRight();
        int desiredHeight = (int) (48 * mDensity) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = trackY();
        canvas.drawLine(trackLeft(), y, trackRight(), y, mTrackPaint);
        int count = getTickCount();
        // Tick marks only while they stay apart enough to be seen.
        if (count > 1 && (trackRight() - trackLeft()) / (count - 1) >= 4 * mDensity) {
            for (int i = 0; i < count; i++) {
                canvas.drawCircle(tickX(i), y, 1.5f * mDensity, mTickPaint);
            }
        }
        float xl = tickX(mLeftIndex);
        float xr = tickX(mRightIndex);
        canvas.drawLine(xl, y, xr, y, mRangePaint);
        drawThumb(canvas, xl, y, valueAt(mLeftIndex));
        if (mRightIndex != mLeftIndex) {
            drawThumb(canvas, xr, y, valueAt(mRightIndex));
        }
    }

    private void drawThumb(Canvas canvas, float x, float y, String label) {
        canvas.drawCircle(x, y, mThumbRadius, mThumbPaint);
        Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
        canvas.drawText(label, x, y - (fm.ascent + fm.descent) / 2, mLabelPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDraggedPin = pickPin(x);
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                moveDraggedPin(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveDraggedPin(x);
                return true;
            case MotionEvent.ACTION_UP:
                moveDraggedPin(x);
                mDraggedPin = PIN_NONE;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDraggedPin = PIN_NONE;
                return true;
            default:
                return true;
        }
    }

    /** The thumb nearer to x; with both on one tick, the left one for a touch left of it. */
    private int pickPin(float x) {
        float dl = Math.abs(x - tickX(mLeftIndex));
        float dr = Math.abs(x - tickX(mRightIndex));
        if (dl < dr) {
            return PIN_LEFT;
        }
        if (dr < dl) {
            return PIN_RIGHT;
        }
        return x < tickX(mLeftIndex) ? PIN_LEFT : PIN_RIGHT;
    }

    private void moveDraggedPin(float x) {
        if (mDraggedPin == PIN_NONE) {
            return;
        }
        int index = nearestTick(x);
        int left = mLeftIndex;
        int right = mRightIndex;
        if (mDraggedPin == PIN_LEFT) {
            left = Math.min(index, mRightIndex);
        } else {
            right = Math.max(index, mLeftIndex);
        }
        if (left != mLeftIndex || right != mRightIndex) {
            mLeftIndex = left;
            mRightIndex = right;
            invalidate();
            notifyListener();
        }
    }
}
