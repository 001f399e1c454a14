/*
 * A SeekBar that writes its tag's text in light grey, near the right edge and slightly below the
 * vertical centre.
 */
package com.renlario.stickman.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.lansatro.commons.utils.ScrProps;

public class TaggedSeeker extends SeekBar {
    private Paint mPaint = new Paint();

    public TaggedSeeker(Context context,
                        AttributeSet attrs) {
        super(context, attrs);
        // Paint text size is in raw pixels, so this 14 is not scaled by screen density.
        mPaint.setTextSize(14);
        mPaint.setAntiAlias(true);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode()) {
            return;
        }

        // The text ends about 30 scaled units from the right edge; the tag must be set, or
        // toString fails.
        String frames = getTag().toString();
        Rect bounds = new Rect();
        mPaint.getTextBounds(frames, 0, frames.length(), bounds);
        int x = getWidth() - bounds.right - ScrProps.scale(30);
        int y = getHeight() / 2 + ScrProps.scale(5);

        mPaint.setColor(Color.parseColor("#cccccc"));

        canvas.drawText(frames, x, y, mPaint);
    }
}
