package com.renlario.stickman.features.background;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.renlario.stickman.units.BackgroundData;
import com.renlario.stickman.units.Scene;

/**
 * Draws the current frame's background with the view's move, in the scene coordinates given by
 * mDefaultMultiplier and the constant offsets. Nothing is drawn until mScene is set.
 */
public class BgMovingView extends PictureMoverView {

    public Scene mScene;

    public BgMovingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mScene == null) {
            return;
        }
        canvas.save();
        canvas.translate(mConstantXOffset, mConstantYOffset);
        canvas.scale(mDefaultMultiplier, mDefaultMultiplier);
        BackgroundData.BgDrawer.draw(mScene.currentFrame().getBg(), canvas, mMove, mScene, null, null);
        canvas.restore();
    }
}
