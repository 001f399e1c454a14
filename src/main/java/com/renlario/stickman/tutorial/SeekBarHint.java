/*
 * Configures the seek-bar hint. Every setup overload uses the hint_width dimension, the dtap image
 * and the hint_seekbar_range text, and they differ only in how offsets and gravity are chosen.
 */
package com.renlario.stickman.tutorial;

import android.view.Gravity;
import android.view.View;

import com.evrivel.animation.hero.maker.R;
import com.lansatro.commons.utils.ScrProps;

public class SeekBarHint extends Hint {

    @Override
    public Hint setup(View anchor) {
        mWidth = anchor.getContext().getResources().getDimensionPixelSize(R.dimen.hint_width);
        // Moves the popup left by the anchor's left edge plus its own width; a left of 40 and a
        // width of 300 give x = -340.
        x = -anchor.getLeft() - mWidth;
        // Up by the anchor height, then down by a sixth of the screen; height 100 on a 1200-pixel
        // screen gives y = -100 + 200 = 100.
        y = -anchor.getHeight() + ScrProps.screenHeight / 6;
        mGravity = Gravity.LEFT;
        mImgRes = R.drawable.dtap;
        mStringRes = R.string.hint_seekbar_range;
        mAnchor = anchor;
        return this;
    }

    @Override
    public Hint setup(View anchor, int verticalGravity) {
        mWidth = anchor.getContext().getResources().getDimensionPixelSize(R.dimen.hint_width);
        x = -anchor.getLeft() - mWidth;
        // Here y only rises by a third of the anchor height, and gravity comes from the caller.
        y = -anchor.getHeight() / 3;
        mGravity = verticalGravity;
        mImgRes = R.drawable.dtap;
        mStringRes = R.string.hint_seekbar_range;
        mAnchor = anchor;
        return this;
    }

    @Override
    public Hint setup(View anchor, int gravity, int x, int y) {
        mWidth = anchor.getContext().getResources().getDimensionPixelSize(R.dimen.hint_width);
        // The caller supplies the offsets and gravity directly; only width and resources are
        // fixed.
        this.x = x;
        this.y = y;
        mGravity = gravity;
        mImgRes = R.drawable.dtap;
        mStringRes = R.string.hint_seekbar_range;
        mAnchor = anchor;
        return this;
    }
}
