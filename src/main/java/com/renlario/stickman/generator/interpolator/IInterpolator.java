/*
 * Turns two frames and a step count into the list of frames animating from the first to the
 * second.
 */
package com.renlario.stickman.generator.interpolator;

import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;

import java.util.List;

public interface IInterpolator
{
    List<Frame> interpolate (Frame oldFrame, Frame newFrame, int steps, Scene scene);
}
