/*
 * Activity that hosts the scene editor: it binds the toolbar, sidebar and panel views, shows the
 * SceneManager singleton's current scene in a StickmanView, and moves between frames through a
 * DualNavigation widget that has a frame bar and a range bar. Clicks go through onClick to frame
 * edits, dialogs, saving and other activities. addFrame, deleteFrame, pasteFrame and the props,
 * background, camera and speed actions commit a snapshot to the scene's undo manager before they
 * change anything, then refresh the view and navigation. EventBus messages, handled only between
 * onStart and onStop, drive redraws, unit selection and the undo button state. A one-shot global
 * layout listener finishes setup once views have sizes.
 */
package com.renlario.stickman.features.editor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.CopyPasteBuffer;
import com.renlario.stickman.FeatureFlags;
import com.renlario.stickman.IRangeDialog;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.TipsList;
import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.editor2.events.UndoEvent;
import com.renlario.stickman.features.audio.SoundMakerActivity;
import com.renlario.stickman.features.background.BgAnimatorActivity2;
import com.renlario.stickman.features.camera.CameraAnimatorActivity;
import com.renlario.stickman.features.editor.events.ScenePropsEvent;
import com.renlario.stickman.features.editor.events.UpdateEvent;
import com.renlario.stickman.features.editor.tutorials.MainTutorial;
import com.renlario.stickman.features.editor.widgets.StickmanView;
import com.renlario.stickman.features.editor.widgets.StickmanViewUtils;
import com.renlario.stickman.features.preview.FullPreviewActivity;
import com.renlario.stickman.features.settings.Settings;
import com.renlario.stickman.features.share.ShareFragment;
import com.renlario.stickman.tutorial.SeekBarHint;
import com.renlario.stickman.tutorial.TutorialEvent;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneOps;
import com.renlario.stickman.units.SceneSizes;
import com.renlario.stickman.units.SceneUndoManager;
import com.renlario.stickman.units.SpeechBubble;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.UnitsFactory;
import com.renlario.stickman.units.clip.CopyClip;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.utils.AppRater2;
import com.renlario.stickman.utils.DbUtils;
import com.renlario.stickman.utils.IntentConnections;
import com.renlario.stickman.widgets.AgeDialog;
import com.renlario.stickman.widgets.DualNavigation;
import com.renlario.stickman.widgets.ScreenFlash;
import com.renlario.stickman.widgets.Tutorials;
import com.renlario.stickman.widgets.rangeops.Conditions;
import com.renlario.stickman.widgets.rangeops.VisualRangeOpsFragment;
import com.google.common.base.Optional;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.CommonDialog;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ui.FullscreenHint;
import com.lansatro.events.RewardedAdFinishedEvent;
import com.lansatro.events.RewardedAdLoadedEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import verticalrangebar.Bar;

public class MainEditor extends BaseActivity implements View.OnClickListener, IRangeDialog {

    /**
     * Only read here: when true, play starts with hints and preview, and the layout listener
     * resizes, rescales and relabels the scene.
     */
    private boolean mOnboardingMode;
    /**
     * Default shared preferences; onSavedSuccess stores the last saved file name under
     * "lastSaved".
     */
    private SharedPreferences mPrefs;

    @BindView(R.id.main_btn_insert) public Button mInsert;
    @BindView(R.id.main_btn_frame) public Button mFrames;
    @BindView(R.id.main_btn_props) public Button mEdit;

    @BindView(R.id.main_btn_nav) public ImageButton mNavBtn;
    @BindView(R.id.main_btn_undo) public Button mUndoBtn;
    @BindView(R.id.main_btn_play) public Button mAnimate;

    @BindView(R.id.scene_view) public StickmanView mStickmanView;
    @BindView(R.id.controls) public LinearLayout mControls;

    @BindView(R.id.drawer_layout) public DrawerLayout mDrawerLayout;
    @BindView(R.id.main_sidebar_save) public Button mSidebarSave;
    @BindView(R.id.main_sidebar_props) public Button mSidebarSceneProps;
    @BindView(R.id.main_sidebar_settings) public Button mSidebarSettings;
    @BindView(R.id.main_sidebar_share) public Button mSidebarStepShare;
    @BindView(R.id.main_sidebar_tutorials) public Button mHelp;

    @BindView(R.id.main_sidebar_audio) public Button mAddAudio;
    @BindView(R.id.main_sidebar_bg) public Button mBackground;
    @BindView(R.id.main_sidebar_varspeeds) public Button mVarSpeeds;
    @BindView(R.id.main_sidebar_promo) public Button mPromo;
    @BindView(R.id.main_sidebar_camera) public Button mCamera;
    @BindView(R.id.main_sidebar_constr) public Button mSidebarConstr;

    @BindView(R.id.fragment_cont) public FrameLayout mFragmentCont;
    @BindView(R.id.scr_flash) public ScreenFlash mFlash;
    @BindView(R.id.seekbar_margin) public View mFramesContainer;
    @BindView(R.id.dual_nav) public DualNavigation mDualNav;
    /**
     * Tool panels; their mButtonsCallback, set in onCreate, mirrors which panel is open onto the
     * activated state of the insert, edit and frames buttons.
     */
    @BindView(R.id.main_tools) public Panels mPanels;
    @BindView(R.id.fs_hint) public FullscreenHint mFullscreenHint;

