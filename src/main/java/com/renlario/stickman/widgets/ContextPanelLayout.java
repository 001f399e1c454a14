/*
 * Linear layout that paints its own background: a dark grey fill with a stripe in the highlight
 * colour down the left edge. The highlight colour is read from the android:background attribute in
 * its layout, and the stripe width from a dimension resource.
 */
package com.renlario.stickman.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.evrivel.animation.hero.maker.R;

public class ContextPanelLayout extends LinearLayout {

	private Paint mPaint = new Paint();
	private float mLineWidth;
	private int mHightlightColor;
	private int mBgColor;

	public ContextPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ViewGroups skip onDraw by default; this makes it run.
		setWillNotDraw(false);

		TypedArray a = context.obtainStyledAttributes(attrs,
				new int[] { android.R.attr.background });
		// 0, fully transparent, when the attribute is absent.
		mHightlightColor = a.getColor(0, 0);
		a.recycle();

		mLineWidth = getResources().getDimension(R.dimen.frags_hl_line);
		mBgColor = getResources().getColor(com.lansatro.commons.R.color.dark_grey);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Fills over the background drawable already drawn from the attribute, so that attribute
		// only sets the stripe colour.
		canvas.drawColor(mBgColor);

		mPaint.setColor(mHightlightColor);
		canvas.drawRect(0, 0, mLineWidth, getHeight(), mPaint);
	}

}
