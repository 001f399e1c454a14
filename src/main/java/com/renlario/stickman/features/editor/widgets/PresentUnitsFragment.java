/*
 * Shows the current frame's units as a vertical list, with a paste button at the top and an add
 * button at the bottom, and a caption giving the 1-based frame number. update() rebuilds the
 * adapter's list of names from the current scene in SceneManager and rewrites the caption, so it
 * must run only after onCreateView has bound mCaption. The list stays empty when the current frame
 * is outside the selected range. Tapping a unit posts a select event on EventBus, long-pressing
 * locks onto it and selects its root unit, and paste copies the buffer into every selected frame
 * and then posts an UpdateEvent.
 */
package com.renlario.stickman.features.editor.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.features.editor.MainEditor;
import com.renlario.stickman.features.editor.events.UpdateEvent;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneUndoManager;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.manifest.Manifest;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Keeps no scene state of its own: every read goes through SceneManager's current scene, so the
 * list reflects whichever scene is current when update() runs.
 */
public class PresentUnitsFragment extends Fragment implements IUpdatable {
    @BindView(R.id.unit_props_caption)
    public TextView mCaption;

    /**
     * Created with the fragment rather than with its view, so the same adapter and its list are
     * attached to the new RecyclerView built in each onViewCreated.
     */
    private UnitsAdapter mAdapter = new UnitsAdapter();

