/*
 * Shows and edits the properties of one selected unit in the scene editor. init() binds a unit,
 * and updateUI() shows, hides or enables each button from that unit's kind, mask mode, lock state
 * and asset states. onClick() runs the button actions, which mostly commit an undo step, then
 * change every same-named unit through scene().applyOnActiveFrames, then post an InvalidateEvent
 * on EventBus. Text colour, font and animation changes arrive by local broadcasts registered
 * between onResume and onPause, and by a NewColorEvent received between onStart and onStop.
 * onCreateView must run before init(), because init() and updateUI() touch the bound views.
 */
package com.renlario.stickman.features.editor.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.editor2.events.NewColorEvent;
import com.renlario.stickman.editor2.holocolorpicker.PickerFragment;
import com.renlario.stickman.features.editor.EditorDialogs;
import com.renlario.stickman.features.editor.MainEditor;
import com.renlario.stickman.generator.interpolator.Easing;
import com.renlario.stickman.images.glide.items.ItemDataFetcher;
import com.renlario.stickman.units.FBFAnimation;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Masks;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneUndoManager;
import com.renlario.stickman.units.SpeechBubble;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.clip.Inbetweener;
import com.renlario.stickman.units.manifest.ItemInformation;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.widgets.SelectFaceDialog;
import com.renlario.stickman.widgets.rangeops.EasingChoiceFragment;
import com.renlario.stickman.widgets.rangeops.IRangeCallback;
import com.google.common.base.Optional;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.UIUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for every button that setListeners() registers, and implements
 * IUpdatable by re-running updateUI().
 */
public class UnitPropertiesFragment extends Fragment implements View.OnClickListener, IUpdatable{
    private static final String TAG = "Unit_props";
    /**
     * Serves two purposes: it is the broadcast action filtered in onResume, and it is the fragment
     * tag that selectColor() checks so a second colour picker is not opened while one is showing.
     */
    public static final String ACTION_PICKED_TEXT_COLOR = "main.text_color";

    /**
     * ButterKnife binds these views in onCreateView against mRoot, so they stay null until then
     * and must live inside unit_props_flipper.
     */
    @BindView(R.id.unit_props_thumb) ImageButton mThumb;
    @BindView(R.id.unit_props_caption) TextView mCaption;

    @BindView(R.id.prop_set_text) Button mSetText;
    @BindView(R.id.prop_copy) Button mCopy;
    @BindView(R.id.prop_tween) Button mTween;
    @BindView(R.id.prop_clip) Button mClip;
    @BindView(R.id.prop_set_mask) Button mMask;
    @BindView(R.id.prop_edit_custom) Button mCustomEdit;

    @BindView(R.id.prop_advanced) Button mAdvanced;


    @BindView(R.id.prop_rearrange_up) Button mUp;
    @BindView(R.id.prop_rearrange_down) Button mDown;
    @BindView(R.id.prop_detach) Button mDetach;
    @BindView(R.id.prop_face) Button mFace;
    @BindView(R.id.prop_flip) Button mFlip;
    @BindView(R.id.prop_lock) Button mLock;

    @BindView(R.id.prop_delete) Button mDelete;
    @BindView(R.id.prop_set_opacity) Button mOpenOpacity;

    @BindView(R.id.prop_set_states) Button mOpenStates;

    /**
     * The opacity and states overlays are opened by their buttons in onClick and closed by their
     * OK buttons or by onBackPressed.
     */
    @BindView(R.id.unit_props_opacity_lay) LinearLayout mOpacityLay;
    @BindView(R.id.prop_opacity_bar) SeekBar mOpacitySeeker;
    @BindView(R.id.unit_props_opacity_ok) Button mOpacityOk;

    @BindView(R.id.unit_props_states_lay) LinearLayout mStatesLay;
    @BindView(R.id.prop_states_list) ListView mStatesList;
    @BindView(R.id.unit_props_states_ok) ImageButton mStatesOk;

