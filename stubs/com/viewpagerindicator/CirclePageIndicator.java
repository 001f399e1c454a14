// Stand-in for com.viewpagerindicator.CirclePageIndicator (a third-party page indicator drawing one
// dot per ViewPager page); written from its caller TutorialActivity (layout tutorial).
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of dots, one per page of the attached ViewPager, centred in the view. The current page's
 * dot is filled and slides towards the next page while the pager scrolls. Tapping left or right
 * of the current dot turns to the previous or next page.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private int mCurrentPage;
    private float mPageOffset;

    private final float mRadius;
    private final float mSpacing;
    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    /**
     * Radius, spacing and colours are fixed here and the layout attributes go only to View,
     * whereas the library's indicator reads radius and colours from those attributes and its
     * defaults.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 4 * density;
        mSpacing = 3 * mRadius;
        mPagePaint.setStyle(Paint.Style.FILL);
        mPagePaint.setColor(0x66FFFFFF);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(density);
        mStrokePaint.setColor(Color.DKGRAY);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(Color.WHITE);
    }

    /** Follows this pager's pages and position. The pager may get its adapter later. */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        // A pager without an adapter is accepted and shows no dots until one is set, whereas the
        // library's indicator throws IllegalStateException in that case.
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            mCurrentPage = viewPager.getCurrentItem();
        }
        mPageOffset = 0;
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        if (mViewPager == null) {
            return 0;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    private float firstDotX(int count) {
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float rowWidth = (count - 1) * mSpacing;
        return getPaddingLeft() + (contentWidth - rowWidth) / 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        int desiredWidth = (int) (getPaddingLeft() + getPaddingRight() + 2 * mRadius
                + Math.max(0, count - 1) * mSpacing + 1);
        int desiredHeight = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        int current = Math.min(mCurrentPage, count - 1);
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float x0 = firstDotX(count);
        for (int i = 0; i < count; i++) {
            float x = x0 + i * mSpacing;
            canvas.drawCircle(x, y, mRadius, mPagePaint);
            canvas.drawCircle(x, y, mRadius, mStrokePaint);
        }
        float filledX = x0 + (current + mPageOffset) * mSpacing;
        canvas.drawCircle(filledX, y, mRadius, mFillPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mViewPager == null || getPageCount() == 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        // Only taps turn pages here, measured from the current dot, whereas the library's
        // indicator also lets a drag move the pager and judges taps by the view's sides.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float currentX = firstDotX(getPageCount()) + mCurrentPage * mSpacing;
            if (event.getX() < currentX - mRadius && mCurrentPage > 0) {
                mViewPager.setCurrentItem(mCurrentPage - 1);
            } else if (event.getX() > currentX + mRadius && mCurrentPage < getPageCount() - 1) {
                mViewPager.setCurrentItem(mCurrentPage + 1);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        if (mPageOffset == 0) {
            mCurrentPage = position;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && mViewPager != null) {
            mCurrentPage = mViewPager.getCurrentItem();
            mPageOffset = 0;
            invalidate();
        }
    }
}
