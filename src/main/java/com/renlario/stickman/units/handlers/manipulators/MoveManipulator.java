/*
 * Shifts the unit named like the host by dx, dy on every active frame of the scene.
 */
package com.renlario.stickman.units.handlers.manipulators;

import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.Unit;

public class MoveManipulator {

    public void moveBy(Scene scene, Unit host, float dx, float dy) {
        scene.applyOnActiveFrames(host.getName(), unit -> {
            unit.mState.shiftBy(dx, dy, true);
        });
    }

}
