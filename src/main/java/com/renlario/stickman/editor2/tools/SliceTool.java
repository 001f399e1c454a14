/*
 * Keeps FreeHandTool's command setup but ignores all touch input and commit, each returning false,
 * so no stroke is drawn with it.
 */
package com.renlario.stickman.editor2.tools;

import android.graphics.PointF;

public class SliceTool extends FreeHandTool {

    @Override
    public boolean handleDown(PointF point) {
        return false;
    }

    @Override
    public boolean handleMove(PointF point) {
        return false;
    }

    @Override
    public boolean handleUp(PointF point) {
        return false;
    }

    @Override
    public boolean commit() {
        return false;
    }

}
