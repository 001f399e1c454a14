/*
 * Keeps an undo history for a scene, where each snapshot covers one aspect of it: all frames, the
 * selected frames, backgrounds, camera, scene properties or speed effects. commitThrottled picks
 * the snapshot builder for the WHAT value, hands the snapshot to the SimpleUndoManager base and
 * posts an UndoEvent with the new stack size. restore pops the newest snapshot through the base
 * class's undo, writes it back into the same scene given to the constructor and posts that state's
 * own event object. rollback collapses a run of same-type snapshots at the top of the stack into
 * one.
 */
package com.renlario.stickman.units;

import android.util.Log;

import com.renlario.stickman.editor2.events.UndoEvent;
import com.renlario.stickman.features.background.BgUndoManager;
import com.renlario.stickman.features.background.BgUndoState;
import com.renlario.stickman.features.camera.CameraUndoManager;
import com.renlario.stickman.features.camera.CameraUndoState;
import com.renlario.stickman.features.editor.events.ScenePropsEvent;
import com.renlario.stickman.units.speed.SpeedModifier;
import com.renlario.stickman.utils.SimpleUndoManager;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;

public class SceneUndoManager extends SimpleUndoManager<SceneUndoManager.IState> {

    private static final String TAG = "sceneUndoManager";
    private Scene mScene;

    public enum WHAT {
        ALL_FRAMES,
        SELECTION,
        BGS,
        CAMERA,
        SCENE_PROPS,
        SPEED_EFFECTS
    }

    /**
     * One snapshot kind. restore writes the stored data back into the given scene, and type tells
     * rollback and hasToRestore which WHAT produced it.
     */
    interface IState {
        void restore(Scene newScene);
        WHAT type();
        /**
         * Event that restore posts after applying this state; the default carries the remaining
         * stack size, and PropertiesState overrides it.
         */
        default Object makeEventObj(int stackSize) {
            return new UndoEvent(stackSize);
        }
        default boolean is(WHAT what) {
            return what == type()  ;
        }
    }

    SceneUndoManager(Scene scene) {
        mScene = scene;
    }

    public SceneUndoManager commit(WHAT what) {
        return commitThrottled(what, false);
    }

    /**
     * With throttle set, the current time in milliseconds goes to the base class's two-argument
     * commit; otherwise the plain commit is used. An UndoEvent is posted in both cases.
     */
    public SceneUndoManager commitThrottled(WHAT what, boolean throttle) {
        IState newState;

        switch (what) {
            case ALL_FRAMES:
                newState = makeState(mScene);
                break;
            case SELECTION:
                newState = makeState(mScene, mScene.selectedRange());
                break;
            case BGS:
                newState = makeBgState(mScene);
                break;
            case CAMERA:
                newState = makeCameraState(mScene);
                break;
            case SCENE_PROPS:
                newState = makeScenePropsState(mScene);
                break;
            case SPEED_EFFECTS:
                newState = makeSpeedState(mScene);
                break;
            default:
                throw new IllegalStateException();
        }

        if(throttle) {
            super.commit(newState, System.currentTimeMillis());
        } else {
            super.commit(newState);
        }

        EventBus.getDefault().post(new UndoEvent(size()));

        return this;
    }

    /**
     * Each selected frame is cloned against the scene, so later edits to the live frames do not
     * change the snapshot.
     */
    @Nonnull private IState makeState(Scene scene, FramesSelectionRange selectedRange) {
        ImmutableList<Frame> transform = FluentIterable.from(selectedRange.frames()).transform(frame -> frame.clone(scene)).toList();
        return new SelectedStates(  transform);
    }

    /**
     * Same cloning as the selection snapshot, but over FramesSelectionRange.all, and wrapped so
     * that restoring replaces the whole frame list.
     */
    @Nonnull private IState makeState(Scene scene) {
        ImmutableList<Frame> transform = FluentIterable.from(FramesSelectionRange.all(scene).frames()).transform(frame -> frame.clone(scene)).toList();
        return new AllFramesState(  transform);
    }

    @Nonnull private IState makeBgState(Scene scene) {
        return new BackgroundsState(BgUndoManager.makeBgState(scene));
    }

    @Nonnull private IState makeCameraState(Scene scene) {
        return new CameraState(CameraUndoManager.makeCamState(scene));
    }

    @Nonnull private IState makeScenePropsState(Scene scene) {
        // Stores the current size object and interframe count as they are; the size is not copied
        // here.
        return new PropertiesState(scene.mSize, scene.mInterframesNum);
    }

    @Nonnull private IState makeSpeedState(Scene scene) {
        return new SpeedState(scene.mSpeedModifier.copy());
    }

    private IState last() {
        return mStates.peekLast();
    }

    /**
     * True only when the newest snapshot exists and has the given type, so callers can check
     * before calling restore.
     */
    public boolean hasToRestore(WHAT what) {
        if (!hasSnapshots()) return false;
        return last().is(what);
    }

