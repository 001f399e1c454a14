/*
 * Holds copied frames or a unit structure until they are pasted. setFrames and setUnits store
 * copies, the has- checks report whether each slot is filled, and the paste methods write the
 * stored content into a target scene or frame. The two slots are independent, a null slot means
 * there is nothing to paste, and clear empties both.
 */
package com.renlario.stickman;

import android.support.annotation.Nullable;

import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.clip.Inbetweener;
import com.google.common.collect.FluentIterable;

import java.util.List;

/**
 * Used to hold short-memory structure/frame
 */
public class CopyPasteBuffer {

    private @Nullable List<Frame> mFrames;
    private @Nullable List<Unit> mStructure;

    public CopyPasteBuffer() {
    }

    public void clear() {
        mStructure = null;
        mFrames = null;
    }

    /*
        --- Buffer checks ---
     */

    public boolean hasFrameToPaste() {
        return mFrames != null;
    }

    public boolean hasUnitsToPaste() {
        return mStructure != null;
    }

    /*
        --- Pasting ---
     */

    public void pasteFrame(Scene scene) {
        // Each paste adds a fresh clone of every buffered frame, so the same buffer can be pasted
        // more than once.
        if (mFrames == null) return;
        for (Frame f : mFrames) {
            scene.addFrame(f.clone(scene));
        }
    }

    public void pasteUnits(Frame currFrame) {
        if (mStructure == null) return;
        Inbetweener.copyStructureOnFrame(mStructure, currFrame);
    }

    // --- Writing to buffer ---

    public void setUnits(List<Unit> units) {
        mStructure = Frame.copyStructure(units);
    }

    public void setFrames(Scene destScene, List<Frame> frames) {
        // Frames are cloned for destScene when they are stored, and FluentIterable.toList gives an
        // immutable list, so later edits to the source list do not reach the buffer.
        mFrames = FluentIterable.from(frames).transform(frame -> frame.clone(destScene)).toList();
    }

}
