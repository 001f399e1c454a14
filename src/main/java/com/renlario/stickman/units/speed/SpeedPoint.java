/*
 * Mutable control point pairing a frame index with a speed. The copy constructor makes an
 * independent duplicate, which SpeedModifier uses when cloning.
 */
package com.renlario.stickman.units.speed;

import android.support.annotation.Keep;

@Keep
public class SpeedPoint {
    public int index;
    public float speedValue;

    public SpeedPoint(int pos, float speed) {
        index = pos;
        speedValue = speed;
    }

    public SpeedPoint(SpeedPoint origin) {
        this(origin.index, origin.speedValue);
    }
}
