/*
 * Crop view that draws the superclass background at half scale, darkens everything outside a
 * centered rectangle, outlines it and labels its size. init derives the rectangle's top-left
 * offset and path from the crop size and the center, so the size must be set before init runs, as
 * the constructor and setCropSize do. crop reuses onDraw in preview mode, shifted so that only the
 * background under the rectangle lands in the bitmap.
 */
package com.renlario.stickman.editor2.test;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.lansatro.commons.utils.ScrProps;

/**
 * Обрезка фона.
 * <p/>
 * Фоновая картинка двигается и вращается под рамкой, область вне рамки затемнена.
 */
public class BgCropper2 extends AbstractCropper {

    private Paint mMaskPaint, mTextPaint, mFramePaint;

    /**
     * Top-left corner of the crop rectangle, which centers it on mCenterX and mCenterY; the path,
     * the size label and crop all use it.
     */
    private float mMaskOffsetX, mMaskOffsetY;

    /**
     * Размеры зоны обрезки.
     */
    private float mCropWidth, mCropHeight;

    /**
     * Рамка окна кроппинга
     */
    private Path mClipPath;

    Matrix mDrawMatrix = new Matrix();

    /**
     * В этом режиме рисуется только изображение, без маски, рамки и подписи
     */
    private boolean mPreview = false;

    protected float mConstScale = 1;


    public BgCropper2(Context context) {
        super(context);
        mConstScale = 0.5f;
        mMultitouchRotating = true;

        // The crop area starts at the full screen size; setCropSize can change it later.
        mCropWidth = ScrProps.screenWidth / 1;
        mCropHeight = ScrProps.screenHeight / 1;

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
        // параметры рисования

        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaskPaint.setColor(0xff000000);
        mMaskPaint.setAlpha(150);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(0xffffff00);
        mTextPaint.setTextSize(32);

        mFramePaint = new Paint();
        mFramePaint.setStyle(android.graphics.Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(4f);
        mFramePaint.setAntiAlias(true);
        mFramePaint.setColor(0xffffff00);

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
        if (isInEditMode()) return;

        if (!mPreview) {
            // Shrinks and recenters the whole drawing: on a 1080x1920 screen at scale 0.5 the
            // content becomes 540x960, shifted by (270, 480), which centers it.
            mDrawMatrix.setScale(mConstScale, mConstScale);
            mDrawMatrix.postTranslate(mConstScale * ScrProps.screenWidth / 2, mConstScale * ScrProps.screenHeight / 2);
            canvas.setMatrix(mDrawMatrix);
        }

        super.onDraw(canvas);

        if (!mPreview) {
            // 1. Рисуем затенение вокруг зоны вырезания
            // 2. Рисуем границу зоны вырезания
            mClipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
            // With the inverse fill type, the path paints everything outside the rectangle, giving
            // the dark surround.
            canvas.drawPath(mClipPath, mMaskPaint);
            // Switching back to the normal fill type makes the frame stroke follow the rectangle
            // itself.
            mClipPath.setFillType(Path.FillType.EVEN_ODD);
            canvas.drawPath(mClipPath, mFramePaint);

            // Рисуем размер зоны кроппинга
            String text = (int) mCropWidth + " x " + (int) mCropHeight;
            Rect bounds = new Rect();
            mTextPaint.getTextBounds(text, 0, text.length(), bounds);
            // getTextBounds measures from the baseline origin, so subtracting bounds.right and
            // bounds.bottom plus 10 px puts the label inside the frame's bottom-right corner.
            canvas.drawText(text, mMaskOffsetX + mCropWidth - bounds.right - 10, mMaskOffsetY + mCropHeight - bounds.bottom - 10, mTextPaint);
        }
    }

    /**
     * Обрезать, исходя из текущей позиции фона
     */
    @Override
    public Bitmap crop() {
        Bitmap result = Bitmap.createBitmap((int) mCropWidth, (int) mCropHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Matrix m = new Matrix();
        // Maps the rectangle's top-left to the bitmap origin; preview skips the scale matrix, so
        // the background is drawn in view coordinates and whatever lies outside the rectangle
        // falls off the bitmap.
        m.setTranslate(-mMaskOffsetX, -mMaskOffsetY);
        canvas.setMatrix(m);

        int maskAlpha = mMaskPaint.getAlpha();
        mMaskPaint.setAlpha(0);
        // Both the zero mask alpha and preview mode are restored on this view before crop returns.
        mPreview = true;

        onDraw(canvas);

        mPreview = false;
        mMaskPaint.setAlpha(maskAlpha);

        return result;
    }

}
