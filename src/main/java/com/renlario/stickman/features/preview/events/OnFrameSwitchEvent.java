/*
 * Immutable holder for one frame index, fixed when constructed.
 */
package com.renlario.stickman.features.preview.events;

public class OnFrameSwitchEvent {
    public final int mFrameIndex;

    public OnFrameSwitchEvent(int frameIndex) {
        mFrameIndex = frameIndex;
    }
}
