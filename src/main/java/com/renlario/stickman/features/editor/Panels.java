/*
 * Switches between four editor panels by toggling container visibility, with each panel mapped to
 * its container and to a fragment found in the activity's FragmentManager. Every show or hide goes
 * through hideAll, which notifies mButtonsCallback of the current panel, so the host's buttons
 * track visibility. Back presses are first offered to the visible fragment, then close the panel.
 * mButtonsCallback must be set before the first show, hide or back call, since updateButtons
 * dereferences it without a check.
 */
package com.renlario.stickman.features.editor;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.features.editor.widgets.FrameOpsFragment;
import com.renlario.stickman.features.editor.widgets.IUpdatable;
import com.renlario.stickman.features.editor.widgets.PresentUnitsFragment;
import com.renlario.stickman.features.editor.widgets.UnitPropertiesFragment;
import com.renlario.stickman.features.editor.widgets.itemchooser.ItemChooserFragment;
import com.renlario.stickman.units.Unit;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Editor panel holding four fragment containers, of which at most one is shown at a time.
 */
public class Panels extends FrameLayout {

	public IButtonsCallback mButtonsCallback;

	private ItemChooserFragment mItemsFragment;
	private FrameOpsFragment mFrameOpsFragment;
	private PresentUnitsFragment mPresentUnitsFragment;
	private UnitPropertiesFragment mUnitPropsFragment;

	public enum PANEL {NO, ITEMS, UNIT, PRESENT, FRAME}

	public interface IButtonsCallback {
		void activate(boolean items, boolean unit, boolean frame);
	}

	/**
	 * Both maps hold exactly the four real panels; NO has no entry, so lookups with it return
	 * null.
	 */
	private Map<PANEL, Fragment> mFragments = new HashMap<>();
	private Map<PANEL, FrameLayout> mContainers = new HashMap<>();

	public Panels(Context ctx, AttributeSet attributeSet) {
		super(ctx, attributeSet);
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.main_panel, this, true);
		init();
	}

	private void init(){
		// The context is cast to FragmentActivity, so this view can only be inflated inside one;
		// the fragments must already be attached from the inflated layout.
		FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();

		mItemsFragment = (ItemChooserFragment) fm.findFragmentById(R.id.items_fragment);
		mUnitPropsFragment = (UnitPropertiesFragment) fm.findFragmentById(R.id.props_fragment);
		mPresentUnitsFragment = (PresentUnitsFragment) fm.findFragmentById(R.id.scene_fragment);
		mFrameOpsFragment = (FrameOpsFragment) fm.findFragmentById(R.id.frame_ops_fragment);

		mContainers.put(PANEL.ITEMS,   (FrameLayout) findViewById(R.id.main_frag_items_cont));
		mContainers.put(PANEL.UNIT,    (FrameLayout) findViewById(R.id.main_frag_unit_cont));
		mContainers.put(PANEL.PRESENT, (FrameLayout) findViewById(R.id.main_frag_present_cont));
		mContainers.put(PANEL.FRAME,   (FrameLayout) findViewById(R.id.main_frag_frame_cont));

		mFragments.put(PANEL.ITEMS,    mItemsFragment);
		mFragments.put(PANEL.UNIT,     mUnitPropsFragment);
		mFragments.put(PANEL.PRESENT,  mPresentUnitsFragment);
		mFragments.put(PANEL.FRAME,    mFrameOpsFragment);
	}

	public void hideAll() {
		for (PANEL p: mContainers.keySet())
			get(p).setVisibility(GONE);
		updateButtons();
	}

	/**
	 * Toggle the panel.
	 * @return new visibility of panel
	 */
	public boolean flip(PANEL panel) {
		// A hidden panel is shown; a visible one closes all panels, so flip(ITEMS) twice in a row
		// shows and then hides it.
		if(!isShown(panel)) {
			show(panel);
			return true;
		}
		hideAll();
		return false;
	}

	public boolean isShown(PANEL panel){
		// Checks for NO first because get(NO) would return null.
		return panel!=PANEL.NO && get(panel).getVisibility()==VISIBLE;
	}

	private FrameLayout get(PANEL panel){
		return mContainers.get(panel);
	}

	public void show(PANEL panel ) {
		hideAll();
		if(panel!=PANEL.NO) get(panel).setVisibility(VISIBLE);
		updateButtons();
	}

	private void updateButtons() {
		PANEL cur = currentPanel();
		mButtonsCallback.activate(
				cur == PANEL.ITEMS,
				cur == PANEL.UNIT || cur == PANEL.PRESENT,
				cur == PANEL.FRAME
		);
	}

	public void showUnitPropertiesPanel(Unit unit){
		show(PANEL.UNIT);
		mUnitPropsFragment.init(unit);
	}

	public void showPresentUnitsPanel(){
		show(PANEL.PRESENT);
		mPresentUnitsFragment.update();
	}

	public PANEL currentPanel() {
		// show keeps at most one container visible, so the unspecified HashMap order does not
		// change the result.
		for(PANEL p: mContainers.keySet()) {
			if(get(p).getVisibility()== VISIBLE)
				return p;
		}
		return PANEL.NO;
	}

	public void updateAll() {
		// Each of the four fragments is cast to IUpdatable, so all must implement it.
		for(PANEL p: mFragments.keySet()){
			((IUpdatable)mFragments.get(p)).update();
		}
	}

	public void update(@Nonnull PANEL panel) {
		((IUpdatable) mFragments.get(panel)).update();
	}

	public boolean onBackPressed() {
		switch(currentPanel()){
			case NO:
				return false;
			case UNIT:
				// The unit properties fragment may consume the press itself; only otherwise is the
				// panel closed. The press counts as handled either way.
				if(mUnitPropsFragment.onBackPressed()) return true;
				hideAll();
				return true;
			case ITEMS:
				if(!mItemsFragment.onBackPressed()) hideAll();
				return true;
			case PRESENT:
			case FRAME:
				hideAll();
				return true;
		}
		return false;
	}
}
