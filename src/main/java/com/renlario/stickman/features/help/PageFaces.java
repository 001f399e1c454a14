/*
 * Draws two faces that move right as the page scrolls off. The police picture also drops 100
 * pixels, while the other stays 50 pixels below the centred line.
 */
package com.renlario.stickman.features.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.evrivel.animation.hero.maker.R;

class PageFaces extends MovingView {
    Bitmap mRoma = BitmapFactory.decodeResource(getResources(), R.drawable.tut_faces_roma,
            mBmOptions);
    Bitmap mPolice = BitmapFactory.decodeResource(getResources(), R.drawable.tut_faces_police,
            mBmOptions);

    public PageFaces(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        // wc is three quarters of the width; example: width 1000 gives wc=750 and p1=250.
        int wc = w / 4 * 3;
        int cy = (getHeight() - mPolice.getHeight()) / 2;

        int p1 = w / 2 / 2;
        int p2 = wc - mPolice.getWidth() / 2;
        // Police x goes from 50 pixels left of touching p1 to being centred on wc. With a 200-wide
        // bitmap and width 1000 that is 0 to 650.
        canvas.drawBitmap(mPolice, p1 - mPolice.getWidth() - 50 + (p2 - (p1 - mPolice.getWidth() - 50)) * mPos,
                cy + (cy + 100 - cy) * mPos,
                null);
        // Roma ends with its right edge at wc.
        int r2 = wc - mRoma.getWidth();
        canvas.drawBitmap(mRoma, p1 + (r2 - p1) * mPos, cy + 50, null);
    }
}
