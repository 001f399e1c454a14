/*
 * Ad fragment whose refresh does nothing, with REFRESH_PERIOD set to the largest long value.
 */
package com.renlario.stickman;

import android.support.v4.app.Fragment;

import ads.AdFragmentInterface;

public class SquareBanner extends Fragment implements AdFragmentInterface {
    public static final long REFRESH_PERIOD = Long.MAX_VALUE;
    public static long mLastLoaded = 0;

    public SquareBanner() {}

    public void refresh() {
    }
}