    /**
     * Registered by scheduleUpdateControls and removed by itself on its first callback, so its
     * setup runs once per registration.
     */
    private GlobalLayoutListener mListener;
    private SceneManager mSceneManager = SceneManager.getInstance();
    private MainTutorial mTutorial;
    private CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * Filled when the activity is constructed, before onCreate calls onEditorOpened; onSceneLoaded
     * reads it again afterwards, so code must not cache the earlier value.
     */
    Scene mCurrentScene = mSceneManager.getCurrentScene();
    public static final String EXTRA_FIRST_LAUNCH = "first_launch"; // launch MainTutorial
    public static final String EXTRA_LAUNCH_DEMO = "demo";
    public static final String EXTRA_LOAD_BG = "load_bg";
    private static final String TAG = "MainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ButterKnife.bind must run before onSceneLoaded and setListeners, which touch the bound
        // views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        ButterKnife.bind(this);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The manager is notified before onSceneLoaded reads its current scene.
        SceneManager.getInstance().onEditorOpened();
        onSceneLoaded();
        setListeners();
        registerForContextMenu(mStickmanView);

        // Created before scheduleUpdateControls, which registers this instance.
        mListener = new GlobalLayoutListener();
        scheduleUpdateControls();

        mPanels.mButtonsCallback = (insert, edit, frames) -> {
            mInsert.setActivated(insert);
            mEdit.setActivated(edit);
            mFrames.setActivated(frames);
        };

        // An empty scene opens the items panel so the user can insert something right away;
        // otherwise every panel starts hidden.
        if (mCurrentScene.isEmpty()) {
            onItemButtonClicked();
        } else {
            mPanels.hideAll();
        }

        // The demo extra starts playback of the whole scene with hints and preview on.
        if (getIntent().getBooleanExtra(EXTRA_LAUNCH_DEMO, false)) {
            startPlay(true, true);
        }

        mFullscreenHint.mDoNotShow.setText(R.string.do_not_show_tutorial);
        // Hides the hint and turns all tips off through TipsList.
        mFullscreenHint.mDoNotShow.setOnClickListener(v -> {
            mFullscreenHint.setVisibility(View.GONE);
            TipsList.turnOff();
        });

