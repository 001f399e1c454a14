/*
 * Draws a colour swatch: a SIDE-sized square centred in the button, filled with mColor and
 * outlined in white. In STROKE mode the inner square is XOR-ed out on a separate layer, so the
 * swatch shows as a coloured frame with a white inner outline.
 */
package com.renlario.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ColorButton extends ImageButton {
	private Paint mPaint = new Paint();
	private float SIDE = 50;
	private int mColor;
	private TYPE mType = TYPE.FILL;


	public ColorButton(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Centres the square; a width of 80 gives xoff = (80 - 50) / 2 = 15.
		float xoff = (getWidth() - SIDE) / 2;
		float yoff = (getHeight() - SIDE) / 2;
		RectF bigger = new RectF(xoff , yoff, xoff + SIDE, SIDE + yoff);
		// Inset by 20% of SIDE on each side, so with SIDE 50 the inner square spans 10 to 40.
		RectF smaller = new RectF(
				xoff + SIDE / 10 * 2,
				yoff + SIDE / 10 * 2,
				xoff + SIDE / 10 * 8,
				yoff +SIDE / 10 * 8);

		Path smallerPath = new Path();
		smallerPath.addRect(smaller, Path.Direction.CCW);

		Path biggerPath = new Path();
		biggerPath.addRect(bigger, Path.Direction.CCW);

		if (mType == TYPE.STROKE) {
			// The offscreen layer confines the XOR to the swatch's own pixels until restore
			// composites it.
			canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
		}
		mPaint.setStrokeWidth(2f);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mColor);
		canvas.drawPath(biggerPath, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.WHITE);
		canvas.drawPath(biggerPath, mPaint);

		if (mType == TYPE.STROKE) {
			// XOR-ing the same colour over the filled area clears the inner square to transparent.
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(mColor);
			canvas.drawPath(smallerPath, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setXfermode(null);

			canvas.restore();

			mPaint.setStrokeWidth(2f);
			mPaint.setColor(Color.WHITE);
			canvas.drawPath(smallerPath, mPaint);
		}



	}

	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

	public enum TYPE {
		FILL,
		STROKE
	}

	/**
	 * Unlike setColor, this does not invalidate, so the change shows on the next redraw.
	 */
	public void setType(TYPE type) {
		mType = type;
	}
}
