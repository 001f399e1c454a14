/*
 * Drives a screen where the user positions a scene's background and animates it frame by frame. A
 * BgMovingView gesture is copied into every frame of the scene's selected range, and
 * DualNavigation steps through frames and sets that range. A thumbnail list holds the backgrounds
 * already on frames plus those added in this session; tapping a thumbnail applies it to the range.
 * Each change first commits a BGS snapshot to the scene's undo manager, and back press calls
 * rollback for that kind. EventBus events, received only between onStart and onStop, deliver
 * picked colours, chosen backgrounds, undo counts and tutorial triggers.
 */
package com.renlario.stickman.features.background;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.IRangeDialog;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.TipsList;
import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.editor2.events.NewColorEvent;
import com.renlario.stickman.editor2.events.UndoEvent;
import com.renlario.stickman.editor2.holocolorpicker.PickerFragment;
import com.renlario.stickman.features.background.chooser.BgChooserFragment;
import com.renlario.stickman.features.editor.widgets.StickmanView;
import com.renlario.stickman.generator.interpolator.Easing;
import com.renlario.stickman.images.glide.bgs.BgDataFetcher;
import com.renlario.stickman.tutorial.Levels;
import com.renlario.stickman.tutorial.SeekBarHint;
import com.renlario.stickman.tutorial.TutorialEvent;
import com.renlario.stickman.units.BackgroundData;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.FramesSelectionRange;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneUndoManager;
import com.renlario.stickman.utils.IntentConnections;
import com.renlario.stickman.widgets.DualNavigation;
import com.renlario.stickman.widgets.rangeops.EasingChoiceFragment;
import com.renlario.stickman.widgets.rangeops.VisualRangeOpsFragment;
import com.google.common.collect.FluentIterable;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import verticalrangebar.Bar;

public class BgAnimatorActivity2 extends BaseActivity implements View.OnClickListener, IRangeDialog {

    private static final String TAG = "bgAnimator";
    public static final String ACTION_PICKED_SOLID = "bg.pick_solid";
    /**
     * Read once from the SceneManager singleton when the activity is built. The views, the
     * navigation callbacks and the adapter all act on this same Scene object.
     */
    private Scene mCurrentScene = SceneManager.getInstance().getCurrentScene();
    @BindView(R.id.scene_view)
    public StickmanView mStickmanView;
    @BindView(R.id.bg_animator)
    public BgMovingView mBgView;

    private BgAdapter mBgThumbsAdapter;

    @BindView(R.id.dual_nav)
    public DualNavigation mDualNav;

    @BindView(R.id.bg_btn_add)
    public Button mAddBg;
    @BindView(R.id.bg_btn_tween)
    public Button mTween;
    @BindView(R.id.bg_btn_edit)
    public Button mEdit;
    @BindView(R.id.bg_btn_undo)
    public Button mUndo;

