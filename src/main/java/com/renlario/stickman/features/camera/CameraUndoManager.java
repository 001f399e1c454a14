/*
 * Undo stack for camera moves. Each snapshot holds a clone of every frame's camera move, keyed by
 * frame index, and undo writes those moves back into the scene. Every commit, undo and clear posts
 * an UndoEvent with the stack size, for example so a screen can enable its undo button while the
 * size is above zero.
 */
package com.renlario.stickman.features.camera;

import com.renlario.stickman.editor2.events.UndoEvent;
import com.renlario.stickman.features.background.PictureMove;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.utils.SimpleUndoManager;

import org.greenrobot.eventbus.EventBus;

public class CameraUndoManager extends SimpleUndoManager<CameraUndoState> {

    public void commit(Scene scene) {
        super.commit(makeCamState(scene));
        EventBus.getDefault().post(new UndoEvent(super.size()));
    }

    public boolean commit(Scene scene, long throttleTime) {
        // Returns whether the base class accepted the throttled snapshot. The event is posted
        // either way.
        boolean ok = super.commit(makeCamState(scene), throttleTime);
        EventBus.getDefault().post(new UndoEvent(super.size()));
        return ok;
    }

    public void undo(Scene scene) {
        // With no snapshots, the scene stays unchanged and no event is posted.
        if (!hasSnapshots()) {
            return;
        }

        CameraUndoState undoState = super.undo();
        restore(undoState, scene);
        EventBus.getDefault().post(new UndoEvent(super.size()));
    }

    public static void restore(CameraUndoState jump, Scene scene) {
        // Only frame indexes recorded in the snapshot are written. Frames added after the snapshot
        // keep their current moves.
        for(Integer frameIndex: jump.mCamStates.keySet()) {
            Frame f = scene.getFrameByIndex(frameIndex);
            PictureMove state = jump.mCamStates.get(frameIndex);
            f.mCameraMove.set(state);
        }
    }

    public static CameraUndoState makeCamState(Scene scene) {
        CameraUndoState result = new CameraUndoState();
        for (int frame = 0; frame < scene.getFramesNumber(); frame++) {
            PictureMove cameraMove = scene.getFrameByIndex(frame).mCameraMove.clone();
            result.mCamStates.put(frame, cameraMove);
        }
        return result;
    }

    @Override
    public void clear() {
        super.clear();
        EventBus.getDefault().post(new UndoEvent(super.size()));
    }
}
