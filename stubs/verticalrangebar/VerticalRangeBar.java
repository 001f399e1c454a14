// Stand-in for the vertical range bar widget (package verticalrangebar, a vertical two-thumb range
// bar) that the project used; written from its callers: DualNavigation (layout dual_navigator),
// MainEditor, BgAnimatorActivity2, CameraAnimatorActivity.
package verticalrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A vertical bar of ticks with two thumbs that select a range of tick indices. Index 0 is at the
 * top. The "left" pin is the one with the lower index (upper thumb) and the "right" pin the one with
 * the higher index (lower thumb); the left index never exceeds the right one.
 *
 * <p>Dragging a thumb moves it to the nearest tick and reports every index change to the
 * {@link OnRangeBarChangeListener}; a touch gesture is framed by onTouchStarted / onTouchEnded.
 * A double tap runs {@link #mOnDoubleTapRunnable}. Setting the ticks or the pins from code does not
 * call the listener.
 */
public class VerticalRangeBar extends View {

    /** Receives range changes made by the user and the start and end of each touch. */
    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(VerticalRangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                String leftPinValue, String rightPinValue);

        void onTouchStarted(VerticalRangeBar rangeBar);

        void onTouchEnded(VerticalRangeBar rangeBar);
    }

    private static final int PIN_NONE = 0;
    private static final int PIN_LEFT = 1;
    private static final int PIN_RIGHT = 2;
    private static final int DEFAULT_PIN_COLOR = 0xFF33B5E5;

    /** Run on a double tap on the bar. */
    public Runnable mOnDoubleTapRunnable;

    private float mTickStart = 0;
    private float mTickEnd = 5;
    private final float mTickInterval = 1;
    private int mLeftIndex;
    private int mRightIndex;
    private boolean mRangeBarEnabled = true;

    private OnRangeBarChangeListener mListener;
    private IRangeBarFormatter mFormatter;
    private Bar.IBgStyle mBgStyle;

    private final Bar mBar;
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius;
    private final float mDensity;
    private final GestureDetector mGestureDetector;
    private int mDraggedPin = PIN_NONE;

    public VerticalRangeBar(Context context) {
        this(context, null);
    }

    public VerticalRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mThumbRadius = 10 * mDensity;
        mBar = new Bar(mDensity);
        mThumbPaint.setColor(DEFAULT_PIN_COLOR);
        mRangePaint.setColor(DEFAULT_PIN_COLOR);
        mRangePaint.setStrokeWidth(4 * mDensity);
        mRangePaint.setStrokeCap(Paint.Cap.ROUND);
        mLabelPaint.setColor(Color.WHITE);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                getResources().getDisplayMetrics()));
        mRightIndex = getTickCount() - 1;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mOnDoubleTapRunnable != null) {
                    mOnDoubleTapRunnable.run();
                }
                return true;
            }
        });
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    /** Formats the pin labels; it receives the pin value, e.g. "3". */
    public void setFormatter(IRangeBarFormatter formatter) {
        mFormatter = formatter;
        invalidate();
    }

    public void setBgStyle(Bar.IBgStyle style) {
        mBgStyle = style;
        invalidate();
    }

    public Bar.IBgStyle getBgStyle() {
        return mBgStyle;
    }

    /** Value of the first tick. The pins are kept inside the new tick range. */
    public void setTickStart(float tickStart) {
        mTickStart = tickStart;
        clampPins();
        invalidate();
    }

    /** Value of the last tick. The pins are kept inside the new tick range. */
    public void setTickEnd(float tickEnd) {
        mTickEnd = tickEnd;
        clampPins();
        invalidate();
    }

    /** A disabled bar is drawn faded and ignores touches. */
    public void setRangeBarEnabled(boolean enabled) {
        mRangeBarEnabled = enabled;
        invalidate();
    }

    /**
     * Places both pins by tick index. Indices are clamped to the ticks and put in order. The
     * listener is not called.
     */
    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        int last = getTickCount() - 1;
        int l = Math.max(0, Math.min(last, leftPinIndex));
        int r = Math.max(0, Math.min(last, rightPinIndex));
        mLeftIndex = Math.min(l, r);
        mRightIndex = Math.max(l, r);
        invalidate();
    }

    public int getLeftIndex() {
        return mLeftIndex;
    }

    public int getRightIndex() {
        return mRightIndex;
    }

    /** Number of ticks from the start to the end value; at least one. */
    private int getTickCount() {
        int count = Math.round((mTickEnd - mTickStart) / mTickInterval) + 1;
        return Math.max(1, count);
    }

    private void clampPins() {
        int last = getTickCount() - 1;
        mLeftIndex = Math.max(0, Math.min(last, mLeftIndex));
        mRightIndex = Math.max(mLeftIndex, Math.min(last, mRightIndex));
    }

    /** The tick value at an index as a string: "3" for whole numbers, "2.5" otherwise. */
    private String valueAt(int index) {
        float value = mTickStart + index * mTickInterval;
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return Float.toString(value);
    }

    private String labelAt(int index) {
        String value = valueAt(index);
        return mFormatter != null ? mFormatter.format(value) : value;
    }

    private float trackTop() {
        return getPaddingTop() + mThumbRadius;
    }

    private float trackBottom() {
        return getHeight() - getPaddingBottom() - mThumbRadius;
    }

    private float trackX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = (int) (48 * mDensity) + getPaddingLeft() + getPaddingRight();
        int desiredHeight = (int) (200 * mDensity) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getTickCount();
        float x = trackX();
        float top = trackTop();
        float bottom = trackBottom();
        boolean active = mRangeBarEnabled && isEnabled();
        mBar.draw(canvas, x, top, bottom, count, mBgStyle, active);

        float yLeft = Bar.tickY(mLeftIndex, count, top, bottom);
        float yRight = Bar.tickY(mRightIndex, count, top, bottom);
        int alpha = active ? 255 : 96;
        mRangePaint.setAlpha(alpha);
        mThumbPaint.setAlpha(alpha);
        canvas.drawLine(x, yLeft, x, yRight, mRangePaint);
        drawThumb(canvas, x, yLeft, labelAt(mLeftIndex));
        if (mRightIndex != mLeftIndex) {
            drawThumb(canvas, x, yRight, labelAt(mRightIndex));
        }
    }

    private void drawThumb(Canvas canvas, float x, float y, String label) {
        canvas.drawCircle(x, y, mThumbRadius, mThumbPaint);
        Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
        float baseline = y - (fm.ascent + fm.descent) / 2;
        canvas.drawText(label, x, baseline, mLabelPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || !mRangeBarEnabled) {
            return false;
        }
        mGestureDetector.onTouchEvent(event);
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDraggedPin = pickPin(y);
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (mListener != null) {
                    mListener.onTouchStarted(this);
                }
                moveDraggedPin(y);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveDraggedPin(y);
                return true;
            case MotionEvent.ACTION_UP:
                moveDraggedPin(y);
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return true;
            default:
                return true;
        }
    }

    private void endTouch() {
        if (mDraggedPin != PIN_NONE) {
            mDraggedPin = PIN_NONE;
            if (mListener != null) {
                mListener.onTouchEnded(this);
            }
        }
    }

    /** The thumb nearer to y; with both thumbs on one tick, the upper one for a touch above it. */
    private int pickPin(float y) {
        int count = getTickCount();
        float yLeft = Bar.tickY(mLeftIndex, count, trackTop(), trackBottom());
        float yRight = Bar.tickY(mRightIndex, count, trackTop(), trackBottom());
        float dLeft = Math.abs(y - yLeft);
        float dRight = Math.abs(y - yRight);
        if (dLeft < dRight) {
            return PIN_LEFT;
        }
        if (dRight < dLeft) {
            return PIN_RIGHT;
        }
        return y < yLeft ? PIN_LEFT : PIN_RIGHT;
    }

    private void moveDraggedPin(float y) {
        if (mDraggedPin == PIN_NONE) {
            return;
        }
        int index = Bar.nearestTick(y, getTickCount(), trackTop(), trackBottom());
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
            if (mListener != null) {
                mListener.onRangeChangeListener(this, mLeftIndex, mRightIndex, valueAt(mLeftIndex),
                        valueAt(mRightIndex));
            }
        }
    }
}