        // Runs before both bars are set up, so they are built from the scene's state after this
        // call.
        mCurrentScene.ffToStart();
        setupRangeBar();
        setupFramesBar();
        mDualNav.initNavType(mCurrentScene, null);
    }

    /**
     * A range change is stored in the scene's selected range and announced with an UpdateEvent,
     * which reaches onMessageEvent(UpdateEvent) and updateWidgets while the activity is
     * registered. Every pin uses the default colour; a pin counts as selected when the frame it
     * maps to through DualNavigation.pinToFrame lies in the selected range.
     */
    private DualNavigation setupRangeBar() {
        mDualNav.setupRangeBar(mCurrentScene, (f, t) -> {
            mCurrentScene.selectedRange().set(f, t);
            EventBus.getDefault().post(new UpdateEvent());
        }, new Bar.IBgStyle() {
            @Override public int color(String colorName) {
                return mDualNav.DEFAULT_PIN_COLOR;
            }
            @Override public int color(int position) {
                return mDualNav.DEFAULT_PIN_COLOR;
            }
            @Override public boolean isSelected(int pinIndex) {
                int frameIndex = DualNavigation.pinToFrame(mCurrentScene, pinIndex);
                Frame frame = mCurrentScene.getFrameByIndex(frameIndex);
                return mCurrentScene.selectedRange().contains(frame);
            }
        });
        return mDualNav;
    }

    /**
     * Wires frame selection and the next and previous buttons of the frame bar to the handlers
     * below.
     */
    private DualNavigation setupFramesBar() {
        mDualNav.setupFramesBar(mCurrentScene, (select, idx) -> onNewFrameSelected(select, idx),
                () -> onNextFramePressed(), () -> onPrevFramePressed());
        return mDualNav;
    }

    /**
     * Acts only when select is true. The old index is read before setFrame so the view gets both
     * ends of the change; the frame panel is then refreshed.
     */
    private void onNewFrameSelected(boolean select, int idx) {
        if (select) {
            int oldFrame = mCurrentScene.getCurrentIndex();
            mCurrentScene.setFrame(idx);
            mStickmanView.onFrameChanged(oldFrame, idx);
            updateWidgets();
            mPanels.update(Panels.PANEL.FRAME);
        }
    }

    /**
     * The hint is recorded as shown before it is displayed. The next-frame hint waits 200 ms
     * before pointing at the next button; the play and insert hints show at once. Any other value
     * is only recorded.
     */
    public void triggerHint(int hint) {
        TipsList.onShown(hint);
        switch (hint) {
        case TipsList.MAIN_NEXT_FRAME:
            new Handler().postDelayed(() -> {
                mFullscreenHint.setContent(getString(R.string.tips_select_next_frame), 0);
                mFullscreenHint.show(mDualNav.mNextFrame);
            }, 200);
            break;
        case TipsList.MAIN_PLAY:
            mFullscreenHint.setContent(getString(R.string.tips_watch_cartoon), 0);
            mFullscreenHint.show(mAnimate);
            break;
        case TipsList.MAIN_INSERT:
            mFullscreenHint.setContent(getString(R.string.tips_add_chars), 0);
            mFullscreenHint.show(mInsert);
            break;
        }
    }

    /**
     * Registers mListener on the content view's observer only when the observer is alive; the
     * listener removes itself on its first layout pass.
     */
    private void scheduleUpdateControls() {
        View activityRootView = findViewById(android.R.id.content);
        ViewTreeObserver vto = activityRootView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(mListener);
        }
    }

    /**
     * Reads the current scene again and hands it to the seek bar and the view before widgets are
     * refreshed, so all three use the same scene object.
     */
    private void onSceneLoaded() {
        mCurrentScene = mSceneManager.getCurrentScene();
        mDualNav.mSeekBar.setScene(mCurrentScene);
        mStickmanView.setScene(mCurrentScene);
        updateWidgets();
    }

    /**
     * Switches navigation to frame mode and reselects the current frame's selected unit each time
     * the activity starts. Registration here pairs with unregister in onStop, so events are
     * handled only while started.
     */
    @Override protected void onStart() {
        super.onStart();
        mDualNav.switchNavType(mCurrentScene, DualNavigation.NAV_TYPE.FRAMES);
        updateWidgets();
        mStickmanView.selectUnit(frame().getSelected());
        EventBus.getDefault().register(this);
    }

    @Override protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Empty body with no super call, so nothing is written to outState; the annotation silences
     * the lint check for the missing super call.
     */
    @SuppressLint("MissingSuperCall")
    @Override protected void onSaveInstanceState(Bundle outState) {
    }

    @Override protected void onResume() {
        super.onResume();
        updateWidgets();
    }

    /**
     * Refreshes panels and the scene view. Undo is enabled only while the undo manager has
     * snapshots; play is disabled exactly when the scene has one frame.
     */
    void updateWidgets() {
        mPanels.updateAll();
        mStickmanView.update();
        UIUtils.setButtonEnabled(mUndoBtn, mCurrentScene.getUndoManager().hasSnapshots());
        UIUtils.setButtonEnabled(mAnimate, mCurrentScene.getFramesNumber() != 1);
    }

    private void setListeners() {
        mUndoBtn.setOnClickListener(this);

        mInsert.setOnClickListener(this);
        mAnimate.setOnClickListener(this);
        mEdit.setOnClickListener(this);
        mNavBtn.setOnClickListener(this);
        mFrames.setOnClickListener(this);

        // All sidebar buttons share onClick, which dispatches on the view id.
        for (TextView b : new TextView[] { mSidebarSave,
                mSidebarSceneProps, mSidebarSettings, mSidebarStepShare,
                mAddAudio, mBackground, mVarSpeeds, mSidebarConstr,
                mHelp, mCamera, mPromo }) {
            b.setOnClickListener(this);
        }

        // The audio entry is shown only when FeatureFlags.USE_AUDIO is set.
        mAddAudio.setVisibility(FeatureFlags.USE_AUDIO ? View.VISIBLE : View.GONE);
        // Long press plays only the selected range when one exists, otherwise it asks for a range.
        // Returning true consumes the long click, so no full play follows on release.
        mAnimate.setOnLongClickListener(v -> {
            // Needs at least two frames; with fewer, ensureFramesNumber shows a warning toast
            // instead.
            ensureFramesNumber(2, () -> {
                if (!mCurrentScene.selectedRange().isEmpty()) {
                    // The selected range is played with hints off and preview on.
                    startPlay(false, true, mCurrentScene.selectedRange().start, mCurrentScene.selectedRange().end);
                } else {
                    // The dialog's chosen range is played with both hints and preview off.
                    EditorDialogs.partialPlay(mCurrentScene, this, (from, to) -> {
                        startPlay(false, false, from, to);
                    }).show(getSupportFragmentManager(), "play");
                }
            });
            return true;
        });
    }

    private boolean logUndoState(View v) {
        Log.d(TAG, mCurrentScene.getUndoManager().toString());
        return true;
    }

    private void framesWarning() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(R.string.infinite_frames_warn);
        b.setPositiveButton(com.lansatro.fingerpaint.R.string.settings, (a, c) -> {
            startActivity(new Intent(MainEditor.this, Settings.class));
        });
        b.create().show();
    }

    /**
     * Flashes at the seek bar's active point: blue when a frame is added or pasted, red when one
     * is deleted.
     */
    private void flashActiveFrame(boolean select) {
        mFlash.setVisibility(View.VISIBLE);
        int xy[] = mDualNav.mSeekBar.activePointPosition();
        mFlash.start(xy[0], xy[1], select ? ScreenFlash.TYPE.BLUE : ScreenFlash.TYPE.RED);
    }

    private void flashView(View v) {
        mFlash.setVisibility(View.VISIBLE);
        int xy[] = new int[2];
        v.getLocationOnScreen(xy);
        xy[0] += v.getWidth() / 2;
        xy[1] += v.getHeight() / 2;
        mFlash.start(xy[0], xy[1], ScreenFlash.TYPE.ORANGE);
    }

    /**
     * On Amazon builds, a frame count at or above the settings' mMaxFrames opens the purchase
     * screen and adds nothing. Otherwise an ALL_FRAMES snapshot is committed before the frame is
     * added, and the view is told the change stays on the new current index.
     */
    public void addFrame() {
        if (BuildType.isAmazon() && mCurrentScene.getFramesNumber() >= StickmanApp.getSettings().mMaxFrames) {
            startActivity(IntentConnections.purchase(this));
        } else {
            mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.ALL_FRAMES);
            mCurrentScene.addFrame();
            int current = mCurrentScene.getCurrentIndex();
            mStickmanView.onFrameChanged(current, current);
            mDualNav.update(mCurrentScene);
            flashActiveFrame(true);
        }
    }

    /**
     * Does nothing when the scene refuses to delete the selection. The flash runs before removal,
     * so it uses the seek bar position of the frame being removed; the snapshot is committed
     * before removeCurrentFrame.
     */
    public void deleteFrame() {
        if (!mCurrentScene.canDeleteSelection()) return;
        flashActiveFrame(false);
        mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.ALL_FRAMES);
        mCurrentScene.removeCurrentFrame();
        mDualNav.update(mCurrentScene);
        int current = mCurrentScene.getCurrentIndex();
        mStickmanView.onFrameChanged(current, current);
    }

    /**
     * Puts the frames of the selected range into the shared buffer on SceneManager; the scene
     * itself is unchanged, so no snapshot is taken.
     */
    public void copyFrame() {
        mSceneManager.mCPBuffer.setFrames(mCurrentScene, mCurrentScene.selectedRange().frames());
        Toast.makeText(this, R.string.frame_into_buffer, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns quietly when the buffer has nothing to paste; otherwise an ALL_FRAMES snapshot is
     * committed before pasting, then the view, navigation and widgets are refreshed.
     */
    public void pasteFrame() {
        final CopyPasteBuffer cp = SceneManager.getInstance().mCPBuffer;
        if (!cp.hasFrameToPaste()) return;
        mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.ALL_FRAMES);
        cp.pasteFrame(mCurrentScene);
        int current = mCurrentScene.getCurrentIndex();
        mStickmanView.onFrameChanged(current, current);
        mDualNav.update(mCurrentScene);
        updateWidgets();
        flashActiveFrame(true);
    }

    /**
     * On the last frame, next appends a frame (subject to the same Amazon frame limit as addFrame)
     * and the view is told it moved from current - 1, the old last frame. Elsewhere it simply
     * steps forward; the tutorial is told only about these plain moves.
     */
    private void onNextFramePressed() {
        if (mCurrentScene.isEnd()) {
            if (BuildType.isAmazon() && mCurrentScene.getFramesNumber() >= StickmanApp.getSettings().mMaxFrames) {
                startActivity(IntentConnections.purchase(this));
            } else {
                mCurrentScene.addFrame();
                mDualNav.update(mCurrentScene);
                int current = mCurrentScene.getCurrentIndex();
                mStickmanView.onFrameChanged(current - 1, current);
                flashActiveFrame(true);
            }
        } else {
            int oldIndex = mCurrentScene.getCurrentIndex();
            mCurrentScene.showNext();
            mStickmanView.onFrameChanged(oldIndex, mCurrentScene.getCurrentIndex());
            if (isTutorial()) mTutorial.onNextFrame(mCurrentScene);
        }
    }

    /**
     * showPrevious reports whether it moved, so pressing previous on the first frame leaves the
     * view untouched.
     */
    private void onPrevFramePressed() {
        final int oldIndex = mCurrentScene.getCurrentIndex();
        if (mCurrentScene.showPrevious()) {
            mStickmanView.onFrameChanged(oldIndex, mCurrentScene.getCurrentIndex());
        }
    }

    /**
     * updateWidgets runs after every click, including clicks that open another screen. Play, audio
     * and share need at least two frames, and variable speeds needs three.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_btn_play: ensureFramesNumber(2, () -> onPlayClicked(v)); break;
            case R.id.main_btn_nav: mDrawerLayout.openDrawer(Gravity.LEFT); break;
            case R.id.main_btn_undo: onUndoButtonClicked(); break;
            case R.id.main_btn_props: onEditUnitButtonClicked(); break;
            case R.id.main_btn_insert: onItemButtonClicked(); break;
            case R.id.main_btn_frame: onEditFrameButtonClicked(); break;
            case R.id.main_sidebar_save: save(); break;
            case R.id.main_sidebar_props: showScenePropsDialog(); break;
            case R.id.main_sidebar_settings: startActivity(new Intent(MainEditor.this, Settings.class)); break;
            case R.id.main_sidebar_share: share(); mPanels.hideAll(); break;
            case R.id.main_sidebar_tutorials: Tutorials.showDialog(this); break;

            // The drawer is closed before the frame check, so a warning toast appears over the
            // editor.
            case R.id.main_sidebar_audio:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                ensureFramesNumber(2, this::addSound);
                break;
            case R.id.main_sidebar_bg: mDrawerLayout.closeDrawer(Gravity.LEFT); setBackground(); break;
            case R.id.main_sidebar_camera: mDrawerLayout.closeDrawer(Gravity.LEFT); setCamera(); break;
            case R.id.main_sidebar_constr: startActivity(IntentConnections.itemsEditor(this)); break;
            case R.id.main_sidebar_varspeeds:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                ensureFramesNumber(3, () -> setVarSpeeds());
                break;
            case R.id.main_sidebar_promo: {
                Runnable unhighlight = () -> hightlightRewarded(false);
                break;
            }
        }
        updateWidgets();
    }

    /**
     * A SCENE_PROPS snapshot is committed before the new size and in-between frame count are
     * written, then the viewport is recomputed for the new size.
     */
    private void showScenePropsDialog() {
        EditorDialogs.showScenePropsDialog(mCurrentScene, MainEditor.this, (sz, nums) -> {
            mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.SCENE_PROPS);
            mCurrentScene.mSize = sz;
            mCurrentScene.mInterframesNum = nums;
            updateWidgets();
            mStickmanView.updateViewportProps();
        });
    }

    /**
     * The selected unit is captured before restore and reselected by name afterwards, so selection
     * is matched by name in the restored frame.
     */
    private void onUndoButtonClicked() {
        Optional<Unit> selected = frame().getSelected();
        mCurrentScene.getUndoManager().restore();
        if (selected.isPresent()) mStickmanView.selectByName(selected.get().getName());
        mDualNav.update(mCurrentScene);
    }

    /**
     * Toggles: with the present-units or unit panel open it hides all panels; otherwise it opens
     * the present-units panel and lets updateUnitPanelIfShown switch to the active unit's
     * properties.
     */
    private void onEditUnitButtonClicked() {
        final Panels.PANEL current = mPanels.currentPanel();

        if (current == Panels.PANEL.PRESENT || current == Panels.PANEL.UNIT) {
            mPanels.hideAll();
        } else {
            mPanels.show(Panels.PANEL.PRESENT);
            updateUnitPanelIfShown();
        }
        mDualNav.update(mCurrentScene);
    }

    /**
     * Acts only while the present-units or unit panel is showing: it shows the active unit's
     * properties when a unit is active and the present-units list otherwise.
     */
    private void updateUnitPanelIfShown() {
        final Panels.PANEL current = mPanels.currentPanel();
        final Optional<Unit> activeUnit = mStickmanView.getActiveUnit();

        if (current == Panels.PANEL.PRESENT || current == Panels.PANEL.UNIT) {
            if (activeUnit.isPresent()) mPanels.showUnitPropertiesPanel(activeUnit.get());
            else mPanels.showPresentUnitsPanel();
        }
    }

    /**
     * Toggles between the frame panel and no panel.
     */
    private void onEditFrameButtonClicked() {
        if (mPanels.currentPanel() == Panels.PANEL.FRAME) mPanels.show(Panels.PANEL.NO);
        else mPanels.show(Panels.PANEL.FRAME);
    }

    /**
     * Hints and preview are both on when the click came from the hint (tag "passed_from_hint"), in
     * onboarding mode, or during the tutorial. The tag is cleared so later clicks count as normal
     * ones.
     */
    private void onPlayClicked(final View v) {
        boolean passedFromHint = "passed_from_hint".equals(v.getTag());
        boolean runHint = passedFromHint || mOnboardingMode || isTutorial();

        startPlay(runHint, runHint);
        v.setTag(null);
        // After a hint-driven play, the tutorial is marked done and the first-launch extra cleared
        // before recreate, so the recreated activity's layout listener does not start MainTutorial
        // again.
        if (passedFromHint) {
            new Handler().postDelayed(() -> {
                PrefUtils.writeBoolean("simple_tutorial", true);
                getIntent().putExtra(EXTRA_FIRST_LAUNCH, false);
                recreate();
            }, 1000);
        } else {
            // autosave may return null; a returned disposable joins mDisposables so onDestroy
            // disposes it.
            Disposable d = SceneManager.getInstance().autosave(false);
            if (d != null) mDisposables.add(d);
        }
    }

    /**
     * Runs r only when the scene has at least num frames; for example, num 3 with two frames shows
     * the add-more-frames toast and skips r.
     */
    private void ensureFramesNumber(int num, Runnable r) {
        if (mCurrentScene.getFramesNumber() >= num) r.run();
        else UIUtils.niceToast(R.string.warning_add_more_frames);
    }

    public void addSound() {
        // The locked unit is cleared before the sound screen opens.
        mCurrentScene.lockedUnit().clear();
        delayedTransition(() -> startActivity(new Intent(MainEditor.this, SoundMakerActivity.class)));
    }

    public void setBackground() {
        // The BGS snapshot is committed before the background animator opens.
        mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.BGS);
        delayedTransition(() -> startActivity(new Intent(MainEditor.this, BgAnimatorActivity2.class)));
    }

    public void setCamera() {
        // The CAMERA snapshot is committed before the camera animator opens.
        mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.CAMERA);
        delayedTransition(() -> startActivity(new Intent(MainEditor.this, CameraAnimatorActivity.class)));
    }

    /**
     * Runs r 250 ms later through a Handler on the calling thread's looper.
     */
    private void delayedTransition(Runnable r) {
        new Handler().postDelayed(r, 250);
    }

    public void onItemButtonClicked() {
        mPanels.flip(Panels.PANEL.ITEMS);
    }

    /**
     * Suggests the last saved name, or a generated one for a scene never saved. The validator
     * returns null for a good file name and the illegal-symbols message otherwise; only accepted
     * input reaches doSave.
     */
    protected void save() {
        String suggestedName = mCurrentScene.mLastSavedName != null ? mCurrentScene.mLastSavedName : SceneManager.generateSaveName();

        CommonDialog.askForInput2(this, getString(R.string.saving_file), suggestedName,
                s -> FileUtils.isGoodFileName(s) ? null : getString(com.lansatro.commons.R.string.illegal_symbols), chosen -> doSave(chosen));
    }

    /**
     * Thumbnails are built on the calling thread before the callable is created. The callable, run
     * on Manifest's scheduler, stamps the name and creation time into the scene and writes it. The
     * result is observed on the main thread: success goes to onSavedSuccess, and an error is
     * logged, reported through DevTools and shown as a toast. The subscription joins mDisposables.
     */
    private void doSave(String fileName) {
        final Bitmap[] icons = StickmanViewUtils.pairOfThumbs(this, mCurrentScene);
        Callable<String> f = () -> {
            mCurrentScene.mLastSavedName = fileName;
            mCurrentScene.mMetadata.mName = fileName;
            mCurrentScene.mMetadata.mCreatedAt = System.currentTimeMillis();
            SceneManager.doSave(mCurrentScene, fileName, icons[0], icons[1]);
            return fileName;
        };
        mDisposables.add(Manifest.getInstance().schedule(f)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(fName -> {
                    onSavedSuccess(fName);
                }, error -> {
                    Log.e(TAG, "Saving", error);
                    DevTools.sendStacktrace(this, error);
                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                }));
    }

    /**
     * Stores the name, sends the local "action_saved" broadcast, confirms with a toast and may
     * offer the rating prompt.
     */
    private void onSavedSuccess(String fName) {
        mPrefs.edit().putString("lastSaved", fName).apply();
        Intent intent = new Intent("action_saved");
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
        Toast.makeText(MainEditor.this, getString(R.string.scene_was_saved_as) + "  " + fName, Toast.LENGTH_SHORT).show();
        AppRater2.maybeOffer(this);
    }

    /**
     * Plays the whole scene: with 5 frames, from is 0 and to is 4.
     */
    private void startPlay(boolean hints, boolean preview) {
        startPlay(hints, preview, 0, mCurrentScene.getFramesNumber() - 1);
    }

    void startPlay(boolean hints, boolean preview, int from, int to) {
        startActivity(IntentConnections.play(this, hints, preview, from, to));
    }

    /**
     * A SPEED_EFFECTS snapshot is committed before FullPreviewActivity opens with the "varspeeds"
     * flag.
     */
    private void setVarSpeeds() {
        mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.SPEED_EFFECTS);
        Intent intent = new Intent(MainEditor.this, FullPreviewActivity.class);
        intent.putExtra("varspeeds", true);
        MainEditor.this.startActivity(intent);
    }

    /**
     * Back is handled in this order: during the tutorial it clears the "simple_tutorial" flag and
     * falls through to the default; then it closes the fullscreen hint, the drawer, and the open
     * panel. If the panels do not consume back, the default runs.
     */
    @SuppressLint("RtlHardcoded") @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isTutorial()) {
                PrefUtils.writeBoolean("simple_tutorial", false);
                return super.onKeyDown(keyCode, event);
            } else if (mFullscreenHint.getVisibility() == View.VISIBLE) {
                mFullscreenHint.setVisibility(View.GONE);
                return true;
            } else if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                return true;
            } else if (mPanels.currentPanel() != Panels.PANEL.NO) {
                if (!mPanels.onBackPressed()) return super.onKeyDown(keyCode, event);
                else return true;
            }
            // With more than 3 frames the closing confirmation is asked, and the key counts as
            // handled when that call returns true; otherwise, or with 3 or fewer frames, the
            // default back handling runs. For example, 4 frames ask first and 3 close directly.
            return mCurrentScene.getFramesNumber() > 3 && CommonDialog.askClosingConfirmation2(this, "askCloseMain")
                    || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Results other than RESULT_OK return at once and never reach super. Request 42, started by
     * editCustomItem, reloads the assets for the edited bitmap path; every other request goes to
     * super.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) return;
        if (requestCode == 42) {
            String editedPath = data.getStringExtra("edited_bm");
            mCurrentScene.reloadAssetsForUnit(editedPath);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Looks up the unit's full path in the manifest by its name and opens the items editor for it
     * with request code 42, handled in onActivityResult.
     */
    public void editCustomItem(Unit unit) {
        String path = Manifest.getInstance().findItemByFullName(unit.getName()).getFullPath();
        startActivityForResult(IntentConnections.itemsEditor(this, unit.getName(), path), 42);
    }

    /**
     * Does nothing while a fragment tagged "share" is already present. Otherwise it needs two
     * frames and passes the age check's result to the share dialog.
     */
    public void share() {
        Fragment shareFragment = getSupportFragmentManager().findFragmentByTag("share");
        if (shareFragment != null) return;
        ensureFramesNumber(2, () -> AgeDialog.ensureAge(MainEditor.this, ok -> {
            ShareFragment.newInstance(ok).show(getSupportFragmentManager(), "share");
        }));
    }

    /**
     * Full screen is applied again on every focus change while the setting is on.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (StickmanApp.getSettings().mFullScreen) {
            UIUtils.makeFullScreen(hasFocus, this);
        }
    }

    /**
     * Runs after the first layout, when view sizes are known, and unregisters itself first so it
     * runs once per registration. On a phone in portrait, the fragment container is right-aligned
     * between the top controls and the navigation bar, with 10 px gaps.
     */
    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override public void onGlobalLayout() {
            View activityRootView = findViewById(android.R.id.content);
            ViewTreeObserver vto = activityRootView.getViewTreeObserver();
            vto.removeGlobalOnLayoutListener(this);

            if (!EnvUtils.isTablet() && !EnvUtils.isLandscape(MainEditor.this)) {
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                rl.setMargins(0, mControls.getHeight() + 10, 0, mDualNav.getHeight() + 10);
                rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mFragmentCont.setLayoutParams(rl);
            }

            // The first-launch extra starts MainTutorial; from then on isTutorial() is true.
            if (getIntent().getBooleanExtra(EXTRA_FIRST_LAUNCH, false)) {
                mTutorial = new MainTutorial(MainEditor.this);
                mTutorial.start();
            }

            // An empty or onboarding scene is sized to the screen: full width minus the controls
            // and frame bar widths (each plus 10 scaled px), divided by the multiplier. Height is
            // two thirds of that with integer division, so w = 400 gives 400 / 3 = 133 and h =
            // 266.
            if (mOnboardingMode || mCurrentScene.isEmpty()) {
                final int TPAD = ScrProps.scale(10);
                int controlsWidth = mControls.getWidth() + TPAD;
                int flayoutWidth = mFramesContainer.getWidth() + TPAD;
                mCurrentScene.mSize = SceneSizes.findById(SceneSizes.FULL_SCREEN_L_PADDED);
                mCurrentScene.mSize.w = (int) ((ScrProps.screenWidth - controlsWidth - flayoutWidth) / ScrProps.getMultiplier());
                mCurrentScene.mSize.h = mCurrentScene.mSize.w / 3 * 2;
            }

            // Onboarding scales all content about its joint bounding box centre until the box is
            // two thirds of the scene height: h = 300 gives a target of 200, so a 100 px box is
            // scaled by 2. It then shifts the content so the box's bottom-right corner meets the
            // scene's, and every speech bubble in every frame gets the press-blue text.
            if (mOnboardingMode) {
                RectF b = frame().joinedBB();
                float center[] = new float[] { b.centerX(), b.centerY() };
                float currentH = b.height();
                float targetH = mCurrentScene.mSize.h / 1.5f;
                SceneOps.scale(mCurrentScene, targetH / currentH, center);

                b = frame().joinedBB();
                float xOffs = mCurrentScene.mSize.w - b.right;
                float yOffs = mCurrentScene.mSize.h - b.bottom;
                SceneOps.moveBy(mCurrentScene, xOffs, yOffs);

                String pressBlue = getString(R.string.press_blue);
                for (Frame frame : mCurrentScene.getFrames())
                    for (Unit unit : frame.getUnits()) {
                        if (unit.getType() == UnitsFactory.TYPE.SPEECH_BUBBLE)
                            ((SpeechBubble) unit).setText(pressBlue);
                    }
            }

            // The seek bar is put on the selected range start, the viewport recomputed and the
            // view redrawn; the promo entry starts hidden.
            mDualNav.mSeekBar.setActiveFrameIndex(mCurrentScene.selectedRange().start, false);
            mStickmanView.updateViewportProps();
            mStickmanView.invalidate();
            hightlightRewarded(false);
        }
    }

    /**
     * Disposes pending save and autosave subscriptions so their callbacks never reach a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDisposables.dispose();
    }

    /**
     * Two-step clip copy. It returns at once while a "range" fragment exists or the scene has
     * fewer than 2 frames; args without "copySrc" or "copyDst" show nothing. Step one picks a
     * source range.
     */
    @Override public void showRangeDialog(Scene scene, @Nullable Bundle args) {
        VisualRangeOpsFragment frag;
        Fragment fromDb = getSupportFragmentManager().findFragmentByTag("range");
        if (fromDb != null) return;

        if (mCurrentScene.getFramesNumber() < 2) return;

        if (args != null && args.containsKey("copySrc")) {
            frag = new VisualRangeOpsFragment();
            frag.setup(mCurrentScene, "Select range to copy", "copySrc");
            frag.setInitialRange(0, scene.getFramesNumber(), scene.getFramesNumber());

            // Throws IllegalStateException when no unit is active, since the copied clip belongs
            // to the active unit.
            Preconditions.checkState(mStickmanView.hasActiveUnit());
            String activeUnit = mStickmanView.getActiveUnit().get().getName();
            // A source range is accepted only when the active unit, found by exact name, exists in
            // both its first and its last frame.
            frag.mConditions.add(new Conditions.Condition() {
                @Override public boolean ok(int begin, int end) {
                    Optional<Unit> unitAtBegin = scene.getFrameByIndex(begin).findUnitByExactName(activeUnit);
                    Optional<Unit> unitAtEnd = scene.getFrameByIndex(end).findUnitByExactName(activeUnit);
                    return unitAtBegin.isPresent() && unitAtEnd.isPresent();
                }
            });
            // After the source is picked, the dialog is dismissed and reopened in destination mode
            // 500 ms later, with the source bounds in "start" and "end"; the reopen call still
            // returns early if a "range" fragment is found.
            frag.setCallback((b, e) -> {
                frag.dismiss();
                Bundle copyDstArgs = new Bundle();
                copyDstArgs.putBoolean("copyDst", true);
                copyDstArgs.putInt("start", b);
                copyDstArgs.putInt("end", e);
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        showRangeDialog(mCurrentScene, copyDstArgs);
                    }
                }, 500);
            });
            frag.show(getSupportFragmentManager(), "range");
        } else if (args != null && args.containsKey("copyDst")) {
            frag = new VisualRangeOpsFragment();
            frag.setup(mCurrentScene, "Insert clip", "copyDst");
            frag.setInitialRange(0, scene.getFramesNumber(), scene.getFramesNumber());

            int start = args.getInt("start", -1);
            int end = args.getInt("end", -1);
            Preconditions.checkState(end >= 0 && start >= 0);
            frag.setCallback((b, e) -> {
                try {
                    // NotImplementedException from propagateTo is logged and reported with a toast.
                    // The dialog is dismissed either way.
                    new CopyClip(scene, mStickmanView.getActiveUnit().get().getName(), start, end).propagateTo(b, e);
                } catch (NotImplementedException e1) {
                    e1.printStackTrace();
                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                }
                frag.dismiss();
            });
            frag.show(getSupportFragmentManager(), "range");
        }
    }

    /**
     * True once the layout listener has created MainTutorial.
     */
    private boolean isTutorial() {
        return mTutorial != null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(InvalidateEvent invalidateEvent) {
        mStickmanView.invalidate();
    }

    /**
     * The undo button follows the snapshot count carried by the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UndoEvent undoEvent) {
        UIUtils.setButtonEnabled(mUndoBtn, undoEvent.snapshotsNum > 0);
    }

    /**
     * Asks the editor to select a unit by name; a null name becomes absent, which clears the
     * selection.
     */
    public static final class DoSelectUnitEvent {
        final Optional<String> mUnitName;
        public DoSelectUnitEvent(@Nullable String unitName) {
            mUnitName = Optional.fromNullable(unitName);
        }
    }

    /**
     * Announces that a unit was selected; isEmpty is true for a null or empty name.
     */
    public static final class OnSelectUnitEvent {
        @Nullable String unitName;
        public OnSelectUnitEvent(String unitName) {
            this.unitName = unitName;
        }
        boolean isEmpty() {
            return TextUtils.isEmpty(unitName);
        }
    }

    /**
     * The name is looked up only in the current frame; when it is not found, the absent result is
     * passed to selectUnit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DoSelectUnitEvent selectUnitEvent) {
        mStickmanView.selectUnit(selectUnitEvent.mUnitName.isPresent()
                ? frame().findUnitByExactName(selectUnitEvent.mUnitName.get())
                : Optional.absent());
    }

    /**
     * Refreshes widgets, then moves the open unit panel to the newly selected unit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSelectUnitEvent onSelectUnitEvent) {
        updateWidgets();
        updateUnitPanelIfShown();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateEvent unitCustomizedEvent) {
        updateWidgets();
    }

    /**
     * The viewport is recomputed as well, since scene properties affect it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScenePropsEvent vcPropsEvent) {
        updateWidgets();
        mStickmanView.updateViewportProps();
    }

    /**
     * Checked exception; the destination step of showRangeDialog catches it from propagateTo.
     */
    public static class NotImplementedException extends Exception {
        public NotImplementedException(String s) { super(s); }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RewardedAdFinishedEvent fin) {
        UIUtils.niceToast(R.string.enjoy);
    }

    /**
     * The promo entry and the nav dot appear when a rewarded ad is loaded and DbUtils reports
     * nothing unlocked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RewardedAdLoadedEvent loaded) {
        hightlightRewarded(!DbUtils.isUnlocked());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TutorialEvent tutorialEvent) {
        // Tutorial id 0 shows the seek bar hint; other ids are ignored.
        if (tutorialEvent.tutorialId == 0) {
            new SeekBarHint().setup(mDualNav.mSeekBar).show(this);
        }
    }

    private Frame frame() {
        return mCurrentScene.currentFrame();
    }

    /**
     * Shows or hides the promo sidebar entry and swaps the nav button icon for the dotted variant,
     * so the open drawer's new entry is signalled on the closed drawer button.
     */
    private void hightlightRewarded(boolean enable) {
        mPromo.setVisibility(enable ? View.VISIBLE : View.GONE);
        mNavBtn.setImageResource(enable ? R.drawable.main_btn_nav_dot : R.drawable.main_btn_nav);
    }

    /**
     * Marker event; its handler only redraws the scene view.
     */
    public static final class InvalidateEvent { }
}
