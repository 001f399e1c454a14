/*
 * Hosts a HoloColorPicker wheel with saturation, value and SV bars in a dialog. The start colour
 * and the background-mode flag are set before the dialog is shown and survive recreation through
 * the saved state. When a colour is confirmed, the fragment's tag decides where the result goes,
 * and then the dialog closes. showPicker is the entry point and opens nothing while a fragment
 * with the same tag is already present.
 */
package com.renlario.stickman.editor2.holocolorpicker;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.renlario.stickman.editor2.events.NewColorEvent;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.fingerpaint.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Picker dialog. Confirming a color posts NewColorEvent (a local broadcast for the "bg_color"
 * tag) and dismisses the dialog.
 */
public class PickerFragment extends DialogFragment {
    private       View         mRoot;
    /**
     * Start colour when none is given; onCreateView reads it, so setColor must run before the view
     * exists.
     */
    private       int          mInitColor = Color.BLACK;
    private       ColorPicker  mPicker;
    private       ValueBar     mValueBar;
    private       SVBar        mSvBar;
    private       SaturationBar mSatBar;
    /**
     * Public and set by showPicker before show(); it only picks the dialog title.
     */
    public        boolean      mBgMode = false;

    /**
     * mInitColor and mBgMode are written to outState and restored in onCreate after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("init_color", mInitColor);
        outState.putBoolean("bg_mode", mBgMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Current field values act as fallbacks when a key is missing.
            mInitColor = savedInstanceState.getInt("init_color", mInitColor);
            mBgMode = savedInstanceState.getBoolean("bg_mode", mBgMode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.color_picker_lay, null);
        mPicker = ((ColorPicker) mRoot.findViewById(R.id.picker));
        mValueBar = ((ValueBar) mRoot.findViewById(R.id.valbar));
        mSvBar = ((SVBar) mRoot.findViewById(R.id.svbar));
        mSatBar = ((SaturationBar) mRoot.findViewById(R.id.satbar));
        // Linking the bars makes each adjust the wheel's colour.
        mPicker.addSVBar(mSvBar);
        mPicker.addValueBar(mValueBar);
        mPicker.addSaturationBar(mSatBar);
        final PickerFragment fragment = this;
        mPicker.setOnColorSelectedListener((c) -> {
            // With no tag, the deprecated action name is used, which is not "bg_color" and so
            // leads to NewColorEvent.
            String type = TextUtils.isEmpty(fragment.getTag()) ? PaletteFragment.ACTION_COLOR_CREATED : fragment.getTag();
            broadcastColor(fragment.mPicker.getColor(), type);
            fragment.dismiss();
        });

        // Applied after the bars are linked so they start out matching the colour.
        mPicker.setColor(mInitColor);
        // Preset buttons only move the wheel; the colour is still sent only on confirmation.
        mRoot.findViewById(R.id.white).setOnClickListener((v) -> fragment.mPicker.setColor(Color.WHITE));
        mRoot.findViewById(R.id.gray).setOnClickListener((v) -> fragment.mPicker.setColor(fragment.getResources().getColor(R.color.dark_grey)));
        mRoot.findViewById(R.id.black).setOnClickListener((v) -> fragment.mPicker.setColor(Color.BLACK));
        return mRoot;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Title depends on mBgMode, which is already restored from saved state because onCreate
        // runs first.
        dialog.setTitle(mBgMode ? R.string.pick_bg_color : R.string.pick_brush_color);
        // On phones the content is stretched to the full screen width in landscape, or the full
        // height in portrait; other devices keep the default size.
        if (EnvUtils.isLandPhone(getActivity()))
            dialog.findViewById(android.R.id.content).setMinimumWidth(ScrProps.screenWidth);
        else if (EnvUtils.isPortPhone(getActivity()))
            dialog.findViewById(android.R.id.content).setMinimumHeight(ScrProps.screenHeight);
        return dialog;
    }

    public void setColor(int color) {
        mInitColor = color;
    }

    private static void broadcastColor(int color, String type) {
        // The "bg_color" tag gets only a local broadcast carrying the color under
        // EXTRA_COLOR_CREATED, so a background colour never becomes the brush colour; every other
        // tag gets NewColorEvent.
        if (!"bg_color".equals(type)) {
            EventBus.getDefault().post(new NewColorEvent(color));
        } else {
            // The intent action is the tag itself, so receivers must register for "bg_color".
            Intent intent = new Intent(type);
            intent.putExtra(PaletteFragment.EXTRA_COLOR_CREATED, color);
            LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).sendBroadcast(intent);
        }
    }

    public static void showPicker(FragmentManager fm, String tag, int color, boolean bgMode) {
        // A fragment with the same tag already present means a picker is open, so the call is
        // ignored and the existing dialog keeps its colour and mode.
        Fragment existing = fm.findFragmentByTag(tag);
        if (existing == null) {
            PickerFragment pf = new PickerFragment();
            pf.mBgMode = bgMode;
            pf.setColor(color);
            pf.show(fm, tag);
        }
    }
}
