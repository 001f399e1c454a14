/*
 * Draws one picture centred in the view with no movement. The position from the pager is stored by
 * the base class but not read here.
 */
package com.renlario.stickman.features.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.evrivel.animation.hero.maker.R;

class PageFluid extends MovingView {
    Bitmap mStickmans = BitmapFactory.decodeResource(getResources(), R.drawable.tut_white_stickmans, mBmOptions);

    public PageFluid(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cy = (getHeight() - mStickmans.getHeight()) / 2;
        int d1 = (getWidth() - mStickmans.getWidth()) / 2;
        canvas.drawBitmap(mStickmans, d1, cy, null);
    }
}
