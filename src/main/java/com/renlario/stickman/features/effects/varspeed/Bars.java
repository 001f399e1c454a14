/*
 * Draws a horizontal strip of vertical bars, one per grid point, highlights one frame and labels
 * it with a speed percentage. setGrid turns the grid positions into line segments sized to the
 * view's height at that moment, so the view must already be laid out when it is called. hlIndex
 * stores the highlighted index and works out the horizontal offset that puts that frame at the
 * centre. onDraw then shifts, clips and paints the bars, and draws the label without the shift.
 */
package com.renlario.stickman.features.effects.varspeed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.fingerpaint.R;

import java.util.Locale;

public class Bars extends ImageView {
    /**
     * Read once when the class loads, from the static context, so that context must be set before
     * Bars is first used.
     */
    private static final String mStringFormat = StaticContextHolder.mCtx.getString(R.string.varspeed_text);

    /**
     * Horizontal spacing between neighbouring bars; the speed editor places bar i at i * SPAN.
     */
    public static final float SPAN = 50;

    private static final int BG_SHADE = Color.parseColor("#55111111");

    public int mHlFrameIndex = -1;
    private Paint mPaint = new Paint();

    public Bars(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(3);
        mPaint.setTextSize(26);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public GridPoint[] mGrid;

    static class GridPoint {
        int index;
        float barX;
        float speed;
    }

    /**
     * Holds four floats per bar (x0, y0, x1, y1), the layout drawLines expects, so bar i starts at
     * index 4 * i.
     */
    private float[] mVBars;

    public void setGrid(GridPoint[] grid) {
        mGrid = grid;
        mVBars = new float[mGrid.length * 4];

        for (int i = 0; i < mGrid.length; i++) {
            mVBars[4 * i + 0] = mGrid[i].barX;
            mVBars[4 * i + 1] = 0;
            mVBars[4 * i + 2] = mGrid[i].barX;
            mVBars[4 * i + 3] = getHeight();
        }

        invalidate();
    }

    public float X_OFFSET = 0;

    // return dx
    public float hlIndex(int index) {
        mHlFrameIndex = index;
        if (mGrid == null) {
            return 0;
        }

        // Frame width is taken from the first two bars, so the grid needs at least two points.
        // Example: width 1000, SPAN 50 and index 4 give an offset of 500 - 200 = 300; if the old
        // offset was 400, -100 is returned for the caller to shift by.
        float frameW = mGrid[1].barX - mGrid[0].barX;
        float oldOffset = X_OFFSET;
        X_OFFSET = (float) getWidth() / 2 - index * frameW;
        return X_OFFSET - oldOffset;
    }

    public int centerX() {
        return getWidth() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(X_OFFSET, 0);

        canvas.drawColor(BG_SHADE);

        int topClipHeight = ScrProps.scale(60);
        // Only a band of scaled 60 pixels around the vertical middle is painted. The huge
        // horizontal bounds keep the translated bars from being cut at the sides.
        canvas.clipRect(-Integer.MAX_VALUE, getHeight() / 2 - topClipHeight / 2, Integer.MAX_VALUE, getHeight() / 2 + topClipHeight / 2);

        // Setting the colour again also restores full alpha after the label step lowered it on the
        // previous draw.
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(4);
        if (mVBars != null) {
            canvas.drawLines(mVBars, mPaint);
        }

        mPaint.setStyle(Paint.Style.FILL);
        // The rectangle spans from bar i to bar i + 1, so both must exist. With three bars (12
        // floats), index 1 passes (11 < 12) and index 2 is skipped.
        if (mHlFrameIndex != -1 && mVBars != null && 4 * mHlFrameIndex + 7 < mVBars.length) {
            canvas.drawRect(
              mVBars[4 * mHlFrameIndex],
              mVBars[4 * mHlFrameIndex + 1],
              mVBars[4 * mHlFrameIndex + 6],
              mVBars[4 * mHlFrameIndex + 7],
              mPaint
            );
        }

        String txt = "";
        if (mGrid != null && mHlFrameIndex > -1 && mHlFrameIndex < mGrid.length) {
            GridPoint pt = mGrid[mHlFrameIndex];
            // Shows frames i+1 and i+2 and 100 / speed as an integer, so speed 2 reads 50 and
            // speed 0.5 reads 200.
            txt = String.format(Locale.getDefault(), mStringFormat, mHlFrameIndex + 1, mHlFrameIndex + 2, (int) (100 * (1f / pt.speed)));

            txt += "%";
        }

        float w = mPaint.measureText(txt);
        // Restoring before the label removes the offset and the clip, which keeps the text fixed
        // under the view's centre.
        canvas.restore();

        mPaint.setTextSize(40);
        mPaint.setAlpha(128);
        canvas.drawText(txt, centerX() - w / 2, getHeight() * 3 / 4f + 100, mPaint);
    }

    public GridPoint[] getGrid() {
        return mGrid;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch without acting on it.
        return true;
    }
}
