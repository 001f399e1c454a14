/*
 * Per-call settings for drawers: scene matrix, optional mask unit to erase, colour filter, marker
 * switch, alpha switch.
 */
package com.renlario.stickman.units.drawers;

import android.graphics.ColorFilter;
import android.graphics.Matrix;

import com.renlario.stickman.units.Unit;

public class UnitDrawerConfig {
    public Matrix mSceneMatrix;
    public Unit mMask;
    public ColorFilter mColorFilter;
    public boolean mDrawMasterSlaveAreas;
    public boolean mNoAlpha;
}
