/*
 * Hosts a full-screen playback of the current scene, choosing at creation between a variable-speed
 * fragment and a plain preview fragment, with or without ads, from intent extras and the build's
 * ad setting. The chosen fragment gets a SimplePreviewPresenter over a frame range of the scene.
 * While started, the activity listens on the default EventBus for the playback-finished event and
 * closes itself on it in auto-exit mode. Backing out rolls back speed-effect changes on the scene.
 */
package com.renlario.stickman.features.preview;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.features.effects.varspeed.VarSpeedCompoundFragment;
import com.renlario.stickman.features.preview.events.OnPlaybackFinishedEvent;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneUndoManager;
import com.renlario.stickman.utils.AdsUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FullPreviewActivity extends BaseActivity {

    public static final String EXTRA_END = "end_index";
    public static final String EXTRA_START = "start_index";

    public static final String EXTRA_NOADS = "no_ads";
    public static final String EXTRA_VARSPEEDS = "varspeeds";
    public static final String EXTRA_AUTOEXIT = "autoexit";

    private SimplePreviewFragment mSimplePreviewFragment;

    private boolean mNoAds;
    private boolean mVarSpeed;
    private boolean mAutoExit = false;

    private Scene mScene;

    private SimplePreviewPresenter mSimplePreviewPresenter;
    private SimplePreviewPresenter mVarSpeedPresenter;
    private VarSpeedCompoundFragment mVarSpeedFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_activity_container);

        mScene = SceneManager.getInstance().getCurrentScene();

        // Scenes of zero or one frame close the activity before any fragment or presenter is
        // built.
        if (mScene.getFramesNumber() <= 1) {
            finish();
            return;
        }

        boolean builtPro = AdsUtils.hideAds();
        // Auto-exit also suppresses ads, so an auto-exit run on the plain path uses
        // SimplePreviewFragment rather than the ads fragment.
        mNoAds = builtPro || getIntent().getBooleanExtra(EXTRA_NOADS, false)
                || getIntent().getBooleanExtra(EXTRA_AUTOEXIT, false);

        mVarSpeed = getIntent().getBooleanExtra(EXTRA_VARSPEEDS, false);
        if (mVarSpeed) {
            showVarSpeed();
        } else {
            showSimplePreview();
        }
    }

    private void showVarSpeed() {
        Scene scene = SceneManager.getInstance().getCurrentScene();
        // Variable-speed mode ignores the start and end extras and covers every frame, e.g. 0 to
        // 11 for a 12-frame scene; generation starts here, before any view is attached.
        mVarSpeedPresenter = new SimplePreviewPresenter(scene, 0, scene.getFramesNumber() - 1);
        mVarSpeedPresenter.onGenerateRequested();
        mVarSpeedFragment = new VarSpeedCompoundFragment();
        mVarSpeedFragment.innerPreview().setPresenter(mVarSpeedPresenter);
        getSupportFragmentManager().beginTransaction().add(com.lansatro.commons.R.id.container, mVarSpeedFragment).commit();
    }

    private void showSimplePreview() {

        // Auto-exit is read only on this path, so it stays false in variable-speed mode.
        mAutoExit = getIntent().getBooleanExtra(EXTRA_AUTOEXIT, false);

        Scene scene = SceneManager.getInstance().getCurrentScene();
        int start = getIntent().getIntExtra(EXTRA_START, 0);
        // Without extras the range spans the whole scene, from the first to the last frame index.
        int end = getIntent().getIntExtra(EXTRA_END, scene.getFramesNumber() - 1);
        mSimplePreviewPresenter = new SimplePreviewPresenter(scene, start, end);
        mSimplePreviewFragment = mNoAds ? SimplePreviewFragment.getInstance(mSimplePreviewPresenter) :
                SimplePreviewAdsFragment.getInstance(mSimplePreviewPresenter);
        getSupportFragmentManager().beginTransaction().add(com.lansatro.commons.R.id.container, mSimplePreviewFragment).commit();
    }
    @Override
    protected void onStart() {
        // If the superclass start throws, the activity finishes but still registers with the bus,
        // which keeps the unregister in onStop paired.
        try {
            super.onStart();
        } catch (Throwable t) {
            finish();
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnPlaybackFinishedEvent event) {
        // The event is posted by SimplePreviewFragment when playback ends; without auto-exit it is
        // ignored.
        if (mAutoExit) finish();
    }

    @Override
    public void onBackPressed() {
        // Speed-effect edits made during this preview are undone before the normal back handling
        // closes the activity.
        mScene.getUndoManager().rollback(SceneUndoManager.WHAT.SPEED_EFFECTS);
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    }
}
