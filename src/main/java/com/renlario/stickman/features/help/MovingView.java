/*
 * Base view for the animated pictures of the tutorial pager. The pager feeds each page a scroll
 * position, which is stored in mPos and followed by a redraw. Each subclass draws its bitmaps
 * placed between a start layout at 0 and an end layout at 1. getInstance picks the subclass for a
 * page name.
 */
package com.renlario.stickman.features.help;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lansatro.commons.utils.EnvUtils;

public class MovingView extends ImageView {
	protected float mPos = 0;
	/**
	 * Decode options shared with the subclasses. Their bitmap fields are initialised after this
	 * constructor body returns, so they always decode with the sample size already set.
	 */
	BitmapFactory.Options mBmOptions = new BitmapFactory.Options();
	public MovingView(Context context) {
		super(context);
		// A sample size of 2 halves each bitmap dimension on non-tablets.
		mBmOptions.inSampleSize = EnvUtils.isTablet() ? 1 : 2;
	}

	public MovingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBmOptions.inSampleSize = EnvUtils.isTablet() ? 1 : 2;
	}

	/**
	 * pos is 0 when the page is centred and grows toward 1 as it scrolls off.
	 */
	void onPositionChanged(float pos) {
		mPos = pos;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only drawn for a plain MovingView; each Page subclass overrides it.
		canvas.drawColor(Color.GREEN);
	}

	public static MovingView getInstance(FragmentActivity activity, String pageName) {
		if ("audio".equals(pageName)) {
			return new PageSound(activity);
		}
		if ("faces".equals(pageName)) {
			return new PageFaces(activity);
		}
		if ("create_char".equals(pageName)) {
			return new PageChars(activity);
		}
		if ("welcome".equals(pageName)) {
			return new PageWelcome(activity);
		}
		if ("share".equals(pageName)) {
			return new PageShare(activity);
		}
		if ("fluid".equals(pageName)) {
			return new PageFluid(activity);
		}
		if ("start".equals(pageName)) {
			return new PageStart(activity);
		}
		// Any other name, including null, falls back to the faces page.
		return new PageFaces(activity);
	}
}
