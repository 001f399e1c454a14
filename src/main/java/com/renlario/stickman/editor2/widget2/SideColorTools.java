/*
 * Side panel whose two seek bars edit the curve of the currently selected Bezier command. The
 * opacity bar sets the alpha of either the fill or the stroke color, chosen by mMode, and the
 * width bar sets the stroke width and is hidden in fill mode. Each bar change writes into the
 * curve and posts ModelUpdated on the EventBus, and each drag first posts WriteUndoEvent.
 * updateWidgets pulls values from the selection back into the bars, and a covering lid appears
 * when nothing is selected.
 */
package com.renlario.stickman.editor2.widget2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.renlario.stickman.editor2.commands.BezierCommand;
import com.renlario.stickman.editor2.events.ModelUpdated;
import com.renlario.stickman.editor2.events.PaletteEvent;
import com.renlario.stickman.editor2.events.WriteUndoEvent;
import com.renlario.stickman.editor2.tools.BezierTool;
import com.renlario.stickman.editor2.tools.ToolsManager;
import com.renlario.stickman.editor2.tools.shapes.BezierCurve;
import com.lansatro.fingerpaint.R;

import org.greenrobot.eventbus.EventBus;

public class SideColorTools extends FrameLayout {
    private SeekBar mSeekOpacity;
    private SeekBar mSeekWidth;
    private MODE mMode = MODE.FILL;
    /**
     * Must be assigned before the lid is clicked, since the click handler calls it.
     */
    SideShapeTools mHost;

    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // With no selection the bar still moves, but nothing is written or posted.
            if (selected() == null)
                return;
            if (seekBar.getId() == R.id.seek_stroke_width) {
                // Progress is width + 1, so progress 0 gives width −1 and progress 4 gives width
                // 3.
                selected().mCurve.mStrokeWidth = progress - 1;
            } else if (seekBar.getId() == R.id.seek_opacity) {
                if (mMode == MODE.FILL) {
                    int color = selected().mCurve.mFillColor;
                    // ColorUtils.setAlphaComponent accepts alpha only in 0..255, so the opacity
                    // bar's range must stay within that; the RGB part is kept.
                    selected().mCurve.mFillColor = ColorUtils.setAlphaComponent(color, progress);
                } else {
                    int color = selected().mCurve.mStrokeColor;
                    selected().mCurve.mStrokeColor = ColorUtils.setAlphaComponent(color, progress);
                }
            }
            EventBus.getDefault().post(new ModelUpdated(false));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Posted before the drag changes anything, so the undo record holds the values from
            // before it.
            EventBus.getDefault().post(new WriteUndoEvent());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar.getId() == R.id.seek_stroke_width) {
                // The released width also becomes the default for new curves.
                BezierTool.DEFAULT_STROKE_WIDTH = seekBar.getProgress() - 1;
            } else if(seekBar.getId() == R.id.seek_opacity) {

            }
        }
    };

    public SideColorTools(Context context) {
        super(context);
        initView();
    }

    public SideColorTools(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MODE getMode() {
        return mMode;
    }

    public void setMode(MODE mode) {
        mMode = mode;
        // The width bar applies only to strokes, so it is hidden in fill mode.
        mSeekWidth.setVisibility(mode == MODE.FILL ? GONE : VISIBLE);
    }

    private BezierCommand selected() {
        return ToolsManager.selectedBC();
    }

    public enum MODE {
        FILL,
        STROKE
    }

    private void initView() {
        // Inflates into this FrameLayout; the layout must contain both bars and lid2 for the
        // lookups below.
        inflate(getContext(), R.layout.side_color_tool, this);
        mSeekOpacity = (SeekBar) findViewById(R.id.seek_opacity);
        mSeekWidth = (SeekBar) findViewById(R.id.seek_stroke_width);
        for (SeekBar seekBar : new SeekBar[] { mSeekOpacity, mSeekWidth }) {
            seekBar.setOnSeekBarChangeListener(mSeekBarListener);
        }
        findViewById(R.id.lid2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
                mHost.updateWidgets();
            }
        });
    }

    public void updateWidgets() {
        // setProgress fires onProgressChanged with fromUser false, so syncing also writes the bar
        // values back into the curve and posts ModelUpdated.
        BezierCommand selForSync = selected();
        if (selForSync != null) {
            BezierCurve curve = selForSync.mCurve;
            int strokeWidth = (int) curve.mStrokeWidth + 1;
            // Offset by one to match the bar; clamped to the bar maximum; the width is truncated to int.
            mSeekWidth.setProgress(strokeWidth > mSeekWidth.getMax() ? mSeekWidth.getMax() : strokeWidth);
            int opacity = mMode == MODE.FILL ? curve.getFillOpacity() : curve.getStrokeOpacity();
            mSeekOpacity.setProgress(opacity);
            // Sends the palette the active mode's color as returned by the curve's pure-color
            // getter.
            EventBus.getDefault().post(new PaletteEvent(mMode == MODE.FILL ? curve.getFillPureColor() : curve.getStrokePureColor()));
        }
        // With no selection the panel is disabled, which shows the lid over it.
        setEnabled(selected() != null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabled hides lid2 and disabled shows it over the controls; this override does not call
        // the base implementation.
        findViewById(R.id.lid2).setVisibility(enabled ? GONE : VISIBLE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
