/*
 * Holds ARGB color ints as static constants, built from android.graphics.Color constants, parsed
 * color strings and raw ints; each value is computed once, when the class loads.
 */
package com.renlario.stickman.editor2.skeleton;

import android.graphics.Color;

public class Colors {
    public static final int DEFAULT_COLOR_DIM = Color.parseColor("#55000000");
    public static final int DEFAULT_COLOR = -65536;
    public static final int EXPOSE_UNIT = -65536;
    public static final int EXPOSE_FREE = Color.BLUE;
    public static final int SLAVE_POINT_COLOR = Color.YELLOW;
    public static final int MASTER_POINT_COLOR = Color.GREEN;
    public static final int SELECTED_EDGE_COLOR = Color.RED;
    public static final int BORDER = Color.parseColor("#88666666");
    public static final int SELECTOR_COLOR = Color.parseColor("#660000ff");
}
