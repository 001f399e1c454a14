/*
 * Keeps up to ten copies of the scene's unit as undo frames, newest last. writeState pushes a copy
 * and drops the oldest frames beyond ten. undo pops the newest frame, copies it back into the same
 * unit object and reloads pictures. The callback is told when a frame is added and when an undo
 * empties the stack.
 */
package com.renlario.stickman.editor2.skeleton.model;

import java.util.LinkedList;

public class UndoEditManager {

    private final static int MAX_SIZE = 10;
    private LinkedList<EditUnit> mUndoFrames = new LinkedList<>();
    UnitDrawingScene mUnitDrawingScene;
    private Callback mCallback;

    public UndoEditManager(UnitDrawingScene scene) {
        mUnitDrawingScene = scene;
    }

    void cleanUndo() {
        mUndoFrames.clear();
    }

    public boolean isUndoAvailable() {
        return mUndoFrames.size() != 0;
    }

    public void writeState() {
        // copy() goes through EditUnit.set, so the frame's points are new objects separate from
        // the live unit's.
        EditUnit copy = mUnitDrawingScene.unit().copy();
        mUndoFrames.add(copy);
        while (mUndoFrames.size() > MAX_SIZE)
            mUndoFrames.removeFirst();

        if (mCallback != null)
            mCallback.onStateAdded();
    }

    public void undo() {
        if (mUndoFrames.size() != 0) {
            EditUnit lastFrame = mUndoFrames.removeLast();
            EditUnit unit = mUnitDrawingScene.unit();
            unit.set(lastFrame);
            unit.updateAssets();

            if (mUndoFrames.size() == 0) {
                if (mCallback != null) {
                    mCallback.onClean();
                }
            }

            // Cleared because set() rebuilt the edge list, so the old active edge is no longer
            // part of the unit.
            unit.mActiveEdge = null;
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public interface Callback {
        public void onStateAdded();
        public void onClean();
    }
}
