/*
 * A PictureMoverView whose setImageBitmap only stores the bitmap in mImage and redraws, and whose
 * commit does nothing.
 */
package com.renlario.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

public class VectorCropBackground extends PictureMoverView {

    public VectorCropBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mImage = bm;
        invalidate();
    }

    @Override
    public void commit() {

    }
}
