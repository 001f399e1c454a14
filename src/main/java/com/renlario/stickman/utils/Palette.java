/*
 * Fixed colour ints parsed once at class load, exposed as bright and pale variants of a major and
 * a minor colour.
 */
package com.renlario.stickman.utils;

import android.graphics.Color;

public class Palette {

    private final static int NEON_BLUE = Color.parseColor("#3090dd");
    private final static int NEON_ORANGE = Color.parseColor("#f98506");
    private final static int DARK_GREY = Color.parseColor("#C1C1C1");
    private final static int LIGHT_GREY = Color.parseColor("#f0f0f0");

    public final static int MAJOR_COLOR_BRIGHT = NEON_BLUE;
    public final static int MAJOR_COLOR_PALE = DARK_GREY;

    public final static int MINOR_COLOR_BRIGHT = NEON_ORANGE;
    public final static int MINOR_COLOR_PALE = LIGHT_GREY;
}
