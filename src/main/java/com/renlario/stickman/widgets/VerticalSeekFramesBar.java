/*
 * Turns the horizontal frame seek bar into a vertical one by swapping axes at every point where
 * the parent class measures, lays out, draws or handles touch. The parent's sizes and measure
 * specs are passed with width and height swapped. Its drawing is rotated a quarter turn onto the
 * canvas, and touch coordinates are swapped before it sees them. The view draws the current frame
 * number and the visible window's first and last frame numbers unrotated, before handing the
 * canvas to the parent. All geometry along the bar uses the real height, and the window size
 * computed at layout feeds the active point calculation.
 */
package com.renlario.stickman.widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lansatro.commons.R;
import com.lansatro.commons.utils.ScrProps;

public class VerticalSeekFramesBar extends SeekFramesBar {

    /**
     * Resolved once, at construction, from resources.
     */
    private int mTextColor = getResources().getColor(R.color.pale_blue);
    /**
     * The view's real, unswapped size, kept because the parent only receives the swapped values.
     */
    protected int width;
    protected int height;
    protected int oldWidth;
    protected int oldHeight;

    public VerticalSeekFramesBar(Context context, AttributeSet atts) {
        super(context, atts);
    }

    @Override
    protected void init(Context ctx) {
        super.init(ctx);
        // Runs after the parent's setup, so this bitmap replaces whatever the parent set as the
        // current frame marker.
        mFrameCurrent = BitmapFactory.decodeResource(getResources(),
                com.evrivel.animation.hero.maker.R.drawable.frame_stick_sel2);
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent always sees the long side as its width, so its horizontal layout math applies
        // along the vertical axis.
        super.onSizeChanged(h, w, oldh, oldw); //swap to calculate relevant sizes
        this.width = w;
        this.height = h;
        this.oldWidth = oldw;
        this.oldHeight = oldh;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measures as if horizontal, and the result is swapped back: if it measures 400
        // by 60, the view becomes 60 wide and 400 tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Counts how many frames fit along the real height, truncated; for example, height 500,
        // offset 20 and distance 46 give 460 / 46 = 10.
        WINDOW_SIZE = (int)((float)(getHeight() - FRAMES_OFFSET_X * 2) / (float) FRAMES_DISTANCE);
        // Clamped to at least 1, because activePointPosition divides by it with the modulus
        // operator, which would throw on zero.
        WINDOW_SIZE = WINDOW_SIZE == 0 ? 1 : WINDOW_SIZE;

        if (mScene != null) {
            if (updateOnLayout && !isInEditMode()) {
                updateFrames();
                refresh();
            }
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        String leftFrameNum, rightFrameNum;
        String activeFrameNum;

        // When the window is non-null it must be non-empty, since both its first and last entries
        // are read; the labels are 1-based.
        leftFrameNum = mCurWindow != null ? Integer.toString(mCurWindow.get(0) + 1) : "";
        rightFrameNum = mCurWindow != null ? Integer.toString(mCurWindow.get(mCurWindow.size() - 1) + 1) : "";
        activeFrameNum = mScene != null ? Integer.toString(mScene.getCurrentIndex() + 1) : "";

        final float mainNumSize =   ScrProps.scale(14);
        final float frameNumSize =  ScrProps.scale(10);

        //drawing active frame number
        mPaint.setTextSize(mainNumSize);
        // The paint is shared with the parent's drawing, so text settings made here persist into
        // it.
        mPaint.setFakeBoldText(true);
        mPaint.setColor(mTextColor);

        float x, y;
        x = ScrProps.scale(5);
        y = getHeight() / 2;

        c.drawText(activeFrameNum, x, y, mPaint);

        x = x + ScrProps.scale(5);
        mPaint.setTextSize(frameNumSize);
        // The window edge numbers are drawn at half opacity, and full opacity is restored before
        // the parent draws.
        mPaint.setAlpha(128);

        y = ScrProps.scale(10);
        c.drawText(leftFrameNum, x, y, mPaint);

        // Mirrors the top inset, so the last visible frame number sits the same distance above the
        // bottom edge.
        y = getHeight() - y;
        c.drawText(rightFrameNum, x, y, mPaint);

        mPaint.setAlpha(255);


        // Together these map a parent point (x, y) to (width - y, x): the parent's x axis runs
        // down the view, and its y = 0 lands at the right edge.
        c.rotate(90);
        c.translate(0, -getWidth());
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            new IllegalStateException("motion event is null");
            return true;
        }
        // A new event with X and Y swapped, so the parent's horizontal hit testing reads the
        // position along the vertical bar.
        MotionEvent evnt = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getY(),
                event.getX(), event.getMetaState());

        super.onTouchEvent(evnt);

        // Always consumes the event, so the rest of the gesture keeps arriving.
        return true;
    }

    @Override
    public int[] activePointPosition() {
        int coords[] = new int[2];

        getLocationOnScreen(coords);

        // Axes are swapped here too: the along-bar offset goes to the screen y. With offset 20,
        // distance 46, current index 13 and window 10, it adds 20 + 46 * 3 + half the marker
        // width. Requires a scene to be set.
        coords[1] += FRAMES_OFFSET_X + FRAMES_DISTANCE * (mScene.getCurrentIndex() % WINDOW_SIZE) + mFrameCurrent.getWidth()/2;
        coords[0] += FRAMES_OFFSET_Y + mFrameCurrent.getHeight()/2;

        return coords;
    }
}