    /**
     * The flipper inside the inflated layout; it is set to GONE whenever there is no unit, the
     * unit is not on a frame, or the manifest has no item for it.
     */
    View mRoot;

    /**
     * Set only by init(). scene(), frame() and most handlers dereference it without a check, so a
     * non-null unit must be bound before the panel is used; onClick guards against null itself.
     */
    private Unit mUnit;

    /**
     * Backs the states list: one row per asset state of mUnit, plus a final pseudo-row that opens
     * the animation dialog.
     */
    private class StatesListAdapter extends BaseAdapter {

        // pseudo-state shown last in the list; opens the animation dialog
        final int ALIAS_ANIMATE = Integer.MAX_VALUE;
        /**
         * Highlight used for both the current state row and an active animation row; it is
         * resolved once, from the application instance's resources, when the adapter is created.
         */
        int green = StickmanApp.sInstance.getResources()
                .getColor(com.lansatro.commons.R.color.bright_green);
        /**
         * Rebuilt from scratch by update(); the rows show state numbers, and the pseudo-row uses
         * ALIAS_ANIMATE.
         */
        List<Integer> mStates = new LinkedList<Integer>();

        @Override
        public int getCount() {
            return mStates.size();
        }

        @Override
        public Object getItem(int position) {
            return mStates.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns view type 1 for the animation pseudo-row and 0 for ordinary state rows.
            return ((Integer) getItem(position) == ALIAS_ANIMATE) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row layout depends on the stored value: ALIAS_ANIMATE gets the animation row,
            // and any other number gets a numbered state row.
            int state = (Integer) getItem(position);
            View ret = null;

            if (ALIAS_ANIMATE == state) {
                ret = LayoutInflater.from(getActivity()).inflate(
                        R.layout.unit_animation_state, null);

                FBFAnimation anim = mUnit.getScene().mUnitAnimations
                        .get(mUnit.getName());
                // The animation row turns green only when the unit has a frame-by-frame animation
                // whose range covers the current frame index; otherwise its background colour is
                // 0, which is transparent.
                boolean inRange = anim != null && anim.inRange(scene().getCurrentIndex());

                ret.setBackgroundColor(inRange ? green : 0);
            } else {
                ret = LayoutInflater.from(getActivity()).inflate(
                        R.layout.unit_select_state, null);
                TextView stateNumberView = (TextView) ret.findViewById(R.id.unit_select_state_num);
                // Only the unit's current asset state is drawn filled, with green text. For
                // example, if the state is 2 and the list is [1, 2, 3, ALIAS], only row "2" is
                // filled and rows 1 and 3 are empty frames with white text.
                int isCurrentState = (mUnit.getAssetsState() == state) ? 1 : 0;
                stateNumberView.setBackgroundResource(isCurrentState
                        != 0 ? R.drawable.filled_frame
                        : com.lansatro.fingerpaint.R.drawable.empty_frame);
                stateNumberView.setTextColor(isCurrentState != 0 ? green : Color.WHITE);
                stateNumberView.setText("" + state);
            }
            return ret;
        }

        /**
         * While an animation covers the current frame, the ordinary states are left out. For
         * example, states {0, 1} with no animation give [0, 1, ALIAS], but the same states with an
         * active animation give just [ALIAS].
         */
        public void update() {
            mStates.clear();
            FBFAnimation anim = mUnit.getScene().mUnitAnimations.get(mUnit.getName());
            if (anim == null || !anim.inRange(scene().getCurrentIndex()))
                mStates.addAll(mUnit.getScene().mUnitsAssets.getStates(mUnit.getName()));
            mStates.add(ALIAS_ANIMATE);
            notifyDataSetChanged();
        }
    }

    private StatesListAdapter mStatesAdapter = new StatesListAdapter();