    /**
     * Background names added in this session, such as solid colours as "#" plus hex or a chosen
     * bitmap name, that may not be on any frame yet. BgAdapter.reset merges them into the list so
     * they can be tapped before use.
     */
    private List<String> mTempBgs = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bg_animator);
        ButterKnife.bind(this);

        // onStart commits a throttled BGS undo snapshot once per gesture. onProgress then writes
        // each intermediate move into every frame of the selected range, so the whole range moves
        // as one.
        mBgView.setOnTransformListener(new PictureMoverView.OnTransformListener() {
            @Override
            public void onStart() {
                mCurrentScene.getUndoManager().commitThrottled(SceneUndoManager.WHAT.BGS, true);
            }

            @Override
            public void onProgress(final PictureMove move) {
                for (Frame frame : mCurrentScene.selectedRange().frames()) {
                    frame.mBgMove.set(move);
                }
            }

        });

        mStickmanView.setPreviewMode(true);
        mStickmanView.setScene(mCurrentScene);
        mAddBg.setOnClickListener(this);
        mTween.setOnClickListener(this);
        mEdit.setOnClickListener(this);
        mUndo.setOnClickListener(this);
        // Starts disabled and is only turned on when an UndoEvent reports more than zero
        // snapshots.
        UIUtils.setButtonEnabled(mUndo, false);

        // Refreshes the thumbnail list whenever a "bg_thumb_loaded" local broadcast arrives. The
        // matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mThumbLoadedReceiver,
                new IntentFilter("bg_thumb_loaded"));

        // View sizes are zero until the first layout pass, so the views that depend on the
        // stickman view's size are set up later in GlobalLayoutListener.
        ViewTreeObserver vto = findViewById(android.R.id.content).getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new GlobalLayoutListener());
        }

        // setupBgList must run first because the range bar's colour callback reads
        // mBgThumbsAdapter.mBgs when the bar draws.
        setupBgList();
        setupRangeBar();
        setupFramesBar();

        updateWidgets();

        mDualNav.initNavType(mCurrentScene, "bg");
        // The tip appears only when Levels.recordVisit returns at least 3, the scene has enough
        // frames for a range, frame navigation is active and the tip has not been shown yet. After
        // 1500 ms it posts TutorialEvent(0), which the subscriber near the end handles by showing
        // a SeekBarHint.
        if (Levels.recordVisit("bgs") >= 3 &&
                DualNavigation.enoughFramesForRange(mCurrentScene) &&
                mDualNav.getNavType() == DualNavigation.NAV_TYPE.FRAMES
            && TipsList.shouldShow(TipsList.BG_DUAL_FRAMEBAR)) {
            new Handler().postDelayed(() -> {
                TipsList.onShown(TipsList.BG_DUAL_FRAMEBAR);
                EventBus.getDefault().post(new TutorialEvent(0));
            }, 1500);
        }
    }

    /**
     * Registers three callbacks: seek, next and previous. Seek changes the scene's frame only when
     * init is true. Every path ends by reapplying the current frame's background move and
     * redrawing, so the moving view always shows that frame.
     */
    private DualNavigation setupFramesBar() {
        mDualNav.setupFramesBar(mCurrentScene, (init, frame) -> {
            if (init) {
                int current = mCurrentScene.getCurrentIndex();
                mCurrentScene.setFrame(frame);
                mStickmanView.onFrameChanged(current, frame);
            }
            PictureMove move = frame().mBgMove;
            mBgView.updateMatrix(move);
            updateWidgets();
        }, () -> {
            // On the last frame, "next" appends a frame instead. The index read after addFrame is
            // treated as the new frame and the one before it as the old, so the view is told 4→5
            // when a sixth frame is added at index 5.
            if (!mCurrentScene.isEnd()) {
                final int previous = mCurrentScene.getCurrentIndex();
                mCurrentScene.showNext();
                final int curr = mCurrentScene.getCurrentIndex();
                mStickmanView.onFrameChanged(previous, curr);
            } else {
                mCurrentScene.addFrame();
                final int previous = mCurrentScene.getCurrentIndex();
                mStickmanView.onFrameChanged(previous - 1, previous);
            }
            PictureMove move = frame().mBgMove;
            mBgView.updateMatrix(move);
            updateWidgets();
        }, () -> {
            final int previous = mCurrentScene.getCurrentIndex();
            // showPrevious reports whether it moved. At the first frame it returns false, and the
            // view is not notified, though the widgets are still refreshed.
            if (mCurrentScene.showPrevious()) {
                mStickmanView.onFrameChanged(previous, mCurrentScene.getCurrentIndex());
            }
            PictureMove move = frame().mBgMove;
            mBgView.updateMatrix(move);
            updateWidgets();
        });
        return mDualNav;
    }

    /**
     * Removes itself first, so it runs only once. It switches the stickman view to draw bounds
     * without a background, then hands BgMovingView the scene, the scene scale and the same
     * constant offsets, so both views map the background to the screen identically.
     */
    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            findViewById(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(this);

            mStickmanView.mNoBackground = true;
            mStickmanView.mDrawBound = true;
            mStickmanView.mDrawBoundFrame = true;
            mStickmanView.mRestrictDrawAreaByCamera = false;
            mStickmanView.updateViewportProps(mStickmanView.getWidth(), mStickmanView.getHeight(), 0.8f);
            mBgView.mScene = mCurrentScene;
            mBgView.mDefaultMultiplier = mStickmanView.sceneScale();
            mBgView.mConstantXOffset = mStickmanView.mConstantXOffset;
            mBgView.mConstantYOffset = mStickmanView.mConstantYOffset;
            mBgView.invalidate();
        }
    }

    /**
     * The range callback stores the chosen start and end as the scene's selected range. IBgStyle
     * colours range-bar cells: "#" names use their solid colour, other names use the bg_thumbs
     * palette indexed by their position in the adapter list and wrapped with modulo, and names not
     * in the list are red. For example, position 9 in a 7-colour palette gives colours.get(2).
     */
    public DualNavigation setupRangeBar() {
        final List<Integer> colors = FluentIterable.from(
                getResources().getStringArray(R.array.bg_thumbs))
                .transform(Color::parseColor).toList();

        mDualNav.setupRangeBar(mCurrentScene, (s, e) -> {
            mCurrentScene.selectedRange().set(s, e);
            showLog(mCurrentScene.selectedRange().toString());
            updateWidgets();
        }, new Bar.IBgStyle() {
            @Override
            public int color(String bg) {
                if (bg.startsWith("#")) {
                    return BackgroundData.getSolid(bg);
                } else {
                    int index = mBgThumbsAdapter.mBgs.indexOf(bg);
                    return index == -1 ? Color.RED : colors.get(index % colors.size());
                }
            }

            @Override
            public int color(int frame) {
                // Bar positions go through DualNavigation.pinToFrame before the frame lookup. The
                // same mapping is used in isSelected below.
                frame = DualNavigation.pinToFrame(mCurrentScene, frame);
                final Frame frame1 = mCurrentScene.getFrameByIndex(frame);

                return color(frame1.mBgName);
            }

            @Override
            public boolean isSelected(int i) {
                final Frame frame = mCurrentScene.getFrameByIndex(DualNavigation.pinToFrame(mCurrentScene, i));
                return mCurrentScene.selectedRange().contains(frame);
            }
        });
        return mDualNav;
    }

    /**
     * The vertical RecyclerView is built in code and placed inside the recycle_list_cont
     * container, not inflated from XML.
     */
    private void setupBgList() {
        LinearLayoutManager lm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        final RecyclerView bgList = new RecyclerView(this);
        bgList.setLayoutManager(lm);
        final FrameLayout recycleCont = (FrameLayout) findViewById(R.id.recycle_list_cont);
        recycleCont.addView(bgList);

        mBgThumbsAdapter = new BgAdapter();
        bgList.setAdapter(mBgThumbsAdapter);
    }

    /**
     * Returns early if a "range" dialog is already showing or the scene has fewer than 2 frames.
     * With what="tween", the chosen range goes on to the easing picker. Otherwise it becomes the
     * selected range and the dialog closes. Both start at the current frame through current+10,
     * with the frame count passed to the dialog as well.
     */
    @Override
    public void showRangeDialog(final Scene scene, Bundle extras) {
        if (getSupportFragmentManager().findFragmentByTag("range") != null) return;
        if (mCurrentScene.getFramesNumber() < 2) return;

        VisualRangeOpsFragment callback = new VisualRangeOpsFragment();
        if ("tween".equals(extras.getString("what"))) {
            callback.setup(mCurrentScene, getString(R.string.range_tween_bg), "bg_tween");
            callback.setInitialRange(mCurrentScene.getCurrentIndex(),
                    mCurrentScene.getCurrentIndex() + 10,
                    scene.getFramesNumber());
            callback.setCallback(this::showEasingOptions);
        } else {
            callback.setup(mCurrentScene, getString(R.string.range_select_frames), "bg_range");
            callback.setInitialRange(mCurrentScene.getCurrentIndex(),
                    mCurrentScene.getCurrentIndex() + 10,
                    scene.getFramesNumber());
            callback.setCallback((s, e) -> {
                scene.selectedRange().set(s, e);
                updateWidgets();
                callback.dismiss();
            });
        }
        callback.show(getSupportFragmentManager(), "range");
    }

    /**
     * Chains the range dialog to doTween: the easing chosen in the second dialog is applied to the
     * frames picked in the first.
     */
    private void showEasingOptions(final int formFrame, final int toFrame) {
        final EasingChoiceFragment fragment = new EasingChoiceFragment();
        fragment.setCallback(easing -> doTween(formFrame, toFrame, easing));
        fragment.show(getSupportFragmentManager(), "easing");
    }

    /**
     * Fills in-between frames from the moves at the two end frames. If steps is 1 or less there is
     * no frame in between, so it returns early. Entry i goes to frame fromFrame+i, and entry 0 is
     * skipped so the start frame keeps its own move. For example, from 2 to 6 gives steps = 4, and
     * entries 1, 2, 3… land on frames 3, 4, 5….
     */
    private void doTween(int fromFrame, int toFrame, Easing.EASING easing) {
        final int steps = toFrame - fromFrame;
        if (steps <= 1) return;

        List<PictureMove> moves = PictureMove.tween(
                mCurrentScene.getFrameByIndex(fromFrame).mBgMove,
                mCurrentScene.getFrameByIndex(toFrame).mBgMove,
                steps,
                easing);

        for (int i = 1; i < moves.size(); i++) {
            mCurrentScene.getFrameByIndex(fromFrame + i).mBgMove.set(moves.get(i));
        }
    }

    /**
     * Shared redraw step: pushes the current frame's background move into BgMovingView, then
     * invalidates the stickman view, the background view and the range bar.
     */
    private void updateWidgets() {
        mStickmanView.invalidate();
        mBgView.updateMatrix(frame().mBgMove);
        mBgView.invalidate();
        mDualNav.mRangeBar.invalidate();
    }

    /**
     * Converts the colour int to "#" plus lowercase hex, with alpha included, so Color.CYAN
     * becomes "#ff00ffff". The colour is only added to the list; no frame changes until its
     * thumbnail is tapped.
     */
    private void setupSolidColor(int selectedColor) {
        mBgView.reset();
        mTempBgs.add("#" + Integer.toHexString(selectedColor));
        mBgThumbsAdapter.reset();
        mBgView.invalidate();
    }

    private BroadcastReceiver mThumbLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mBgThumbsAdapter != null) {
                mBgThumbsAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mThumbLoadedReceiver);
    }

    /**
     * Like setupSolidColor, this only lists the chosen background. Frames change only when its
     * thumbnail is tapped.
     */
    private void setupBitmap(String bgName) {
        mTempBgs.add(bgName);
        mBgThumbsAdapter.reset();
        mBgView.invalidate();
        updateWidgets();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bg_btn_add:
                openBgChooser();
                break;
            case R.id.bg_choose_reset:
                // Asks for confirmation first. On OK, every background move in the scene is reset
                // and the current frame's move is pushed back into the moving view.
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(getString(R.string.warning));
                b.setMessage(getString(R.string.bg_reset_warning));
                b.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    mCurrentScene.resetBackgroundMoves();
                    mStickmanView.invalidate();
                    mBgView.updateMatrix(frame().mBgMove);
                    mBgView.invalidate();
                });
                b.create().show();
                break;
            case R.id.bg_btn_undo:
                onUndoClicked();
                updateWidgets();
                break;
            case R.id.bg_btn_tween:
                tween(frame().mBgName);
                break;
            case R.id.bg_btn_edit:
                edit(this, frame().mBgName);
                break;
        }
    }

    /**
     * Restores only when the undo manager reports a BGS snapshot to restore; otherwise the click
     * does nothing.
     */
    private void onUndoClicked() {
        if (mCurrentScene.getUndoManager().hasToRestore(SceneUndoManager.WHAT.BGS)) {
            mCurrentScene.getUndoManager().restore();
        }
    }

    public void openBgChooser() {
        // The "bg" tag check stops a second chooser from opening over one that is already shown.
        if (getSupportFragmentManager().findFragmentByTag("bg") != null) return;
        final BgChooserFragment fragment = new BgChooserFragment();
        fragment.show(getSupportFragmentManager(), "bg");
    }

    public void pickSolidColor() {
        PickerFragment.showPicker(getSupportFragmentManager(), ACTION_PICKED_SOLID, Color.CYAN, true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Intent intent = new Intent();
        // The tag holds the background name, set by BgAdapter.showContextMenu just before this
        // menu opens. It travels in the menu item's intent and is read back in
        // onContextItemSelected.
        String bgName = v.getTag().toString();
        intent.putExtra("bgString", bgName);

        menu.add(0, 0, 0, getString(R.string.edit)).setIntent(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent i = item.getIntent();
        String bgName = i.getStringExtra("bgString");
        edit(this, bgName);
        return true;
    }

    private Frame frame() {
        return mCurrentScene.currentFrame();
    }

    private void tween(String bg) {
        Bundle b = new Bundle();
        b.putString("what", "tween");
        b.putString("bg", bg);
        showRangeDialog(mCurrentScene, b);
    }

    /**
     * Picked colours only reach this subscriber between onStart and onStop, because registration
     * follows those callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NewColorEvent color) {
        setupSolidColor(color.color);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UndoEvent event) {
        UIUtils.setButtonEnabled(mUndo, event.snapshotsNum > 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BgSelectedEvent event) {
        setupBitmap(event.mBg);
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

    /**
     * Opens the vector editor for the background's own name and its user-made path, with request
     * code 4. Backgrounds that are not editable are skipped without feedback.
     */
    public static void edit(Activity activity, String bgName) {
        if (!isBgEditable(bgName)) return;

        activity.startActivityForResult(
                IntentConnections.editVectorBackground(activity,
                        Scene.extractOwnName(bgName),
                        BackgroundData.makePathToUsermade(bgName)),
                4);
    }

    /**
     * A background is editable only if it is user-made and its archive has no ".jpg" entry. If
     * reading the archive throws an IOException, it counts as not editable.
     */
    public static boolean isBgEditable(final String bg) {
        boolean isEditable = BackgroundData.getBgType(bg) == BackgroundData.BG_TYPE.BG_USER_MADE;
        if (isEditable) {
            try {
                isEditable = ZipUtils.findWithExtension(BackgroundData.makePathToUsermade(bg), ".jpg").isEmpty();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return isEditable;
    }

    private void showLog(String s) {
        Log.d(TAG, s);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TutorialEvent event) {
        switch (event.tutorialId) {
            case 0:
                new SeekBarHint().setup(mDualNav.mSeekBar).show(this);
                break;
        }
    }

    /**
     * Lists each distinct background once. Entries are built in BgAdapter.reset and applied to the
     * selected range on click.
     */
    private class BgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<String> mBgs = new LinkedList<>();

        BgAdapter() {
            reset();
        }

        void reset() {
            mBgs.clear();
            // Takes frame backgrounds in frame order, then mTempBgs, and the LinkedHashSet drops
            // repeats while keeping first-seen order. For example, frames [a, a, b] and temp [b,
            // #ff000000] give [a, b, #ff000000]. With no scheduler, fromIterable emits
            // synchronously, so mBgs is filled before dispose and notifyDataSetChanged run.
            Observable.fromIterable(mCurrentScene.getFrames())
                    .map(Frame::getBg)
                    .concatWith(Observable.fromIterable(mTempBgs))
                    .collectInto(new LinkedHashSet<String>(), Set::add)
                    .subscribe(strings -> {
                        mBgs.clear();
                        mBgs.addAll(strings);
                    })
                    .dispose();

            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            ImageView v = new ImageView(BgAnimatorActivity2.this);
            // The 12 extra pixels make room for the 6-pixel padding on each side around a
            // THUMB_SIZE image.
            final int size = ScrProps.THUMB_SIZE + 12;
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(size, size);
            v.setLayoutParams(lp);
            v.setPadding(6, 6, 6, 6);
            v.setScaleType(ImageView.ScaleType.FIT_XY);

            return new BgThumbHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final String bg = mBgs.get(position);
            final String item = getItem(position);
            ImageView thumb = ((BgThumbHolder) holder).mThumb;
            final Bitmap thumbnail = BgDataFetcher.create(item);
            thumb.setImageBitmap(thumbnail);
            // Solid colours get a dark gray backing. Other backgrounds get the same palette colour
            // the range bar uses, so list and bar match.
            thumb.setBackgroundColor(item.startsWith("#") ? Color.DKGRAY :
                    mDualNav.mRangeBar.getBgStyle().color(item));

            // Commits a BGS snapshot before changing anything, so undo can restore it. Each frame
            // in the range then gets this background and its move reset to default.
            View.OnClickListener c = view -> {
                mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.BGS);
                FramesSelectionRange range = mCurrentScene.selectedRange();
                for (Frame f : range.frames()) {
                    f.setBg(bg);
                    f.mBgMove.reset();
                }
                updateWidgets();
                notifyDataSetChanged();
                String log = String.format(Locale.getDefault(), "Applied %s to frames %d-%d", item, range.start, range.end);
                showLog(log);
            };

            thumb.setOnClickListener(c);
            thumb.setOnLongClickListener(v -> {
                showContextMenu(thumb, item);
                return true;
            });
        }

        /**
         * The view is registered for a context menu only on the first long press, and the tag
         * carries the name into onCreateContextMenu.
         */
        private void showContextMenu(View v, String bgName) {
            v.setTag(bgName);
            registerForContextMenu(v);
            openContextMenu(v);
        }

        public String getItem(int position) {
            return mBgs.get(position);
        }

        @Override
        public int getItemCount() {
            return mBgs.size();
        }

        class BgThumbHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;

            BgThumbHolder(ImageView thumb) {
                super(thumb);
                mThumb = thumb;
            }
        }
    }

    /**
     * Event carrying the name of a chosen background. Its subscriber adds the name to the list
     * through setupBitmap.
     */
    public static class BgSelectedEvent {
        String mBg;

        public BgSelectedEvent(String bg) {
            mBg = bg;
        }
    }

    // Instance state is deliberately not saved.
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Runs the default back handling first, then calls rollback for the BGS kind on the scene's
     * undo manager.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mCurrentScene.getUndoManager().rollback(SceneUndoManager.WHAT.BGS);
    }

}
