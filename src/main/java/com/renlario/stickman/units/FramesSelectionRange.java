/*
 * Keeps an inclusive start/end span of scene frame indices, and every set() clamps it to the
 * scene's frame count through confineTo. A span whose ends are equal counts as empty. For an empty
 * span, frames() returns only the scene's current frame, not the frame at start.
 */
package com.renlario.stickman.units;

import java.util.Collections;
import java.util.List;

public class FramesSelectionRange {
    public static final int DEFAULT_PAD = 10;
    public int start;
    public int end;
    private Scene scene;

    FramesSelectionRange(Scene scene) {
        this.scene = scene;
    }

    public static FramesSelectionRange all(Scene scene) {
        final FramesSelectionRange range = new FramesSelectionRange(scene);
        // max() is the last valid index, so this range spans every frame of the scene.
        range.set(0, range.max());
        return range;
    }

    public void clear() {
        final int currentIndex = scene.getCurrentIndex();
        set(currentIndex, currentIndex);
    }

    public void set(int start, int end) {
        final int[] bounds = confineTo(start, end);
        this.start = bounds[0];
        this.end = bounds[1];
    }

    public boolean isEmpty() {
        return end == start;
    }

    /**
     * Returns the clamped pair (start, start + at) without storing it in this range.
     */
    public int[] pad(int start, int at) {
        return confineTo(start, start + at);
    }

    public boolean contains(int index) {
        return index >= start && index <= end;
    }

    public boolean contains(Frame frame) {
        return frames().contains(frame);
    }

    public List<Frame> frames() {
        return isEmpty()
                ? Collections.singletonList(scene.currentFrame())
                : scene.getFramesRange(start, end);
    }

    private int max() {
        return scene.getFramesNumber() - 1;
    }

    /**
     * Clamps both ends into [0, max()], then raises end to start if it is lower; with 10 frames,
     * (-3, 50) becomes (0, 9) and (7, 2) becomes (7, 7).
     */
    int[] confineTo(int start, int end) {
        if (start < 0) {
            start = 0;
        }

        if (start > max()) {
            start = max();
        }

        if (end > max()) {
            end = max();
        }

        if (end < 0) {
            end = 0;
        }

        if (end < start) {
            end = start;
        }

        return new int[]{start, end};
    }
}