    /**
     * Applies the picked colour to every SpeechBubble with the unit's name across the active
     * frames. Units of other types with that name are skipped, and a missing extra yields colour
     * 0.
     */
    private BroadcastReceiver mColorSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_PICKED_TEXT_COLOR.equals(intent.getAction())) {
                final int color = intent.getIntExtra("color_created", 0);
                scene().applyOnActiveFrames(mUnit.getName(), unit -> {
                    if (unit instanceof SpeechBubble)
                        ((SpeechBubble) unit).setColor(color);
                });
                invalidate();
            }
        }
    };

    /**
     * Applies the chosen typeface to every same-named SpeechBubble on the active frames. It then
     * recomputes mUnit's bounding box so the selection matches the text in its new font.
     */
    private BroadcastReceiver mFontSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_font_selected".equals(intent.getAction())) {
                String fontName = intent.getStringExtra("font");
                scene().applyOnActiveFrames(mUnit.getName(), unit -> {
                    if (unit instanceof SpeechBubble)
                        ((SpeechBubble) unit).setTypeface(fontName);
                });
                mUnit.updateBoundingBox();
                invalidate();
            }
        }
    };

    /**
     * Rebuilds the states list when an animation changes, so the choice between showing only the
     * animation row or all state rows matches the new animation range.
     */
    private BroadcastReceiver mAnimationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("unit_animation".equals(intent.getAction())) {
                mStatesAdapter.update();
            }
        }
    };

    @Nullable
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent. Only the flipper is bound and shown or hidden,
        // while the outer root is what gets returned.
        View root = inflater.inflate(R.layout.frag_lay_unit, null);
        mRoot = root.findViewById(R.id.unit_props_flipper);
        ButterKnife.bind(this, mRoot);
        // Returning true consumes every touch on the panel, so touches do not fall through to the
        // views beneath it.
        mRoot.setOnTouchListener((v, evt) -> {
            return true;
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // All three receivers are registered here and unregistered in onPause, so broadcasts sent
        // while the fragment is paused are not handled by it.
        LocalBroadcastManager.getInstance(requireActivity()).
                registerReceiver(mColorSelectedReceiver, new IntentFilter(ACTION_PICKED_TEXT_COLOR));
        LocalBroadcastManager.getInstance(requireActivity()).
                registerReceiver(mFontSelectedReceiver, new IntentFilter("action_font_selected"));
        LocalBroadcastManager.getInstance(requireActivity()).
                registerReceiver(mAnimationReceiver, new IntentFilter("unit_animation"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(requireActivity()).
                unregisterReceiver(mColorSelectedReceiver);
        LocalBroadcastManager.getInstance(requireActivity()).
                unregisterReceiver(mFontSelectedReceiver);
        LocalBroadcastManager.getInstance(requireActivity()).
                unregisterReceiver(mAnimationReceiver);
    }

    /**
     * Both scene() and frame() go through mUnit, so they throw a NullPointerException if no unit
     * is bound.
     */
    private Scene scene() {
        return mUnit.getScene();
    }

    /**
     * A null unit hides the panel and returns before any listeners or the adapter are set up. Each
     * non-null call sets the listeners again and reattaches the adapter.
     */
    public void init(Unit unit) {
        mUnit = unit;
        if (mUnit == null) {
            mRoot.setVisibility(View.GONE);
            return;
        } else
            updateUI();

        setListeners();
        mStatesAdapter.update();
        mStatesList.setAdapter(mStatesAdapter);
        // Tapping the animation row opens the animation dialog. Tapping any other row sets that
        // state on every same-named unit in the active frames and recomputes each bounding box,
        // because another state can have another size.
        mStatesList.setOnItemClickListener((parent, view, position, id) -> {
            int state = (int) parent.getAdapter().getItem(position);
            if (state == mStatesAdapter.ALIAS_ANIMATE)
                showAnimateDialog();
            else {
                scene().applyOnActiveFrames(mUnit.getName(), unit1 -> {
                    unit1.setAssetsState(state);
                    unit1.updateBoundingBox();
                });
                invalidate();
                mStatesAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Offers a range from the current frame to the last one, with copySrc set. For example, with
     * 10 frames and current index 3, the range is start 3 and end 9.
     */
    private void showClipDialog() {
        Bundle args = new Bundle();
        args.putBoolean("copySrc", true);
        args.putInt("start", scene().getCurrentIndex());
        args.putInt("end", scene().getFramesNumber() - 1);
        ((MainEditor) requireActivity()).showRangeDialog(scene(), args);
    }

    /**
     * Does nothing unless the scene has more than two frames. The callback tweens
     * mUnit.getRootMaster() rather than mUnit itself.
     */
    private void showTweenDialog() {
        if (scene().getFramesNumber() <= 2)
            return;

        IRangeCallback callback = (startIndex, endIndex) -> {
            final Unit unit = mUnit.getRootMaster();
            onTweeningRequested(unit, startIndex, endIndex);
        };

        EditorDialogs.tweenUnit(scene(), callback, "Tweening")
                .show(requireFragmentManager(), "tween");
    }

    /**
     * Commits an undo snapshot of all frames first. If the unit exists on both end frames, it asks
     * for an easing and then interpolates between them; otherwise it only extends the unit's
     * structure over the range.
     */
    private void onTweeningRequested(@Nonnull Unit sharedUnit,
                                    int startIndex, int endIndex) {
        scene().getUndoManager().commit(SceneUndoManager.WHAT.ALL_FRAMES);

        Frame start = scene().getFrameByIndex(startIndex);
        Frame end = scene().getFrameByIndex(endIndex);

        Optional<Unit> s = start.findUnitByExactName(sharedUnit.getName());
        Optional<Unit> e = end.findUnitByExactName(sharedUnit.getName());

        if (s.isPresent() && e.isPresent())
            showEasingOptions(sharedUnit, startIndex, endIndex);
        else
            doExtend(scene(), sharedUnit, startIndex, endIndex);
    }

    /**
     * The tween runs only once the user picks an easing; a false result from propagateTo shows
     * "Conflict".
     */
    private void showEasingOptions(Unit sharedUnit, int startIndex, int endIndex) {
        EasingChoiceFragment easingChoiceDialog = new EasingChoiceFragment();
        easingChoiceDialog.setCallback(easing -> {
            boolean success = doTween(scene(), sharedUnit, startIndex, endIndex, easing);
            if (!success)
                Toast.makeText(requireContext(), "Conflict", Toast.LENGTH_SHORT).show();
        });
        easingChoiceDialog.show(requireFragmentManager(), "easing");
    }

    /**
     * ensureStructureOnRange returns a collection, and any non-empty result is reported as a
     * conflict.
     */
    private void doExtend(Scene scene, Unit sharedUnit, int start, int end) {
        if (!Inbetweener.ensureStructureOnRange(scene, sharedUnit, start, end).isEmpty())
            Toast.makeText(requireContext(), "Conflict", Toast.LENGTH_SHORT).show();
    }

    /**
     * Static, so it depends only on its arguments and not on the fragment's bound unit.
     */
    private static boolean doTween(Scene scene,
                                   Unit shared,
                                   int start,
                                   int end,
                                   Easing.EASING easing) {
        return Inbetweener.propagateTo(scene, shared, start, end, easing);
    }

    /**
     * The "animate" tag check stops repeated taps from stacking several animation dialogs.
     */
    private void showAnimateDialog() {
        FBFAnimationFragment fragment = new FBFAnimationFragment();
        fragment.setUnit(mUnit, null);
        if (requireFragmentManager().findFragmentByTag("animate") == null)
            fragment.show(requireFragmentManager(), "animate");
    }

    /**
     * The early checks hide the panel and return, so the code after them can rely on a bound,
     * on-frame unit that has a manifest item.
     */
    public void updateUI() {
        if (mUnit == null || !mUnit.isOnFrame()) {
            mRoot.setVisibility(View.GONE);
            return;
        }

        Manifest.Item item = Manifest.getInstance().findItemByFullName(mUnit.getName());

        // With no manifest item for the unit's name, the panel is hidden and an error is logged
        // instead of being shown.
        if (item == null) {
            mRoot.setVisibility(View.GONE);
            String err = "No item " + mUnit.getName();
            new IllegalStateException(err);
            Log.e(TAG, err);
            return;
        } else {
            mRoot.setVisibility(View.VISIBLE);
        }

        // Maps alpha in the range 0 to 1 onto the 0 to 100 seek bar; for example, alpha 0.35
        // becomes progress 35.
        mOpacitySeeker.setProgress((int) (mUnit.getAlpha() * 100));
        // The item thumbnail is shown only on tablets; elsewhere it is GONE, which also removes
        // its click action.
        if (EnvUtils.isTablet()) {
            mThumb.setVisibility(View.VISIBLE);
            mThumb.setImageBitmap(ItemDataFetcher.getThumb(item));
        } else {
            mThumb.setVisibility(View.GONE);
        }

        boolean visible = ItemInformation.isEditableAsCustom(item.getFullName());
        mCustomEdit.setVisibility(visible ? View.VISIBLE : View.GONE);

        // The Up and Down buttons are enabled only when the unit's own frame allows moving it in
        // that direction.
        UIUtils.setButtonEnabled(mUp, mUnit.getOwnFrame().canRearrange(mUnit, true));
        UIUtils.setButtonEnabled(mDown, mUnit.getOwnFrame().canRearrange(mUnit, false));

        // isFaceable() returns an int, and any value below 0 hides the face button.
        mFace.setVisibility(mUnit.isFaceable() > -1 ? View.VISIBLE : View.GONE);
        mDetach.setVisibility(mUnit.isEnslaved() ? View.VISIBLE : View.GONE);
        mSetText.setVisibility(mUnit instanceof SpeechBubble ? View.VISIBLE : View.GONE);

        Masks masks = scene().mMasks;
        // Units that act as masks cannot be copied or given an opacity, so both buttons are
        // disabled for them.
        boolean isMask = masks.getMode(mUnit) != Masks.MODE.NO;
        UIUtils.setButtonEnabled(mCopy, !isMask);
        UIUtils.setButtonEnabled(mOpenOpacity, !isMask);

        Set<Integer> states = mUnit.getScene().mUnitsAssets.getStates(mUnit.getName());
        // The states button appears only when the item has more than one state to choose from.
        mOpenStates.setVisibility(states.size() > 1 ? View.VISIBLE : View.GONE);

        // When any unit in the scene is locked, the lock button shows the unlock icon instead.
        boolean locked = scene().lockedUnit().has();
        Bitmap lockBmp = BitmapFactory.decodeResource(getResources(), locked
                ? R.drawable.props_unlock_others : R.drawable.props_lock_others);
        Drawable lockDrw = new BitmapDrawable(getResources(), lockBmp);
        // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to the
        // bitmap's pixel size first.
        lockDrw.setBounds(0, 0, lockBmp.getWidth(), lockBmp.getHeight());
        mLock.setCompoundDrawables(null, lockDrw, null, null);

        if (!scene().mMasks.isConvertingToMaskAllowed(mUnit.getName())) {
            mMask.setVisibility(View.GONE);
        } else {
            mMask.setVisibility(View.VISIBLE);
            boolean active = scene().mMasks.isUnitActiveMask(mUnit);
            Bitmap maskBmp = BitmapFactory.decodeResource(getResources(), active
                    ? R.drawable.props_mask_sel: R.drawable.props_mask_unselected);
            Drawable maskDrawable = new BitmapDrawable(getResources(), maskBmp);
            maskDrawable.setBounds(0, 0, maskBmp.getWidth(), maskBmp.getHeight());
            mMask.setCompoundDrawables(null, maskDrawable, null, null);
        }

        mCaption.setVisibility(View.VISIBLE);
        final Frame frame = frame();

        // The caption is the plain human name when the unit's number is 0 and the current frame
        // holds only one instance of it. Otherwise the number is added, for example "Hat(2)".
        boolean one = mUnit.getNumber() == 0 && frame.
                findInstancesOfUnitByName(mUnit.getName()).size() == 1;
        if (one)
            mCaption.setText(item.mHumanName);
        else
            mCaption.setText(String.format(Locale.getDefault(), "%s(%d)",
                    item.mHumanName, mUnit.getNumber()));

        // Rebuilds the states list so it matches the current frame index.
        mStatesAdapter.update();
    }

    private void setListeners() {
        // Every view in this array sends its clicks to onClick(), which tells them apart by view
        // id.
        View[] buttons = {
                mCopy,
                mFlip,
                mDelete,
                mFace,
                mUp,
                mDown,
                mDetach,
                mCustomEdit,
                mOpacityOk,
                mOpenOpacity,
                mSetText,
                mThumb,
                mLock,
                mAdvanced,
                mOpenStates,
                mStatesOk,
                mMask,
                mTween,
                mClip
        };

        // The fragment itself is the listener passed to each button below.
        UnitPropertiesFragment lambFragment = this;
        for (View b : buttons) {
            b.setOnClickListener(lambFragment);
        }

        mMask.setOnLongClickListener(v -> {
            Masks masks = scene().mMasks;
            // A long press first turns the unit into a HIDE_BELOW mask, but only if it isn't one
            // already and the frame has no other mask. Then it opens the mask dialog if the unit
            // is a mask.
            if (masks.getMode(mUnit) == Masks.MODE.NO
                    && masks.findMaskOnFrame(mUnit.getOwnFrame()) == null) {
                masks.setMode(mUnit, Masks.MODE.HIDE_BELOW);
                updateUI();
            }
            if (masks.getMode(mUnit) != Masks.MODE.NO)
                AdvancedUnitProperties.showMaskDialog(requireActivity(), mUnit);
            // Consumed, so the click on release does not toggle the mask off again.
            return true;
        });

        // Only user drags are handled. During a drag only mUnit's alpha changes live; when the
        // drag ends, the final value is written to every same-named unit on the active frames.
        mOpacitySeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser)
                    return;
                // Converts progress back to alpha; for example, progress 50 becomes 0.5f.
                mUnit.setAlpha(progress / 100.0f, true);
                invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Committing at touch start makes the whole drag a single undo step.
                scene().getUndoManager().commit(SceneUndoManager.WHAT.SELECTION);
                frame().updateBoundingBoxes();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scene().applyOnActiveFrames(mUnit.getName(), unit ->
                        unit.setAlpha(seekBar.getProgress() / 100.0f, true));
            }
        });
    }

    /**
     * Refreshes the panel each time it becomes visible to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
            updateUI();
    }

    /**
     * Records a selection snapshot before a mutating action, so that action can be undone.
     */
    private void commitUndo() {
        scene().getUndoManager().commit(SceneUndoManager.WHAT.SELECTION);
    }

    /**
     * Deletes by name on each frame in the selected range, not only on the current frame.
     */
    private void deleteFromActiveFrames(String unitName) {
        for (Frame f : scene().selectedRange().frames())
            f.tryDelete(unitName);
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored when no unit is bound or when the current frame has no unit with
        // exactly this name.
        if (mUnit == null || !frame().findUnitByExactName(mUnit.getName()).isPresent())
            return;

        final String name = mUnit.getName();

        switch (view.getId()) {
            case R.id.close:
                ((MainEditor) requireActivity()).mPanels.hideAll();
                break;

            case R.id.prop_advanced:
                AdvancedUnitProperties.showAdvancedDialog(requireActivity(), mUnit);
                break;
            case R.id.prop_clip:
                showClipDialog();
                break;
            case R.id.prop_copy:
                // Copies the unit together with everything connected to it into the shared
                // clipboard buffer, then clears the selection.
                SceneManager.getInstance().mCPBuffer.setUnits(mUnit.getAllConnected());
                selectUnitByName(null);
                break;
            // Clears the scene lock and the selection as well, since both could refer to the unit
            // just deleted.
            case R.id.prop_delete: {
                commitUndo();
                deleteFromActiveFrames(name);
                mUnit.getScene().lockedUnit().clear();
                selectUnitByName(null);
                break;
            }
            case R.id.prop_detach: {
                commitUndo();
                mUnit.getScene().lockedUnit().clear();
                scene().applyOnActiveFrames(name, Unit::detach);
                updateUI();
                break;
            }
            case R.id.prop_edit_custom:
                ((MainEditor) requireActivity()).editCustomItem(mUnit);
                break;
            case R.id.prop_face:
                commitUndo();
                SelectFaceDialog.show(this, mUnit);
                break;
            case R.id.prop_flip:
                commitUndo();
                scene().applyOnActiveFrames(name, Unit::flip);
                break;
            // Toggles the lock. Locking uses the root master's name and selects that unit, while
            // unlocking clears both the lock and the selection.
            case R.id.prop_lock:
                if (!mUnit.getScene().lockedUnit().has()) {
                    Unit root = mUnit.getRootMaster();
                    mUnit.getScene().lockedUnit().lockOn(root.getName());
                    selectUnitByName(root.getName());
                } else {
                    mUnit.getScene().lockedUnit().clear();
                    selectUnitByName(null);
                }
                updateUI();
                break;
            case R.id.prop_rearrange_down:
                commitUndo();
                scene().applyOnActiveFrames(name, unit -> unit.getOwnFrame().rearrange(unit, false));
                updateUI();
                break;
            case R.id.prop_rearrange_up:
                commitUndo();
                scene().applyOnActiveFrames(name, unit -> unit.getOwnFrame().rearrange(unit, true));
                updateUI();
                break;
            // Toggles the mask. A frame may hold only one mask, so turning a second unit into a
            // mask is refused with a toast.
            case R.id.prop_set_mask: {
                Masks masks = scene().mMasks;
                if (masks.getMode(mUnit) == Masks.MODE.NO) {
                    if (masks.findMaskOnFrame(mUnit.getOwnFrame()) != null)
                        Toast.makeText(
                                        requireActivity(),
                                        "Only one mask on frame",
                                        Toast.LENGTH_LONG)
                                .show();
                    else
                        masks.setMode(mUnit, Masks.MODE.HIDE_BELOW);
                } else {
                    masks.setMode(mUnit, Masks.MODE.NO);
                }
                updateUI();
                break;
            }
            // These two cases only open an overlay; each overlay's OK button closes it again.
            case R.id.prop_set_opacity:
                mOpacityLay.setVisibility(View.VISIBLE);
                break;
            case R.id.prop_set_states:
                mStatesLay.setVisibility(View.VISIBLE);
                break;
            case R.id.prop_set_text:
                showTextDialog();
                break;
            case R.id.prop_tween:
                showTweenDialog();
                break;
            case R.id.unit_props_opacity_ok:
                mOpacityLay.setVisibility(View.GONE);
                break;
            case R.id.unit_props_states_ok:
                mStatesLay.setVisibility(View.GONE);
                break;
            // Tapping the thumbnail clears the selection.
            case R.id.unit_props_thumb:
                selectUnitByName(null);
                break;
        }
        // Runs after every handled click, including those that only open or close an overlay.
        invalidate();
    }

    /**
     * Casts mUnit to SpeechBubble; it is reached only from showTextDialog, which returns early for
     * any other unit type. The picked colour comes back as a broadcast or as a NewColorEvent.
     */
    private void selectColor() {
        if (requireActivity().getSupportFragmentManager().findFragmentByTag(ACTION_PICKED_TEXT_COLOR)
                == null) {
            PickerFragment fragment = new PickerFragment();
            fragment.setColor(((SpeechBubble) mUnit).getColor());
            fragment.show(requireFragmentManager(),
                    "main.text_color");
        }
    }

    /**
     * The "font" tag stops a second font picker from opening; the choice comes back as the
     * action_font_selected broadcast.
     */
    private void selectFont() {
        if (requireActivity().getSupportFragmentManager().findFragmentByTag("font")
                == null)
            new FontFragment().show(requireActivity().getSupportFragmentManager(),
                    "font");
    }

    /**
     * Each keystroke writes the whole text to every same-named bubble on the active frames, so the
     * OK button has no action of its own.
     */
    private void showTextDialog() {
        if (!(mUnit instanceof SpeechBubble))
            return;
        final SpeechBubble bubble = (SpeechBubble) mUnit;
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.bubble_input, null);
        UnitPropertiesFragment lambFragment = this;
        Button color = (Button) v.findViewById(R.id.bubble_color);
        color.setOnClickListener(view -> lambFragment.selectColor());
        Button font = (Button) v.findViewById(R.id.bubble_font);
        // INVISIBLE rather than GONE keeps the font button's space in the dialog layout.
        if (Fonts.sUseFonts)
            font.setOnClickListener(view -> lambFragment.selectFont());
        else
            font.setVisibility(View.INVISIBLE);

        final EditText editText = (EditText) v.findViewById(R.id.bubble_text);
        editText.setText(bubble.getText());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                scene().applyOnActiveFrames(mUnit.getName(),
                        unit -> ((SpeechBubble) unit).setText(editText.getText().toString()));
                invalidate();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        dialog.setView(v);
        dialog.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
        });
        dialog.create().show();
    }

    /**
     * Hides only the opacity overlay, not the states overlay.
     */
    public void onClose() {
        mOpacityLay.setVisibility(View.GONE);
    }

    /**
     * Closes the opacity overlay first, then the states overlay. It returns true when it closed
     * one, so the caller can skip its own back handling.
     */
    public boolean onBackPressed() {
        if (mOpacityLay.getVisibility() == View.VISIBLE) {
            mOpacityLay.setVisibility(View.GONE);
            return true;
        }
        if (mStatesLay.getVisibility() == View.VISIBLE) {
            mStatesLay.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Any result other than RESULT_OK shows an error toast, whatever the request code. OK results
     * are passed on only for the two face request codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK)
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
        else if (requestCode == SelectFaceDialog.REQUEST_PICK_IMG
                || requestCode == SelectFaceDialog.REQUEST_VECTOR_CUT)
            SelectFaceDialog.onResult(this, mUnit, requestCode, data);
    }

    @Override
    public void update() {
        updateUI();
    }

    /**
     * The scene's current frame, reached through mUnit.
     */
    private Frame frame() {
        return mUnit.getScene().currentFrame();
    }

    /**
     * EventBus stays registered from onStart to onStop, a longer span than the broadcast
     * receivers, which run only from onResume to onPause.
     */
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
     * Delivered on the main thread, and it applies the colour to every same-named SpeechBubble,
     * just as the colour broadcast does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NewColorEvent event) {
        scene().applyOnActiveFrames(mUnit.getName(), unit -> {
            if (unit instanceof SpeechBubble)
                ((SpeechBubble) unit).setColor(event.color);
        });
        invalidate();
    }

    /**
     * Posts an event that asks the editor to redraw.
     */
    private void invalidate() {
        EventBus.getDefault().post(new MainEditor.InvalidateEvent());
    }

    /**
     * Asks the editor, through an event, to select the named unit; passing null clears the
     * selection.
     */
    private void selectUnitByName(@Nullable String unitName) {
        EventBus.getDefault().post(new MainEditor.DoSelectUnitEvent(unitName));
    }
}