    /**
     * Does nothing on an empty history. The event is built after undo has shrunk the stack, so
     * UndoEvent reports the remaining size.
     */
    public void restore() {
        if (!hasSnapshots()) return;

        IState state = super.undo();
        state.restore(mScene);

        EventBus.getDefault().post(state.makeEventObj(size()));
    }

    /**
     * Walks from the newest snapshot backward, removing snapshots while they have the given type,
     * then re-appends the oldest one removed. Example: ALL, CAM1, CAM2, CAM3 with CAMERA leaves
     * ALL, CAM1. If the newest snapshot has another type, nothing is removed and a warning is
     * logged.
     */
    public void rollback(WHAT what) {
        if (!hasSnapshots()) return;

        SceneUndoManager.IState last = null;

        Iterator<SceneUndoManager.IState> itr = mStates.descendingIterator();

        while(itr.hasNext()) {
            IState next = itr.next();
            if (next.type() != what) break;
            itr.remove();
            last = next;
        }

        if (last == null) {
            Log.w(TAG, "last is null");
        } else {
            mStates.add(last);
        }
    }

    /**
     * Lists the snapshots oldest first, such as "ALL(3) -> CAM -> ", for logging.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (IState state : mStates) {
            sb.append(state.toString()).append(" -> ");
        }
        return sb.toString();
    }

    /* STATES */

    private static class BackgroundsState implements IState {

        private final BgUndoState mBgState;

        BackgroundsState(BgUndoState bgState) {
            mBgState = bgState;
        }

        @Override public void restore(Scene scene) {
            BgUndoManager.restore(mBgState, scene);
        }

        @Override public WHAT type() {
            return WHAT.BGS;
        }

        @Override
        public String toString() {
            return "BGS";
        }
    }

    private static class CameraState implements IState {

        private final CameraUndoState mCameraState;

        CameraState(CameraUndoState cameraState) {
            mCameraState = cameraState;
        }

        @Override public void restore(Scene scene) {
            CameraUndoManager.restore(mCameraState, scene);
        }

        @Override public WHAT type() {
            return WHAT.CAMERA;
        }

        @Override
        public String toString() {
            return "CAM";
        }
    }

    /* scene's props */
    private static class PropertiesState implements IState  {

        final SceneSize mSceneSize;
        final int mInterframesNum;

        public PropertiesState(SceneSize sceneSize, int interframesNum) {
            mSceneSize = sceneSize;
            mInterframesNum = interframesNum;
        }

        @Override public void restore(Scene scene) {
            scene.mSize = mSceneSize;
            scene.mInterframesNum = mInterframesNum;
        }

        @Override public Object makeEventObj(int size) {
            return new ScenePropsEvent();
        }

        @Override public WHAT type() {
            return WHAT.SCENE_PROPS;
        }

        @Override
        public String toString() {
            return "PROPS(" + mSceneSize + ", " + mInterframesNum + ")";
        }
    }

    /**
     * restore matches the stored clones to live frames by id and copies them in place; frames that
     * are no longer in the scene are skipped.
     */
    private static class SelectedStates implements IState {

        final ImmutableList<Frame> mFrames;

        SelectedStates(ImmutableList<Frame> storedFrames) {
            mFrames = storedFrames;
        }

        @Override public void restore(Scene scene) {

            for (Frame storeFrame : mFrames) {
                Frame sceneFrame = scene.getFrameById(storeFrame.getId());
                if (sceneFrame != null) {
                    sceneFrame.copyFrom(storeFrame);
                }
            }
        }

        @Override public WHAT type() {
            return WHAT.SELECTION;
        }

        @Override public String toString() {
            return "SEL("+mFrames.size()+")";
        }
    }

    private static class AllFramesState extends SelectedStates {

        AllFramesState(ImmutableList<Frame> frames) {
            super(frames);
        }

        /**
         * Unlike the parent class, this hands the stored list to setFrames, so frames added or
         * removed since the commit are rolled back as well.
         */
        @Override public void restore(Scene scene) {
            scene.setFrames(mFrames);
        }

        @Override public String toString() {
            return "ALL(" + mFrames.size() + ")";
        }

        @Override public WHAT type() {
            return WHAT.ALL_FRAMES;
        }
    }

    private static class SpeedState implements IState {

        private final SpeedModifier mSpeedState;

        SpeedState(SpeedModifier speedState) {
            mSpeedState = speedState;
        }

        /**
         * Writes the stored copy into the scene's existing SpeedModifier instead of replacing the
         * reference.
         */
        @Override public void restore(Scene scene) {
            scene.mSpeedModifier.set(mSpeedState);;
        }

        @Override public WHAT type() {
            return WHAT.SPEED_EFFECTS;
        }

        @Override
        public String toString() {
            return "SPEED";
        }
    }
}
