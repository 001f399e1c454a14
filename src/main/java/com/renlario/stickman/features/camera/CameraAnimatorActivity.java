/*
 * Camera animation screen: a PictureMoverView gesture overlay sets the camera move of every frame
 * in the scene's selected range, and a StickmanView previews the scene through that camera. The
 * DualNavigation widget drives frame stepping and range selection. Each frame change reloads the
 * overlay's matrix from the current frame's move. Camera edits go through the scene's undo
 * manager: a throttled commit when a gesture starts, a commit before reset, a restore on the undo
 * button and a rollback on back. The undo button's enabled state follows UndoEvent posts received
 * between onStart and onStop.
 */
package com.renlario.stickman.features.camera;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.IRangeDialog;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.editor2.events.UndoEvent;
import com.renlario.stickman.features.background.PictureMove;
import com.renlario.stickman.features.background.PictureMoverView;
import com.renlario.stickman.features.editor.widgets.StickmanView;
import com.renlario.stickman.generator.interpolator.Easing;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneUndoManager;
import com.renlario.stickman.utils.IntentConnections;
import com.renlario.stickman.widgets.DualNavigation;
import com.renlario.stickman.widgets.rangeops.VisualRangeOpsFragment;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ui.FullscreenHint;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import verticalrangebar.Bar;

public class CameraAnimatorActivity extends BaseActivity implements View.OnClickListener, IRangeDialog {

    private static final String TAG = "camAnimator";

    /**
     * Taken once, when the activity object is built. Every handler below reads and writes this
     * same scene object.
     */
    private Scene mCurrentScene = SceneManager.getInstance().getCurrentScene();

