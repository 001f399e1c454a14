/*
 * Slides a character picture and a parts picture to the right as the page scrolls off. The parts
 * picture moves from just left of the character toward the left edge.
 */
package com.renlario.stickman.features.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.evrivel.animation.hero.maker.R;

class PageChars extends MovingView {
    Bitmap mDinoFrame = BitmapFactory
            .decodeResource(getResources(), R.drawable.tut_frames_parts, mBmOptions);
    Bitmap mDino = BitmapFactory.decodeResource(getResources(), R.drawable.tut_chars_dino,
            mBmOptions);

    public PageChars(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: width 1000 and a dino 200 wide give d1=300 and d2=800, so at mPos 0.5 the dino
        // is drawn at x=550.
        int cy = (getHeight() - mDino.getHeight()) / 2;
        int d1 = getWidth() / 2 - mDino.getWidth();
        int d2 = d1 + getWidth() / 2;
        canvas.drawBitmap(mDino, d1 + (d2 - d1) * mPos, cy, null);

        cy = (getHeight() - mDinoFrame.getHeight()) / 2;
        // The parts frame starts with its right edge at the dino's centre and moves to x=0.
        int f1 = d1 + mDino.getWidth() / 2 - mDinoFrame.getWidth();
        int f2 = 0;
        canvas.drawBitmap(mDinoFrame, f1 + (f2 - f1) * mPos, cy, null);
    }
}
