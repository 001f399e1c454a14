package com.lansatro.commons.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lansatro.commons.utils.ScrProps;

/**
 * A full-screen overlay that dims everything except a circle around the view or point it
 * points at, with a text next to that circle. A tap inside the circle hides the overlay and
 * clicks the pointed-at view, tagged "passed_from_hint" so its click handler can tell; taps
 * elsewhere are swallowed. Hidden until show() is called.
 */
public class FullscreenHint extends FrameLayout {
    private static final String TAG_PASSED_FROM_HINT = "passed_from_hint";

    private static final int SHADE_COLOR = 0xC0000000;

    /** A button-like text at the bottom; its text and click are set by the host. */
    public TextView mDoNotShow;

    private final TextView mContent;
    private final Paint mShadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mShade = new Path();
    private final int[] mTarget = new int[2];
    private final int[] mLocation = new int[2];

    private View mAnchor;
    private float mX;
    private float mY;
    private float mRadius;

    public FullscreenHint(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShadePaint.setColor(SHADE_COLOR);
        mShade.setFillType(Path.FillType.EVEN_ODD);
        mRingPaint.setColor(Color.WHITE);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(ScrProps.scale(2f));

        int padding = ScrProps.scale(16);

        mContent = new TextView(context);
        mContent.setTextColor(Color.WHITE);
        mContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mContent.setGravity(Gravity.CENTER);
        mContent.setPadding(padding, padding, padding, padding);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        mDoNotShow = new TextView(context);
        mDoNotShow.setTextColor(Color.WHITE);
        mDoNotShow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mDoNotShow.setPadding(padding, padding, padding, padding);
        addView(mDoNotShow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        setVisibility(GONE);
    }

    /**
     * @param text the hint's text
     * @param drawableId a drawable shown above the text, or 0 for none
     */
    public void setContent(String text, int drawableId) {
        mContent.setText(text);
        mContent.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
    }

    /**
     * Points at the view; tapping it through the hint clicks it.
     */
    public void show(View anchor) {
        mAnchor = anchor;
        reveal();
    }

    /**
     * Points at a spot given in screen coordinates.
     */
    public void show(int[] screenXY) {
        mAnchor = null;
        mTarget[0] = screenXY[0];
        mTarget[1] = screenXY[1];
        mRadius = ScrProps.scale(40f);
        reveal();
    }

    public void hide() {
        mAnchor = null;
        setVisibility(GONE);
    }

    private void reveal() {
        setVisibility(VISIBLE);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        locateHole();
    }

    /**
     * Works out the circle in this view's coordinates and moves the text to the roomier side of
     * it.
     */
    private void locateHole() {
        if (mAnchor != null) {
            mAnchor.getLocationOnScreen(mTarget);
            mTarget[0] += mAnchor.getWidth() / 2;
            mTarget[1] += mAnchor.getHeight() / 2;
            mRadius = Math.max(mAnchor.getWidth(), mAnchor.getHeight()) / 2f + ScrProps.scale(8);
        }
        getLocationOnScreen(mLocation);
        mX = mTarget[0] - mLocation[0];
        mY = mTarget[1] - mLocation[1];

        mShade.reset();
        mShade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mShade.addCircle(mX, mY, mRadius, Path.Direction.CW);

        float contentTop = mY > getHeight() / 2f
                ? mY - mRadius - mContent.getHeight()
                : mY + mRadius;
        mContent.setTranslationY(contentTop);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawPath(mShade, mShadePaint);
        canvas.drawCircle(mX, mY, mRadius, mRingPaint);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - mX;
            float dy = event.getY() - mY;
            if (dx * dx + dy * dy <= mRadius * mRadius) {
                View anchor = mAnchor;
                hide();
                if (anchor != null) {
                    anchor.setTag(TAG_PASSED_FROM_HINT);
                    anchor.performClick();
                }
            }
        }
        return true;
    }
}
