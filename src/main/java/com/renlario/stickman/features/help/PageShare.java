/*
 * Draws a phone picture centred in the left half of the view, with a hearts picture behind it. The
 * hearts rise out through the top as the page scrolls away.
 */
package com.renlario.stickman.features.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.evrivel.animation.hero.maker.R;

class PageShare extends MovingView {
    Bitmap mPhone = BitmapFactory.decodeResource(getResources(), R.drawable.tut_share_screen, mBmOptions);
    Bitmap mHearts = BitmapFactory.decodeResource(getResources(), R.drawable.tut_share_hearts, mBmOptions);

    public PageShare(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cy = (getHeight() - mPhone.getHeight()) / 2;
        int d = (getWidth() / 2 - mPhone.getWidth()) / 2;

        int h1 = (getWidth() / 2 - mHearts.getWidth()) / 2;
        int y1 = cy + mHearts.getHeight() / 2;
        // y2 puts the hearts two of their heights above the top edge, fully out of view at mPos 1.
        int y2 = -2 * mHearts.getHeight();
        canvas.drawBitmap(mHearts, h1, y1 + (y2 - y1) * mPos, null);
        // Drawn after the hearts so the phone covers them.
        canvas.drawBitmap(mPhone, d, cy, null);
    }
}
