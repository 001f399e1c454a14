package com.lansatro.commons.utils;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class GraphicUtils {
    /** Washes colours out halfway to white, keeping alpha. */
    public static final ColorFilter sPaleFilter = new ColorMatrixColorFilter(new float[]{
            0.5f, 0, 0, 0, 127,
            0, 0.5f, 0, 0, 127,
            0, 0, 0.5f, 0, 127,
            0, 0, 0, 1, 0});

    /** A see-through gray for the onion skin of the previous frame. */
    public static final ColorFilter sGrayOnionFilter;

    /** Tints of the locked unit's onion skins, for frames -2, -1, +1 and +2. */
    public static final ColorFilter[] sOnionFilters = {
            tint(0xE0, 0x40, 0x40, 0.25f),
            tint(0xE0, 0x40, 0x40, 0.5f),
            tint(0x40, 0xB0, 0x40, 0.5f),
            tint(0x40, 0xB0, 0x40, 0.25f)};

    static {
        ColorMatrix gray = new ColorMatrix();
        gray.setSaturation(0);
        ColorMatrix alpha = new ColorMatrix();
        alpha.setScale(1, 1, 1, 0.4f);
        gray.postConcat(alpha);
        sGrayOnionFilter = new ColorMatrixColorFilter(gray);
    }

    /**
     * Mixes 30% of the original colour with 70% of (r, g, b) and scales alpha by the given factor.
     */
    private static ColorFilter tint(int r, int g, int b, float alpha) {
        return new ColorMatrixColorFilter(new float[]{
                0.3f, 0, 0, 0, 0.7f * r,
                0, 0.3f, 0, 0, 0.7f * g,
                0, 0, 0.3f, 0, 0.7f * b,
                0, 0, 0, alpha, 0});
    }
}