    public PresentUnitsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_present_units, null);
        // Returning true consumes every touch on the panel, so touches do not reach views lying
        // behind it.
        view.setOnTouchListener((v, event) -> true);
        // Fills mCaption from the layout; update() writes to it, so update() cannot run before
        // this.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        FrameLayout cont = view.findViewById(R.id.recycle_list_cont);
        // The RecyclerView is built in code, fills its container and lists rows top to bottom (not
        // reversed).
        RecyclerView recyclerView = new RecyclerView(getActivity());
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cont.addView(recyclerView, p);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void update() {
        mAdapter.update();
        // getCurrentIndex is zero-based, so it is shifted by one: index 0 shows the frame string
        // followed by 1.
        String caption = String.format(Locale.getDefault(),
                "%s %d", getString(R.string.frame), scene().getCurrentIndex() + 1);
        mCaption.setText(caption);
    }

    public void pasteUnit() {
        // With an empty buffer it returns before the undo commit, so an empty paste records no
        // undo step.
        if (!SceneManager.getInstance().mCPBuffer.hasUnitsToPaste()) {
            return;
        }
        // The undo step is recorded before any frame is changed by the paste.
        scene().getUndoManager().commit(SceneUndoManager.WHAT.SELECTION);
        // Every frame in the selected range gets the buffer's units, not only the current frame.
        for (Frame frame : scene().selectedRange().frames()) {
            SceneManager.getInstance().mCPBuffer.pasteUnits(frame);
        }
        // The adapter is not rebuilt here; the refresh relies on listeners of UpdateEvent.
        EventBus.getDefault().post(new UpdateEvent());
    }

    private Frame frame() {
        return scene().currentFrame();
    }

    private Scene scene() {
        return SceneManager.getInstance().getCurrentScene();
    }

    /**
     * Rows are keyed by strings: unit full names, plus reserved alias strings that getItemViewType
     * turns into button rows.
     */
    private class UnitsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * A unit whose name equals one of these aliases would be shown as that button, not as a
         * unit.
         */
        private static final String ADD_ALIAS = "_add";
        private static final String BG_ALIAS = "_bg";
        private static final String PASTE_ALIAS = "_paste";

        /**
         * Positions in the RecyclerView are indexes into this list, which update() rebuilds from
         * scratch each time.
         */
        LinkedList<String> mPresentUnits = new LinkedList<>();

        void update() {
            mPresentUnits.clear();
            // Outside the selected range no rows are shown, not even the paste and add buttons;
            // the clear still has to be announced, so notifyDataSetChanged runs before returning.
            if (!scene().selectedRange().contains(frame())) {
                notifyDataSetChanged();
                return;
            }
            mPresentUnits.add(PASTE_ALIAS);
            // Units with no Manifest entry are skipped, which is what lets onBindViewHolder use
            // the looked-up item without a null check. Example: units A and B where only A is in
            // the Manifest give the list [_paste, A, _add].
            for (Unit unit : frame().getUnits())
                if (Manifest.getInstance().findItemByFullName(unit.getName()) != null)
                    mPresentUnits.add(unit.getName());
            mPresentUnits.add(ADD_ALIAS);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a unit thumbnail, 1 the background button, 2 the add button and 3 the
            // paste button; any string that matches no alias is type 0.
            if (ADD_ALIAS.equals(mPresentUnits.get(position)))
                return 2;
            else if (BG_ALIAS.equals(mPresentUnits.get(position)))
                return 1;
            else if (PASTE_ALIAS.equals(mPresentUnits.get(position)))
                return 3;
            else
                return 0;
        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row is wrapped in a FrameLayout that fills the width and wraps its height.
            FrameLayout cont = new FrameLayout(requireActivity());
            cont.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            if (viewType == 0) {
                ImageView thumb = new ImageView(getActivity());
                thumb.setScaleType(ImageView.ScaleType.FIT_XY);
                int thumbSize = (int) getResources().getDimension(R.dimen.item_thumb_size);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(thumbSize, thumbSize);
                params.gravity = Gravity.CENTER;
                // The thumbnail is a centered square of item_thumb_size, and the lock overlay
                // added next shares the same params, so it covers the thumbnail exactly.
                cont.addView(thumb, params);
                cont.setPadding(5, 5, 5, 5);

                ImageView lock = new ImageView(getActivity());
                lock.setImageResource(R.drawable.small_lock);
                lock.setBackgroundColor(getResources().getColor(com.lansatro.commons.R.color.dark_grey_shade));
                lock.setScaleType(ImageView.ScaleType.CENTER);
                // The overlay is neither clickable nor focusable, so taps on it reach the
                // thumbnail beneath.
                lock.setClickable(false);
                lock.setFocusable(false);
                cont.addView(lock, params);
                RecyclerView.ViewHolder holder = new UnitHolder(cont);
                ((UnitHolder)holder).mThumb = thumb;
                ((UnitHolder)holder).mLock = lock;
                return holder;
            } else {
                // The three button types share one sidebar button layout; only the text and the
                // top icon differ, and the add button has no text.
                Button thumb = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.sidebar_btn, null);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                cont.addView(thumb, params);
                thumb.setPadding(0, 10, 0, 10);
                Bitmap bm = null;
                if (viewType == 1) {
                    thumb.setText(getString(R.string.background));
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.props_bg);
                } else if (viewType == 3) {
                    thumb.setText(getString(R.string.paste_unit));
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.props_paste);
                } else {
                    thumb.setText("");
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.props_add);
                }
                BitmapDrawable icon = new BitmapDrawable(getResources(), bm);
                // setCompoundDrawables uses the drawable's existing bounds, so they are set to the
                // bitmap's size first or the icon would have no size.
                icon.setBounds(0, 0, bm.getWidth(), bm.getHeight());
                thumb.setCompoundDrawables(null, icon, null, null);
                RecyclerView.ViewHolder holder = new ButtonHolder(cont);
                ((ButtonHolder)holder).mThumb = thumb;
                return holder;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final String unitName = mPresentUnits.get(position);
            // The cast throws unless the hosting activity is a MainEditor.
            MainEditor activity = (MainEditor) requireActivity();
            switch (getItemViewType(position)) {
            case 0:
                // The item lookup relies on update() having kept only names the Manifest knows.
                Manifest.Item item = Manifest.getInstance().findItemByFullName(unitName);
                UnitHolder unitHolder = (UnitHolder) holder;
                Glide.with(PresentUnitsFragment.this)
                        .load("item:" + item.makeFullName())
                        .transition(DrawableTransitionOptions.withCrossFade(100))
                        .into(unitHolder.mThumb);
                unitHolder.mThumb.setBackgroundColor(Color.WHITE);
                unitHolder.mThumb.setScaleType(ImageView.ScaleType.FIT_XY);

                // The overlay appears only when the scene has a lock and it is not on this unit;
                // with no lock, or on the locked unit itself, it stays hidden. The value is
                // captured at bind time, so tapping a covered unit clears the lock before
                // selecting it.
                final boolean locked = scene().lockedUnit().has() &&
                        !scene().lockedUnit().isLockedOn(unitName);
                unitHolder.mLock.setVisibility(locked ? View.VISIBLE : View.INVISIBLE);
                unitHolder.mThumb.setOnClickListener(v -> {
                    if (locked)
                        scene().lockedUnit().clear();
                    EventBus.getDefault().post(new MainEditor.DoSelectUnitEvent(unitName));
                });
                unitHolder.mThumb.setOnLongClickListener(v -> {
                    // Throws IllegalStateException if the unit is no longer in the current frame
                    // when the long press happens.
                    Optional<Unit> unit = frame().findUnitByExactName(unitName);
                    Preconditions.checkState(unit.isPresent());
                    // Only when the lock succeeds is the selection moved to the unit's root as
                    // found by mSlavesStr.
                    if (frame().lockOnUnit(unitName).has()) {
                        Unit root = frame().mSlavesStr.getRootUnit(unit.get());
                        EventBus.getDefault().post(new MainEditor.DoSelectUnitEvent(root.getName()));
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                });
                break;
            case 1:
                ButtonHolder backgroundHolder = (ButtonHolder) holder;
                // The background and add buttons only hand the tap on to the activity.
                backgroundHolder.mThumb.setOnClickListener(v -> activity.setBackground());
                break;
            case 2:
                backgroundHolder = (ButtonHolder) holder;
                backgroundHolder.mThumb.setOnClickListener(v -> activity.onItemButtonClicked());
                break;
            case 3:
                backgroundHolder = (ButtonHolder) holder;
                // The buffer is read at bind time, so the button's enabled state and its 0.2 alpha
                // change only when the row is bound again, for example after update().
                final boolean bufferHasUnits = SceneManager.getInstance().mCPBuffer.hasUnitsToPaste();
                backgroundHolder.mThumb.setEnabled(bufferHasUnits);
                backgroundHolder.mThumb.setAlpha(bufferHasUnits ? 1.0f : 0.2f);
                backgroundHolder.mThumb.setOnClickListener(v -> pasteUnit());
                break;
            }
        }

        @Override
        public int getItemCount() {
            return mPresentUnits.size();
        }


        /**
         * The fields are filled by onCreateViewHolder right after construction, not by the
         * constructor.
         */
        class UnitHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;
            ImageView mLock;

            UnitHolder(View itemView) {
                super(itemView);
            }
        }

        class ButtonHolder extends RecyclerView.ViewHolder {
            /**
             * Set by onCreateViewHolder for the background, add and paste rows.
             */
            Button mThumb;

            ButtonHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
