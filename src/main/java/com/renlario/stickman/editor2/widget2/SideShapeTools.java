/*
 * A collapsible side panel of shape actions on the BezierCommand that ToolsManager reports as
 * selected, read afresh on each call. Each click goes through onClick, which reorders layers,
 * switches between editing tools, deletes, copies, toggles an embedded SideColorTools in fill or
 * stroke mode, or slices the shape lying just below the selection. Steps that change the command
 * list first snapshot the state into the undo manager through CommandsManager. Clicks that don't
 * return early end by posting ModelUpdated(true) on the EventBus, and updateWidgets syncs the
 * buttons with the selection, the color panel and the current tool.
 */
package com.renlario.stickman.editor2.widget2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.renlario.stickman.editor2.commands.BezierCommand;
import com.renlario.stickman.editor2.events.ModelUpdated;
import com.renlario.stickman.editor2.tools.SmudgeTool;
import com.renlario.stickman.editor2.tools.ToolsManager;
import com.renlario.stickman.editor2.tools.shapes.BezierCurve;
import com.renlario.stickman.editor2.tools.shapes.Cross;
import com.renlario.stickman.editor2.tools.shapes.Intersections;
import com.renlario.stickman.editor2.tools.shapes.Slices;
import com.renlario.stickman.editor2.vector.CommandsManager;
import com.google.common.base.Preconditions;
import com.lansatro.fingerpaint.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SideShapeTools extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "st.tools";

    private ImageButton mLevelUp;
    private ImageButton mLevelDown;
    private ImageButton mEdit;


    private ImageButton mCopy;
    private ImageButton mDelete;

    private Button mSlice;
    private Button mSmudge;
    public SideColorTools mSideColorTools;

    private ImageButton mFillColor;
    private ImageButton mStrokeColor;

    private View mPrimaryPanel;
    private ImageButton mOpen;

    private ImageButton mMainLid;

    private BezierCommand selected() {
        return ToolsManager.selectedBC();
    }


    public SideShapeTools(Context context) {
        super(context);
        initView();
    }

    public SideShapeTools(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.side_shape_tool, this);

        mLevelUp = (ImageButton) findViewById(R.id.level_up);
        mLevelDown = (ImageButton) findViewById(R.id.level_down);
        mEdit = (ImageButton) findViewById(R.id.edit);
        mCopy = (ImageButton) findViewById(R.id.copy);
        mDelete = (ImageButton) findViewById(R.id.delete);
        mFillColor = (ImageButton) findViewById(R.id.fill_color);
        mSlice = (Button) findViewById(R.id.slice);
        mSmudge = (Button) findViewById(R.id.smudge);


        mPrimaryPanel = findViewById(R.id.side_shape_tools_primary);
        mOpen = (ImageButton) findViewById(R.id.side_shape_tools_open);

        mMainLid = (ImageButton) findViewById(R.id.lid1);

        mStrokeColor = (ImageButton) findViewById(R.id.stroke_color);
        mSideColorTools = (SideColorTools) findViewById(R.id.side_color_tools);
        // Gives the color panel a reference back to this panel through its mHost field.
        mSideColorTools.mHost = this;


        // One listener serves all eleven clickable views, and onClick tells them apart by id.
        for (View v : new View[]{
                mLevelUp,
                mLevelDown,
                mEdit,
                mCopy,
                mDelete,
                mFillColor,
                mStrokeColor,
                mMainLid,
                mOpen,
                mSlice,
                mSmudge
        }) {
            v.setOnClickListener(this);
        }

    }


    /**
     * The level buttons are only updated while a command is selected, so with no selection they
     * keep whatever enabled state they last had. Fill and stroke are activated only while the
     * color panel is visible in that mode, so at most one of them is lit at a time.
     */
    public void updateWidgets() {
        if(selected()!=null) {
            mLevelDown.setEnabled(CommandsManager.sInstance.canGoDown(selected()));
            mLevelUp.setEnabled(CommandsManager.sInstance.canGoUp(selected()));
        }

        boolean fillEnabled = mSideColorTools.getVisibility() == VISIBLE && mSideColorTools.getMode() == SideColorTools.MODE.FILL;
        mFillColor.setActivated(fillEnabled);

        boolean strokeEnabled = mSideColorTools.getVisibility() == VISIBLE && mSideColorTools.getMode() == SideColorTools.MODE.STROKE;
        mStrokeColor.setActivated(strokeEnabled);

        mEdit.setActivated(ToolsManager.is(ToolsManager.TOOL.BEZIER));
        mSmudge.setActivated(ToolsManager.is(ToolsManager.TOOL.SMUDGE));
    }

    @Override
    public void onClick(View v) {


        CommandsManager cm = CommandsManager.sInstance;
        int id = v.getId();

        // The open button works whether or not anything is selected.
        if (id == R.id.side_shape_tools_open) {
            show();
        } else {
            // With no selection only the lid does anything, by hiding the panel; every other id
            // falls through to the event post below.
            if (selected() == null) {
                if (id == R.id.lid1) {
                    hide();
                }
            } else if (id == R.id.level_up) {
                // The undo snapshot is taken before the move, so undo restores the order as it was
                // before the click.
                commitUndo();
                cm.goUp(selected());
            } else if (id == R.id.level_down) {
                commitUndo();
                cm.goDown(selected());
            } else if (id == R.id.edit) {

                BezierCommand selected = selected();
                // Edit toggles between the bezier tool and the selector, and both branches start
                // editing the same selected command; updateWidgets then refreshes the activated
                // state of edit and smudge.
                if (ToolsManager.is(ToolsManager.TOOL.BEZIER)) {
                    ToolsManager.setTool(ToolsManager.TOOL.SELECTOR).startEditCommand(selected);
                    updateWidgets();
                } else {
                    ToolsManager.setTool(ToolsManager.TOOL.BEZIER).startEditCommand(selected);
                    updateWidgets();
                }

            } else if (id == R.id.delete) {
                commitUndo();
                // Delete and copy act on the current tool's mCommand, not on selected().
                cm.deleteCommand(ToolsManager.getCurrentTool().mCommand);
            } else if (id == R.id.copy) {
                commitUndo();
                BezierCommand bezierCommand = cm.copyCurrent(ToolsManager.getCurrentTool().mCommand);
                // The copy is placed as the command of the selector tool, which becomes the
                // current tool.
                ToolsManager.setTool(ToolsManager.TOOL.SELECTOR).mCommand = bezierCommand;
            } else if (id == R.id.fill_color) {
                // flipColorTools returns true only when the panel ends up visible, and only then
                // are its widgets refreshed.
                boolean colorsEnabled = flipColorTools(SideColorTools.MODE.FILL);
                if (colorsEnabled)
                    mSideColorTools.updateWidgets();
            } else if (id == R.id.stroke_color) {
                boolean colorsEnabled = flipColorTools(SideColorTools.MODE.STROKE);
                if (colorsEnabled)
                    mSideColorTools.updateWidgets();
            } else if (id == R.id.slice) {
                BezierCommand sliceCurve = selected();
                if (sliceCurve == null)
                    return;

                // A slice needs a command directly below the selection, which is cast to
                // BezierCommand and must be closed; each early return here skips the event post.
                if (!cm.canGoDown(sliceCurve)) {
                    Log.w(TAG, "No commands below");
                    return;
                }

                BezierCommand targetCurve = (BezierCommand) cm.below(sliceCurve);

                if (!targetCurve.mCurve.isClosed()) {
                    Log.d(TAG, "Target curve not closed");
                    return;
                }
                slice(sliceCurve, targetCurve);
            } else if (id == R.id.smudge) {
                BezierCommand selected = selected();
                ((SmudgeTool) ToolsManager.setTool(ToolsManager.TOOL.SMUDGE)).startEditCommand(selected);
                updateWidgets();
            }
        }

        EventBus.getDefault().post(new ModelUpdated(true));
    }

    /**
     * Each failed check shows a toast and returns before commitUndo, so a rejected slice changes
     * nothing; checkNotNull throws NullPointerException if the curve has no first or last point.
     * Self-intersections and crossings are both computed with a 0.5 tolerance. Once Slices.slice
     * returns, both original commands are deleted even if the result list is empty, and each piece
     * gets its path rebuilt before being committed as a new BezierCommand.
     */
    private void slice(BezierCommand sliceCurve, BezierCommand targetCurve) {

        BezierCurve sliceBC = sliceCurve.mCurve;
        Preconditions.checkNotNull(sliceBC.getFirstPoint());
        Preconditions.checkNotNull(sliceBC.getLastPoint());

        if(sliceBC.isClosed()){
            Toast.makeText(getContext(), "Use open shape for slice", Toast.LENGTH_LONG).show();
            return;
        }

        if (Intersections.selfIntersect(sliceBC, 0.5f)) {
            Toast.makeText(getContext(), "Use curve without self-intersections to slice", Toast.LENGTH_LONG).show();
            return;
        }

        BezierCurve targetBC = targetCurve.mCurve;
        if (!targetBC.isClosed()) {
            Toast.makeText(getContext(), "Can't slice an open shape", Toast.LENGTH_LONG).show();
            return;
        }

        // If either end of the slice curve lies inside the target, the slice is refused, so a
        // valid cut must enter and leave the shape.
        if (Intersections.inside(targetBC, sliceBC.getFirstPoint())
                || Intersections.inside(targetBC, sliceBC.getLastPoint())) {
            Toast.makeText(getContext(), "Slice curve should start and end outside of target shape", Toast.LENGTH_LONG).show();
            return;
        }

        List<Cross> intersections = Intersections.intersections(sliceBC, targetBC, 0.5f);

        List<BezierCurve> splitted = Slices.slice(sliceBC, targetBC, intersections);

        commitUndo();

        CommandsManager.sInstance.deleteCommand(targetCurve);
        CommandsManager.sInstance.deleteCommand(sliceCurve);

        Log.d(TAG, "Sliced count: " + splitted.size());

        for (BezierCurve bc : splitted) {
            bc.updatePath(true);
            BezierCommand bezierCommand = new BezierCommand(bc);
            CommandsManager.sInstance.commitCommand(bezierCommand);
        }
    }

    /**
     * Hides the panel only when it is already visible in the requested mode, and otherwise shows
     * it in that mode. For example, with FILL showing, a stroke click switches to STROKE and
     * returns true, while a second fill click hides it and returns false. The mode is set in both
     * cases, even when hiding.
     */
    private boolean flipColorTools(SideColorTools.MODE mode) {

        final int invisibilityCondition = VISIBLE;

        boolean reverse = mSideColorTools.getVisibility() == invisibilityCondition && mode == mSideColorTools.getMode();
        int visibility = reverse ? GONE : invisibilityCondition;

        mSideColorTools.setMode(mode);

        if (visibility == invisibilityCondition)
            mSideColorTools.show();
        else
            mSideColorTools.hide();

        return visibility == invisibilityCondition;
    }

    private void commitUndo() {
        CommandsManager.sInstance.commitToUndoManager();
    }

    /**
     * A lock of true hides the lid and passes true to the color panel's setEnabled; false shows
     * the lid again.
     */
    public void enablePanel(boolean lock) {
        updateWidgets();
        mMainLid.setVisibility(lock?GONE:VISIBLE);
        mSideColorTools.setEnabled(lock);
    }


    /**
     * show and hide swap the primary panel with the open button, and the color panel follows in
     * both.
     */
    public void show() {
        mPrimaryPanel.setVisibility(VISIBLE);
        mOpen.setVisibility(GONE);
        mSideColorTools.show();
    }

    public void hide() {
        mPrimaryPanel.setVisibility(GONE);
        mOpen.setVisibility(VISIBLE);
        mSideColorTools.hide();
    }
}
