/*
 * Side toolbar for the vector editor. Clicks select a drawing tool in the static ToolsManager, run
 * undo, ask mEditor to save, or open a colour picker for the background; every click then posts
 * ModelUpdated(false) on the EventBus. updateWidgets re-reads the UndoRedoManager, ToolsManager
 * and State singletons to enable undo, highlight the current tool and show the background button.
 * Highlighting works through drawable levels, and mEditor must be assigned before the ready button
 * is tapped.
 */
package com.renlario.stickman.editor2.widget2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.renlario.stickman.editor2.VectorEditor;
import com.renlario.stickman.editor2.commands.BezierCommand;
import com.renlario.stickman.editor2.commands.UndoRedoManager;
import com.renlario.stickman.editor2.events.ModelUpdated;
import com.renlario.stickman.editor2.holocolorpicker.PickerFragment;
import com.renlario.stickman.editor2.tools.ToolsManager;
import com.renlario.stickman.editor2.vector.CommandsManager;
import com.renlario.stickman.editor2.vector.State;
import com.lansatro.fingerpaint.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MainTools extends FrameLayout implements View.OnClickListener {
	public VectorEditor mEditor;
	public State handler;
	/**
	 * Used only to attach this listener to all seven buttons.
	 */
	private List<View> mToolBtns = new LinkedList<>();
	private ImageButton mSelector;
	private ImageButton mFreeHand;
	private ImageButton mOval;
	private ImageButton mUndo;
	private ImageButton mBg;

	private ImageButton mRectangle;
	private ImageButton mReady;

	public MainTools(Context context) {
		super(context);
		initView();
	}

	public MainTools(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private BezierCommand selected() {
		return ToolsManager.selectedBC();
	}

	private void initView() {
		inflate(getContext(), R.layout.side_main, this);
		mReady = (ImageButton) findViewById(R.id.ready);
		mSelector = (ImageButton) findViewById(R.id.tool_sel);
		mFreeHand = (ImageButton) findViewById(R.id.tool_freehand);
		mOval = (ImageButton) findViewById(R.id.tool_oval);
		mRectangle = (ImageButton) findViewById(R.id.tool_rectangle);
		mUndo = (ImageButton) findViewById(R.id.tool_undo);
		mBg = (ImageButton) findViewById(R.id.tool_bg);

		mToolBtns.add(mSelector);
		mToolBtns.add(mOval);
		mToolBtns.add(mRectangle);
		mToolBtns.add(mFreeHand);
		mToolBtns.add(mUndo);
		mToolBtns.add(mBg);
		mToolBtns.add(mReady);

		for (View v : mToolBtns) {
			v.setOnClickListener(this);
		}
	}

	public void updateWidgets() {
		// Undo is enabled only while UndoRedoManager reports snapshots.
		mUndo.setEnabled(UndoRedoManager.sInstance.hasSnapshots());
		// All four tool buttons are dimmed first so that at most one is lit afterwards; undo,
		// background and ready are not toggled.
		for (ImageButton b : Arrays.asList(mSelector, mOval, mRectangle, mFreeHand)) {
			switchButton(b, false);
		}
		if (ToolsManager.is(ToolsManager.TOOL.SELECTOR)) {
			switchButton(mSelector, true);
		} else if (ToolsManager.is(ToolsManager.TOOL.OVAL)) {
			switchButton(mOval, true);
		} else if (ToolsManager.is(ToolsManager.TOOL.RECTANGLE)) {
			switchButton(mRectangle, true);
		} else if (ToolsManager.is(ToolsManager.TOOL.FREEHAND)) {
			switchButton(mFreeHand, true);
		}
		// The background button appears only in background mode.
		mBg.setVisibility(State.sInstance.mBgMode ?
				View.VISIBLE:
				View.GONE);
	}

	@Override
	public void onClick(View view) {

		// Highlights are cleared for every click, including undo and ready, and this method does
		// not restore them.
		switchButton(mFreeHand, false);
		switchButton(mOval, false);
		switchButton(mSelector, false);
		switchButton(mRectangle, false);

		if (view.getId() == R.id.tool_sel) {
			ToolsManager.setTool(ToolsManager.TOOL.SELECTOR);
		} else if (view.getId() == R.id.tool_rectangle) {
			ToolsManager.setTool(ToolsManager.TOOL.RECTANGLE);
		} else if (view.getId() == R.id.tool_oval) {
			ToolsManager.setTool(ToolsManager.TOOL.OVAL);
		} else if (view.getId() == R.id.tool_freehand) {
			ToolsManager.setTool(ToolsManager.TOOL.FREEHAND);
		} else if (view.getId() == R.id.tool_undo) {
			undo();
		} else if (view.getId() == R.id.ready) {
			mEditor.doSave();
		} else if (view.getId() == R.id.tool_bg) {
			// Assumes the view's context is a FragmentActivity; otherwise the cast throws.
			PickerFragment.showPicker(((FragmentActivity) getContext()).getSupportFragmentManager(), "bg_color", 0, true);
		}
		// Undo has already posted ModelUpdated(true) by this point, so an undo click yields two
		// events.
		EventBus.getDefault().post(new ModelUpdated(false));
	}

	private void undo() {
		if (selected() != null) {
			// The id is taken before undoing, because undo can remove or replace the selected
			// command. The command is then looked up again by id; if it survives, editing resumes
			// on its restored version, otherwise the tool is cleared.
			int id = selected().id;

			CommandsManager.sInstance.undo();
			int pos = CommandsManager.sInstance.findCommandIndexById(id);
			if (pos != -1) {
				BezierCommand bc = (BezierCommand) CommandsManager.sInstance.getCommand(pos);
				ToolsManager.getCurrentTool().startEditCommand(bc);
			}
			else
				ToolsManager.getCurrentTool().clear();
		} else {
			CommandsManager.sInstance.undo();
			ToolsManager.getCurrentTool().clear();
		}
		EventBus.getDefault().post(new ModelUpdated(true));
	}

	// drawable level 0 shows the active button, level 1 the inactive one
	private void switchButton(ImageButton bedro, boolean on) {
		bedro.getDrawable().setLevel(
				on ? 0 : 1);
	}

	private void showBgButton() {
		mBg.setVisibility(VISIBLE);
	}

}
