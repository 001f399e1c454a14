/*
 * Moves a monster picture and a shadow picture apart as the page scrolls off. The monster goes
 * right and up off the top, and the shadow goes right and down to the bottom edge.
 */
package com.renlario.stickman.features.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.evrivel.animation.hero.maker.R;

class PageSound extends MovingView {
    Bitmap mMonster = BitmapFactory.decodeResource(getResources(),
            R.drawable.tut_sound_monster, mBmOptions);
    Bitmap mShadow = BitmapFactory.decodeResource(getResources(),
            R.drawable.tut_sound_shadow, mBmOptions);

    public PageSound(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The pair is centred vertically using the combined height of both bitmaps.
        int commonH = mMonster.getHeight()+mShadow.getHeight();
        int monsterX1 = (getWidth() / 2 - mMonster
                .getWidth()) / 2;
        // The monster starts centred in the left half and ends two thirds of the view width
        // further right.
        int monsterX2 = getWidth() * 2 / 3+monsterX1;
        int monsterY1 = (getHeight() - commonH) / 2;
        // A y of minus its own height puts it just above the view at mPos 1.
        int monsterY2 = -mMonster.getHeight();
        canvas.drawBitmap(mMonster, monsterX1 + (monsterX2 - monsterX1)
                * mPos, monsterY1 + (monsterY2 - monsterY1) * mPos, null);

        int shadowX1 = (getWidth() / 2 - mShadow.getWidth()) / 2;
        int shadowX2 = getWidth() / 2 + shadowX1;
        // The shadow starts 10 pixels below the combined height, measured from the monster's top.
        int shadowY1 = monsterY1+commonH+10;
        int shadowY2 = getHeight();
        canvas.drawBitmap(mShadow, shadowX1 + (shadowX2 - shadowX1)
                * mPos, shadowY1 + (shadowY2 - shadowY1) * mPos, null);
    }
}
