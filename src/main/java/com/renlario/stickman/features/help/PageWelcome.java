/*
 * Lines up a police, a robber and a clown picture side by side in the left half and slides them
 * right as the page scrolls off. The police and robber end with the robber's right edge on the
 * centre line. The clown ends one of its widths right of the centre.
 */
package com.renlario.stickman.features.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.evrivel.animation.hero.maker.R;

class PageWelcome extends MovingView {
    Bitmap mRobber = BitmapFactory.decodeResource(getResources(), R.drawable.welcome_rob, mBmOptions);
    Bitmap mClown =  BitmapFactory.decodeResource(getResources(), R.drawable.welcome_clown, mBmOptions);
    Bitmap mPolice = BitmapFactory.decodeResource(getResources(), R.drawable.tut_faces_police, mBmOptions);

    public PageWelcome(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // decodeResource returns null when an image can't be decoded; this skips the whole draw
        // when the police picture is null.
        if (mPolice == null) {
            return;
        }
        float cy = (getHeight() - mRobber.getHeight()) / 2;
        // The right-hand sides use int division before the float assignment. Example: width 1000,
        // robber 200, police 100 and clown 150 wide give r 150 to 300, p 50 to 200 and c 350 to
        // 650.
        float r1 = (getWidth() / 2 - mRobber.getWidth()) / 2;
        float c1 = r1 + mRobber.getWidth();
        float p1 = r1 - mPolice.getWidth();
        float r2 = getWidth() / 2 - mRobber.getWidth();
        float c2 = getWidth() / 2 + mClown.getWidth();
        float p2 = r2 - mPolice.getWidth();

        canvas.drawBitmap(mPolice, p1 + (p2 - p1) * mPos, cy, null);
        canvas.drawBitmap(mRobber, r1 + (r2 - r1) * mPos, cy, null);
        canvas.drawBitmap(mClown, c1 + (c2 - c1) * mPos, cy, null);
    }
}
