/*
 * Draws one picture, vertically centred and a quarter of the spare width in from the left edge,
 * without moving it.
 */
package com.renlario.stickman.features.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.evrivel.animation.hero.maker.R;

class PageStart extends MovingView {
    Bitmap mOscar = BitmapFactory.decodeResource(getResources(), R.drawable.tut_start_oscar, mBmOptions);

    public PageStart(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cy = (getHeight() - mOscar.getHeight()) / 2;
        // Example: width 1000 and a picture 200 wide give x=200.
        int d1 = (getWidth() - mOscar.getWidth()) / 4;
        canvas.drawBitmap(mOscar, d1, cy, null);
    }
}
