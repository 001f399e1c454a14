/*
 * Crop view that draws the screen-sized scene at half size, dims everything outside a centred crop
 * rectangle, outlines it, prints its pixel size, and renders just that rectangle into a new bitmap
 * on crop(). Two-finger rotation is off; dragging and pinching come from AbstractCropper. init
 * builds the rectangle from the screen-centre pivot and the crop size, so setCropSize goes through
 * it. crop() reuses onDraw with mPreview set, which skips the half-size canvas matrix and the
 * overlays, so the bitmap holds image pixels at full scale.
 */
package com.renlario.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.lansatro.commons.utils.ScrProps;

public class BgCropper2 extends AbstractCropper {

	private float mMaskOffsetX;
	private float mMaskOffsetY;
	private Paint mMaskPaint;

	Matrix mDrawMatrix = new Matrix();
	
	private Paint mTextPaint;
	private Paint mFramePaint;

	private boolean mPreview = false;
	protected float mConstScale = 1f;

	private float mCropWidth;
	private float mCropHeight;
	
	private Path mClipPath;

	public BgCropper2(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The whole scene is drawn at half size so the area around the crop frame stays visible.
		mConstScale = 0.5f;
		
		mMultitouchRotating = false;

		// Until setCropSize is called the crop covers the full screen.
		mCropWidth = ScrProps.screenWidth / 1f;
		mCropHeight = ScrProps.screenHeight / 1f;

		init();
		updateMatrix(true);
	}

	public void setCropSize(int width, int height) {
		mCropWidth = width;
		mCropHeight = height;

		init();
	}

	@Override
	protected void init() {
		super.init();
		mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMaskPaint.setColor(Color.BLACK);
		mMaskPaint.setAlpha(150);

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.YELLOW);
		mTextPaint.setTextSize(32);

		mFramePaint = new Paint();
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(4);
		mFramePaint.setAntiAlias(true);
		mFramePaint.setColor(Color.YELLOW);

		// Top-left of the crop frame, e.g. centre 540 and crop width 600 give 240.
		mMaskOffsetX = mCenterX - mCropWidth / 2;
		mMaskOffsetY = mCenterY - mCropHeight / 2;

		mClipPath = new Path();
		mClipPath.moveTo(mMaskOffsetX, mMaskOffsetY);
		mClipPath.lineTo(mMaskOffsetX + mCropWidth, mMaskOffsetY);
		mClipPath.lineTo(mMaskOffsetX + mCropWidth, mMaskOffsetY + mCropHeight);
		mClipPath.lineTo(mMaskOffsetX, mMaskOffsetY + mCropHeight);
		mClipPath.close();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (this.isInEditMode()) {
			return;
		}

		if (!mPreview) {
			mDrawMatrix.setScale(mConstScale, mConstScale);
			// After halving, a shift of a quarter of the screen centres the scene: 1080x1920 is
			// drawn as 540x960 at (270, 480).
			mDrawMatrix.postTranslate((ScrProps.screenWidth * mConstScale) / 2,
					(ScrProps.screenHeight * mConstScale) / 2);
			canvas.setMatrix(mDrawMatrix);
		}

		super.onDraw(canvas);

		if (!mPreview) {
			// INVERSE_EVEN_ODD fills everything outside the rectangle, dimming the area that will
			// be cut away; the fill type is reset before the frame stroke.
			mClipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
			canvas.drawPath(mClipPath, mMaskPaint);

			mClipPath.setFillType(Path.FillType.EVEN_ODD);
			canvas.drawPath(mClipPath, mFramePaint);

			String sizeText = (int) mCropWidth + " x " + (int) mCropHeight;
			Rect bounds = new Rect();
			mTextPaint.getTextBounds(sizeText, 0, sizeText.length(), bounds);

			// Right-aligns the size label inside the frame's bottom-right corner with a 10-pixel
			// margin, using the measured text bounds.
			canvas.drawText(sizeText,
					mMaskOffsetX + mCropWidth - bounds.right - 10,
					mMaskOffsetY + mCropHeight - bounds.bottom - 10, mTextPaint);
		}
	}

	@Override
	public Bitmap crop() {
		Bitmap bitmap = Bitmap.createBitmap((int) mCropWidth,
				(int) mCropHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Matrix m = new Matrix();
		// Shifts the frame's top-left to the bitmap origin, so the bitmap holds exactly the framed
		// area.
		m.setTranslate(-mMaskOffsetX, -mMaskOffsetY);
		canvas.setMatrix(m);

		// The mask paint goes clear for the render and back to 150 afterwards, matching init.
		mMaskPaint.setAlpha(0);

		mPreview = true;

		onDraw(canvas);

		mPreview = false;
		mMaskPaint.setAlpha(150);
		return bitmap;
	}
}