    @BindView(R.id.scene_view) public StickmanView mStickmanView;
    @BindView(R.id.camera) public PictureMoverView mCameraView;
    @BindView(R.id.cam_btn_reset) public Button mReset;
    @BindView(R.id.cam_btn_undo) public Button mUndo;
    @BindView(R.id.cam_btn_tween) public Button mTween;
    @BindView(R.id.cam_btn_play) public Button mPlay;
    @BindView(R.id.dual_nav) public DualNavigation mDualNav;
    @BindView(R.id.fs_hint) public FullscreenHint mFullscreenHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_animator);

        ButterKnife.bind(this);

        mCameraView.setOnTransformListener(new PictureMoverView.OnTransformListener() {
            @Override
            public void onStart() {
                /** commit UNDO every time camera transform begins */
                mCurrentScene.getUndoManager().commitThrottled(SceneUndoManager.WHAT.CAMERA, true);
                // Loads the current frame's camera move into the overlay, so the gesture starts
                // from that frame's position rather than from whatever the overlay last showed.
                mCameraView.updateMatrix(mCurrentScene.currentFrame().mCameraMove);
            }

            @Override
            public void onProgress(PictureMove camMove) {
                // Every frame in the selected range is set from the same gesture move, so a
                // selection of frames 4 to 7 ends with four identical cameras.
                for (Frame f: mCurrentScene.selectedRange().frames()) {
                    f.mCameraMove.set(camMove);
                }
                /** scene view may have camera matrix preview ON,
                 * so we need to redraw */
                mStickmanView.invalidate();
            }
        });
        mStickmanView.setPreviewMode(true);
        mStickmanView.setScene(mCurrentScene);
        updateWidgets();

        // Viewport sizing needs real view sizes, which exist only after layout, so it waits for a
        // global layout listener that runs once.
        ViewTreeObserver vto = findViewById(android.R.id.content).getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new GlobalLayoutListener());
        }

        mTween.setOnClickListener(this);
        mPlay.setOnClickListener(this);
        mReset.setOnClickListener(this);
        mUndo.setOnClickListener(this);
        // Undo starts disabled and is enabled only when an UndoEvent reports at least one
        // snapshot.
        UIUtils.setButtonEnabled(mUndo, false);
        setupRangeBar();
        setupFramesBar();

        mDualNav.initNavType(mCurrentScene, "camera");
    }

    private DualNavigation setupRangeBar() {
        // Moving the range pins rewrites the scene's selected range, which the gesture and the
        // reset button both act on.
        mDualNav.setupRangeBar(
            mCurrentScene,
            (from, to) -> {
                mCurrentScene.selectedRange().set(from, to);
                showLog(mCurrentScene.selectedRange().toString());
                updateWidgets();
            },
            new Bar.IBgStyle() {
                @Override
                public int color(String forType) {
                    // Every pin gets the default color, whatever its type or index.
                    return mDualNav.DEFAULT_PIN_COLOR;
                }

                @Override
                public int color(int index) {
                    return mDualNav.DEFAULT_PIN_COLOR;
                }

                @Override
                public boolean isSelected(int index) {
                    // Pin indexes are not frame indexes. The pin is first mapped to a frame
                    // position, then the frame at that position is checked against the selected
                    // range.
                    int framePosition = DualNavigation.pinToFrame(mCurrentScene, index);
                    Frame frame = mCurrentScene.getFrameByIndex(framePosition);
                    return mCurrentScene.selectedRange().contains(frame);
                }
            });

        return mDualNav;
    }

    private DualNavigation setupFramesBar() {
        mDualNav.setupFramesBar(
                mCurrentScene,
                (fromTouch, frameNumber) -> {
                    // Only touch-driven changes move the scene's current frame. In both cases the
                    // overlay is then reloaded from the current frame's camera move, so it matches
                    // the frame shown.
                    if (fromTouch) {
                        int current = mCurrentScene.getCurrentIndex();
                        mCurrentScene.setFrame(frameNumber);
                        mStickmanView.onFrameChanged(current, frameNumber);
                    }
                    PictureMove camMove = frame().mCameraMove;
                    mCameraView.updateMatrix(camMove);
                    updateWidgets();
                },
                () -> {
                    // Next handler: both branches pass an old index and a new index to
                    // onFrameChanged.
                    if (!mCurrentScene.isEnd()) {
                        // we can go on moving cursor
                        int current = mCurrentScene.getCurrentIndex();
                        mCurrentScene.showNext();
                        mStickmanView.onFrameChanged(current, mCurrentScene.getCurrentIndex());
                    } else {
                        // at the last frame, a new frame is added instead
                        mCurrentScene.addFrame();
                        // After adding, the frame left behind is reported as the index just before
                        // the current one.
                        int current = mCurrentScene.getCurrentIndex();
                        mStickmanView.onFrameChanged(current-1, current);
                    }
                },
                () -> {
                    // The index is read before stepping. onFrameChanged is called only when
                    // showPrevious reports a move, so on the first frame nothing is reported.
                    int current = mCurrentScene.getCurrentIndex();
                    if (mCurrentScene.showPrevious()) {
                        mStickmanView.onFrameChanged(current, mCurrentScene.getCurrentIndex());
                    }
                });

        return mDualNav;
    }

    private void updateWidgets() {
        // Both views are redrawn together because the scene preview applies the camera and the
        // overlay displays it.
        mStickmanView.invalidate();
        mCameraView.invalidate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // intentionally saves no state
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cam_btn_tween:
                Bundle bundle = new Bundle();
                // The "what" extra selects the tween branch in showRangeDialog. Any other value
                // falls to the reset branch.
                bundle.putString("what", "tween");
                showRangeDialog(mCurrentScene, bundle);
                break;

            case R.id.cam_btn_reset:
                reset();
                break;

            case R.id.cam_btn_play:
                // Plays from frame 0 to the last index, for example 0..9 for a 10-frame scene.
                startActivity(IntentConnections.play(
                        this,
                        false,
                        false,
                        0,
                        mCurrentScene.getFramesNumber()-1));
                break;

            case R.id.cam_btn_undo:
                onUndoCliked();
                // Views are redrawn even when there was nothing to restore.
                updateWidgets();
                break;

            default:
                break;
        }
    }

    private void onUndoCliked() {
        // Restores only if hasToRestore reports a pending CAMERA state. Otherwise the click
        // changes nothing.
        if (mCurrentScene.getUndoManager().hasToRestore(SceneUndoManager.WHAT.CAMERA)) {
            mCurrentScene.getUndoManager().restore();
        }
    }

    private void reset() {
        // The commit happens before the moves change, so the snapshot holds the pre-reset camera.
        // Unlike the gesture commit, this one is not throttled.
        mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.CAMERA);
        // Only frames in the selected range are reset. The dialog's reset branch instead resets an
        // explicit from..to span.
        for (Frame f: mCurrentScene.selectedRange().frames()) {
            f.mCameraMove.reset();
        }
        updateWidgets();
    }

    /**
     * Delivered on the main thread because it touches a button. Events arrive only between onStart
     * and onStop, while the activity is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UndoEvent event) {
        UIUtils.setButtonEnabled(mUndo, event.snapshotsNum > 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private class GlobalLayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // The listener removes itself on its first call, so the setup below runs once, after
            // the first layout, when getWidth and getHeight are known.
            findViewById(android.R.id.content).getViewTreeObserver()
                    .removeGlobalOnLayoutListener(this);

            mStickmanView.updateViewportProps(mStickmanView.getWidth(), mStickmanView.getHeight(), 0.5f);
            mStickmanView.mNoBackground = false;
            mStickmanView.mApplyCamera = true;
            mStickmanView.mDrawBound = true;
            mStickmanView.mDrawBoundFrame = true;
            mStickmanView.mBoldBoundFrame = true;
            mStickmanView.mRestrictDrawAreaByCamera = false;
            // The overlay copies the scene view's scale and offsets, so its gesture coordinates
            // line up with what the scene view draws.
            mCameraView.mDefaultMultiplier = mStickmanView.sceneScale();
            mCameraView.mConstantXOffset = mStickmanView.mConstantXOffset;
            mCameraView.mConstantYOffset = mStickmanView.mConstantYOffset;
            mCameraView.setBackgroundColor(0xFFFFFFFF);
        }
    }

    @Override
    public void showRangeDialog(Scene scene, Bundle callbackDelivery) {
        // Nothing is shown if a "range" dialog already exists, or if the scene has fewer than two
        // frames to span.
        if (getSupportFragmentManager().findFragmentByTag("range") != null
                || mCurrentScene.getFramesNumber() < 2) {
            return;
        }

        VisualRangeOpsFragment fragment = new VisualRangeOpsFragment();
        // The dialog opens on the current selection and gets the frame count to bound its pins.
        fragment.setInitialRange(
                mCurrentScene.selectedRange().start,
                mCurrentScene.selectedRange().end,
                scene.getFramesNumber());

        String what = callbackDelivery.getString("what");
        if ("tween".equals(what)) {
            fragment.setup(mCurrentScene, getString(R.string.range_tween_camera), "camera_tween");
            fragment.setCallback((from, to) -> {

                // For example, from 2 to 6 gives frameCount 4. From 3 to 4 gives 1, so the dialog
                // just closes without changes.
                int frameCount = to - from;
                if (frameCount < 2) {
                    fragment.dismiss();
                    return;
                }

                List<PictureMove> newMoves = PictureMove.tween(
                        mCurrentScene.getFrameByIndex(from).mCameraMove,
                        mCurrentScene.getFrameByIndex(to).mCameraMove,
                        frameCount,
                        Easing.EASING.NO);

                // Entry 0 is skipped so frame "from" keeps its move. Entry i is written to frame
                // from+i, for example frames 3, 4, 5 and so on when from is 2.
                for (int i = 1; i < newMoves.size(); i ++) {
                    Frame current = mCurrentScene.getFrameByIndex(from + i);
                    current.mCameraMove.set(newMoves.get(i));
                }

                updateWidgets();
                fragment.dismiss();
            });
        } else {
            fragment.setup(mCurrentScene, getString(R.string.range_reset_camera), "camera_reset");
            fragment.setCallback((from, to) -> {

                // Both ends are inclusive: from 2 to 4 resets frames 2, 3 and 4.
                for (int i = from; i <= to; i ++) {
                    Frame current = mCurrentScene.getFrameByIndex(i);
                    current.mCameraMove.reset();
                }

                updateWidgets();
                fragment.dismiss();
            });
        }

        // The "range" tag is what the duplicate check at the top of this method looks for.
        fragment.show(getSupportFragmentManager(), "range");
    }

    private void showLog(String message) {
        Log.d(CameraAnimatorActivity.TAG, message);
    }

    private Frame frame() {
        return mCurrentScene.currentFrame();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling and passes the CAMERA kind to the undo manager's
        // rollback.
        mCurrentScene.getUndoManager().rollback(SceneUndoManager.WHAT.CAMERA);
    }
}
