package com.renlario.stickman.features.background;

import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;

/**
 * Makes and restores whole-scene snapshots of every frame's background name and move.
 */
public class BgUndoManager {

    /**
     * Only frames present both in the snapshot and in the scene are written; frames added after
     * it keep their current backgrounds.
     */
    public static void restore(BgUndoState jump, Scene scene) {
        for (Integer frameIndex : jump.mBgMoves.keySet()) {
            Frame f = scene.getFrameByIndex(frameIndex);
            if (f == null) continue;
            f.mBgName = jump.mBgNames.get(frameIndex);
            f.mBgMove.set(jump.mBgMoves.get(frameIndex));
        }
    }

    public static BgUndoState makeBgState(Scene scene) {
        BgUndoState result = new BgUndoState();
        for (int frame = 0; frame < scene.getFramesNumber(); frame++) {
            Frame f = scene.getFrameByIndex(frame);
            // Cloned so later edits to the frame do not change the stored snapshot.
            result.mBgMoves.put(frame, f.mBgMove.clone());
            result.mBgNames.put(frame, f.mBgName);
        }
        return result;
    }
}
