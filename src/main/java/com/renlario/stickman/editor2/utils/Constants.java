/*
 * Shared editor settings: the host app flag, stroke width limits, mutable behaviour switches and
 * highlight colors. The colors are read from resources through StaticContextHolder's context when
 * the class is first loaded, so that context must be set before any field here is touched.
 */
package com.renlario.stickman.editor2.utils;

import android.content.res.Resources;

import com.lansatro.commons.R;
import com.lansatro.commons.utils.StaticContextHolder;

public class Constants {

    public static enum HOST_APP {
        RIGID, STICKMAN
    }

    public static final HOST_APP sHostApp = HOST_APP.STICKMAN;

    public static final float MAX_STROKE_WIDTH = 30f;
    public static final float MIN_STROKE_WIDTH = 5f;

    public static boolean SCALE_BORDER = true;
    public static boolean KEEP_RATIO = true;

    public static boolean NO_CONTROL_POINTS = false;
    public static boolean NO_SMOOTHING = true;

    private static Resources sRes = StaticContextHolder.mCtx.getResources();

    public static int CROP_BEZIER_COLOR = sRes.getColor(R.color.bright_orange);
    public static int VAR_SPEED_BEZIER_COLOR = sRes.getColor(R.color.bright_blue);
    public static int VIRT_INVISIBLE= sRes.getColor(R.color.virt_invisible);
}
