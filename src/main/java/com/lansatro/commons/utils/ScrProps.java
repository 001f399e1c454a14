package com.lansatro.commons.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and density. initialize() must run at application start, before any class that
 * reads these values while loading.
 */
public class ScrProps {
    public static int screenWidth;
    public static int screenHeight;
    /** Side of a square background thumbnail, in px. */
    public static int THUMB_SIZE;

    private static float sDensity = 1f;

    public static void initialize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        sDensity = dm.density;
        THUMB_SIZE = scale(90);
    }

    /**
     * The display density: 1080x1920 px with multiplier 3 is 360x640 dp.
     */
    public static float getMultiplier() {
        return sDensity;
    }

    public static int scale(int dp) {
        return (int) (dp * sDensity);
    }

    public static float scale(float dp) {
        return dp * sDensity;
    }

    public static int minDim() {
        return Math.min(screenWidth, screenHeight);
    }

    public static int maxDim() {
        return Math.max(screenWidth, screenHeight);
    }

    public static boolean isLandscape() {
        return screenWidth > screenHeight;
    }
}
