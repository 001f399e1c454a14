package com.renlario.stickman.editor2.fingerpaint;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.fingerpaint.R;

/**
 * The strip at the bottom of FingerPaint: "Tools" opens the panel of drawing tools, Undo and
 * Apply stay in reach. mFingerpaint must be assigned before any button is tapped.
 */
public class ControlsWidget extends LinearLayout implements View.OnClickListener {
    FingerPaint mFingerpaint;
    /** Hides the background colour button; applied by init(). */
    boolean mHideBg;
    private View mPanel;

    public ControlsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.controls_widget, this);
        mPanel = findViewById(R.id.controls_panel);
        int[] ids = {R.id.tools_string, R.id.controls_undo, R.id.controls_apply, R.id.controls_brush,
                R.id.controls_line, R.id.controls_square, R.id.controls_circle, R.id.controls_fill,
                R.id.controls_erase, R.id.controls_move, R.id.controls_picker,
                R.id.controls_erase_all, R.id.controls_bg, R.id.controls_cut};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
        SeekBar offset = (SeekBar) findViewById(R.id.controls_brush_offset);
        // Set before the listener, so nothing reaches FingerPaint before mFingerpaint is assigned.
        offset.setMax(FingerDrawView.MAX_BRUSH_OFFSET);
        offset.setProgress(prefs.getInt(FingerPaint.CURRENT_BRUSH_OFFSET, 0));
        offset.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mFingerpaint.setBrushOffset(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                prefs.edit().putInt(FingerPaint.CURRENT_BRUSH_OFFSET, seekBar.getProgress()).apply();
            }
        });
    }

    /**
     * Applies mHideBg. Runs before FingerPaint has its prefs, so it must not touch the colour. On
     * the first visit ever it also points the hint at the tools.
     */
    public void init() {
        findViewById(R.id.controls_bg).setVisibility(mHideBg ? GONE : VISIBLE);
        if (PrefUtils.getInt("fingerpaint.tools", 0) == 0) {
            postDelayed(() -> mFingerpaint.triggerHint(), 500);
        }
    }

    public boolean isOpen() {
        return mPanel.getVisibility() == VISIBLE;
    }

    public void close() {
        mPanel.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tools_string) {
            mPanel.setVisibility(isOpen() ? GONE : VISIBLE);
            return;
        } else if (id == R.id.controls_undo) {
            mFingerpaint.onClickUndo();
            return;
        } else if (id == R.id.controls_apply) {
            mFingerpaint.onClickApply();
            return;
        } else if (id == R.id.controls_brush) {
            mFingerpaint.onClickBrush();
        } else if (id == R.id.controls_line) {
            mFingerpaint.onClickLine();
        } else if (id == R.id.controls_square) {
            mFingerpaint.onClickSquare();
        } else if (id == R.id.controls_circle) {
            mFingerpaint.onClickCircle();
        } else if (id == R.id.controls_fill) {
            mFingerpaint.onClickFill();
        } else if (id == R.id.controls_erase) {
            mFingerpaint.onClickErase();
        } else if (id == R.id.controls_move) {
            mFingerpaint.onClickMove();
        } else if (id == R.id.controls_picker) {
            mFingerpaint.onClickColorPicker();
        } else if (id == R.id.controls_erase_all) {
            mFingerpaint.onClickEraseAll();
        } else if (id == R.id.controls_bg) {
            mFingerpaint.onClickBg();
        } else if (id == R.id.controls_cut) {
            mFingerpaint.onClickCut();
        }
        // A chosen tool closes the panel, so the whole picture is free to draw on.
        close();
    }
}
