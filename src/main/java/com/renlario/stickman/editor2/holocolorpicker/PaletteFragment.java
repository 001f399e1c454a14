/*
 * Shows a grid of selectable colour swatches and keeps the user's custom colours in default
 * SharedPreferences. Custom colours come first, then the built-in defaults, then an "add" cell.
 * The fragment's event handlers and the adapter's click handlers all write mCurrentColor, then
 * rebind the grid so the checkmark follows it. A tap on a swatch selects it and announces the
 * choice. A long press posts a deletion event, which this fragment handles itself. The event
 * handlers run only between onStart and onStop, while the fragment is registered on the EventBus.
 */
package com.renlario.stickman.editor2.holocolorpicker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renlario.stickman.editor2.events.ColorDeletedEvent;
import com.renlario.stickman.editor2.events.ColorEvent;
import com.renlario.stickman.editor2.events.NewColorEvent;
import com.renlario.stickman.editor2.events.PaletteEvent;
import com.renlario.stickman.editor2.fingerpaint.FingerPaint;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.fingerpaint.R;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Swatch grid fragment; which colour is current lives in mCurrentColor, and the adapter reads it
 * on each bind.
 */
public class PaletteFragment extends Fragment {
    @Deprecated
    public static final  String ACTION_COLOR_CREATED      = "color_created_broadcast";
    public static final  String EXTRA_COLOR_CREATED       = "color_created";
    private static final String CUSTOM_COLORS_PREFS       = "custom_colors";
    /**
     * Public, so other code can read it; set from the adapter constructor, events and taps.
     */
    public               int    mCurrentColor;
    /**
     * Column count: stays 2 in landscape, and in portrait becomes how many scaled 100-unit cells
     * fit across the screen.
     */
    private              int    FIXED_COUNT   = 2;
    /**
     * Static, so every instance shares it; whichever fragment last ran onCreateView sets it.
     */
    private static       int    THUMB_WIDTH   = 1;
    private              boolean       mNarrow     = false;
    /**
     * Must stay declared before mAdapter, because the adapter constructor calls update(), which
     * reads mPrefs during field initialisation.
     */
    private              SharedPreferences mPrefs      = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
    private RecyclerView mGrid;
    private ColorAdapter mAdapter     = new ColorAdapter();

    @Override
    public void onInflate(Activity act, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(act, attrs, savedInstanceState);
        TypedArray a = act.obtainStyledAttributes(attrs, R.styleable.Palette);
        mNarrow = a.getBoolean(R.styleable.Palette_narrow, false);
        a.recycle();
    }

    /**
     * Rebinds every cell so the checkmark moves to the new colour; no event is posted.
     */
    public void setCurrentColor(int newColor) {
        mCurrentColor = newColor;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.palette, null);
        mGrid = new RecyclerView(getActivity());
        FrameLayout rvc = (FrameLayout) rootView.findViewById(R.id.rv_container);
        rvc.addView(mGrid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                        FrameLayout.LayoutParams.MATCH_PARENT));
        mGrid.setAdapter(mAdapter);
        final int PADDING = (int) getResources().getDimension(R.dimen.palette_padding);
        // Example: if ScrProps.scale(100) gives 270 on a 1080-pixel-wide screen, FIXED_COUNT is
        // 1080 / 270 = 4.
        if (!EnvUtils.isLandscape()) FIXED_COUNT = ScrProps.screenWidth / ScrProps.scale(100);
        // The palette width minus padding on both sides is split evenly across the columns,
        // truncating; e.g. a width of 400 with padding 10 and 4 columns gives (400 - 20) / 4 = 95.
        THUMB_WIDTH = ((int) getResources().getDimension(mNarrow ?
                                                          R.dimen.palette_width_narrow :
                                                          R.dimen.palette_width) - 2 * PADDING) / FIXED_COUNT;
        GridLayoutManager glm = new GridLayoutManager(getActivity(), FIXED_COUNT);
        mGrid.setLayoutManager(glm);
        return rootView;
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PaletteEvent event) {
        // An outside colour change only moves the checkmark; it is not stored as a custom colour.
        setCurrentColor(event.color);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NewColorEvent event) {
        int color = event.color;
        // A transparent colour is dropped before it can be stored or selected.
        if (color == Color.TRANSPARENT) return;
        // A duplicate, whether default or custom, is not stored again but is still selected below.
        if (!mAdapter.hasColor(color)) {
            // copy: the set returned by SharedPreferences must not be modified in place
            Set<String> customs = new HashSet<String>(mPrefs.getStringSet(CUSTOM_COLORS_PREFS, new HashSet<String>()));
            // Stored as the decimal string of the ARGB int, e.g. opaque red 0xFFFF0000 becomes
            // "-65536", which update() parses back with Integer.parseInt.
            customs.add(color + "");
            mPrefs.edit().putStringSet(CUSTOM_COLORS_PREFS, customs).commit();
            mAdapter.update();
        }
        mCurrentColor = color;
        // Other listeners learn the new current colour through ColorEvent.
        EventBus.getDefault().post(new ColorEvent(mCurrentColor));
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ColorDeletedEvent event) {
        int color = event.color;
        Set<String> customs = new HashSet<String>(mPrefs.getStringSet(CUSTOM_COLORS_PREFS, new HashSet<String>()));
        // Deleting a built-in default changes nothing, since defaults are not in the stored set
        // and update() adds them back.
        customs.remove(color + "");
        mPrefs.edit().putStringSet(CUSTOM_COLORS_PREFS, customs).commit();
        mAdapter.update();
        mAdapter.notifyDataSetChanged();
    }

    public static class ShowColorPickerEvent {}

    /**
     * Binds mColors, in order custom, default, null, to ImageView cells.
     */
    private class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView mImg;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }

        private List<Integer> mColors = new LinkedList<>();
        private String[] mDefaultColors = new String[]{
                "#FF0000", "#FF0033", "#FF7AAF",
                "#FF6600", "#FF8B3D", "#FFAF7A",
                "#FFCC00", "#FFD83D", "#FFE47A",
                "#009900", "#00994D", "#00D600",
                "#00FFB3", "#00CCFF", "#7AE4FF",
                "#3D3DFF", "#0080FF", "#7A7AFF",
                "#9900FF", "#B13DFF", "#CA7AFF",
                "#111111", "#333333", "#525252",
                "#707070", "#C2C2C2", "#E0E0E0",
                "#FFFFFF",
        };

        ColorAdapter() {
            update();
            // The initial selection is the first entry: a stored custom colour if any exists,
            // otherwise the first default, #FF0000.
            PaletteFragment.this.mCurrentColor = mColors.get(0);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final ImageView img = new ImageView(PaletteFragment.this.getActivity());
            ViewHolder holder = new ViewHolder(img);
            holder.mImg = img;
            return holder;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            final ImageView mImg = holder.mImg;
            mImg.setScaleType(ImageView.ScaleType.CENTER);
            final Integer color = mColors.get(position);
            // The null entry draws the plus icon on black instead of a swatch.
            if (color == null) {
                mImg.setImageResource(R.drawable.small_plus);
                mImg.setBackgroundColor(Color.BLACK);
            } else {
                mImg.setBackgroundColor(color);
                // Only the cell equal to the current colour gets the selected overlay; the others
                // clear their image so recycled views lose an old checkmark.
                if (mCurrentColor == color) mImg.setImageResource(R.drawable.color_selected);
                else mImg.setImageBitmap(null);
                mImg.setMinimumWidth(THUMB_WIDTH);
                // Narrow palettes get square cells, others three-wide by two-high, e.g. width 90
                // gives height 60.
                mImg.setMinimumHeight(mNarrow ? THUMB_WIDTH : THUMB_WIDTH * 2 / 3);
            }
            mImg.setOnClickListener((v) -> {
                Integer col = mColors.get(position);
                // The add cell asks listeners to open the picker; a swatch becomes current and is
                // sent out both by FingerPaint's broadcast and by ColorEvent, then the grid
                // rebinds.
                if (col == null) {
                    EventBus.getDefault().post(new ShowColorPickerEvent());
                } else {
                    getFragment().mCurrentColor = col;
                    FingerPaint.broadcastColorSelected(getFragment().mCurrentColor);
                    EventBus.getDefault().post(new ColorEvent(getFragment().mCurrentColor));
                    getFragment().mAdapter.notifyDataSetChanged();
                }

            });
            mImg.setOnLongClickListener((v) -> {
                // The add cell ignores long presses; a swatch posts a deletion event that
                // onMessageEvent(ColorDeletedEvent) handles.
                if (color != null) EventBus.getDefault().post(new ColorDeletedEvent(color));
                return true;
            });
        }

        private void update() {
            // A fresh list replaces the old one; stored customs come first, in the set's iteration
            // order, so their order is not fixed.
            mColors = new LinkedList<>();
            Set<String> customs = mPrefs.getStringSet(CUSTOM_COLORS_PREFS, new HashSet<String>());
            for (String cust : customs) mColors.add(Integer.parseInt(cust));
            for (String hex : mDefaultColors) mColors.add(Color.parseColor(hex));
            // trailing null entry is the "add color" button
            mColors.add(null);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mColors.size();
        }

        boolean hasColor(int color) {
            // Works on the boxed Integer, so the trailing null entry never matches.
            return mColors.contains(color);
        }

        private PaletteFragment getFragment() {
            return PaletteFragment.this;
        }
    }
}
