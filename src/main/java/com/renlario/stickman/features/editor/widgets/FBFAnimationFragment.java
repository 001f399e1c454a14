/*
 * Dialog that configures a unit's frame-by-frame animation through an editable work copy, so
 * nothing reaches the scene until OK is pressed. setUnit must be called before the view is
 * created, because onViewCreated reads the scene and the unit. The view copies the unit's existing
 * FBFAnimation or starts from a default, and the speed bar, loop box and range button edit only
 * that copy. The range dialog replies with a local ACTION_ANIMATION_RANGE broadcast that reloads
 * the copy. On OK the copy is stored in, or removed from, the scene's map keyed by unit name, and
 * ACTION_TOGGLE_ANIMATION is broadcast.
 */
package com.renlario.stickman.features.editor.widgets;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.features.editor.EditorDialogs;
import com.renlario.stickman.units.FBFAnimation;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.Unit;

import java.util.Locale;

public class FBFAnimationFragment extends DialogFragment {

	/**
	 * The bar spans 0 to 10, which is eleven speed steps, and getPeriod places each step 5 period
	 * units apart.
	 */
	private static final int SPEED_SEEKER_MAX = 10;
	public static final String ACTION_TOGGLE_ANIMATION = "unit_animation";
	public static final String ACTION_ANIMATION_RANGE = "unit_animation_range";

	private LinearLayout mLayout;
	private Button mOk;
	private SeekBar mSpeedSeeker;
	private TextView mSpeedLabel;
	private ToggleButton mAnimationToggle;
	private Button mSetupRange;
	private CheckBox mLoop;
	private Handler.Callback mCallback;
	private Scene mScene;
	private Unit mUnit;
	private FBFAnimation mWorkCopy;
	/**
	 * Takes the range dialog's result as a serialized animation string, overwrites the work copy
	 * and refreshes the labels; it is registered in onViewCreated and unregistered in onDestroy.
	 */
	private BroadcastReceiver mRangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("animation")) {
				mWorkCopy.fromString(intent.getStringExtra("animation"));
				populateLayout();
			}
		}
	};

	public void setUnit(Unit unit, Handler.Callback callback) {
		mScene = unit.getScene();
		mUnit = unit;
		mCallback = callback;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.unit_animations, null);
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		dlg.setTitle(getString(R.string.setup_fbf_anim));
		dlg.setCanceledOnTouchOutside(false);
		return dlg;
	}

	private void populateLayout() {
		mSpeedSeeker.setMax(SPEED_SEEKER_MAX);
		int barProgress = getSpeed(mWorkCopy.period);
		mSpeedSeeker.setProgress(barProgress);
		mSpeedLabel.setText(getString(R.string.auto_anim_change_rate) + " " + (barProgress + 1));
		mLoop.setChecked(mWorkCopy.loop);
		int start, end;
		// A value of -1 means unbounded, so start shows the first frame and end shows the last;
		// for example 5 frames with end -1 shows the range 1 to 5, because the label is 1-based.
		if (mWorkCopy.startFrame == -1) {
			start = 0;
		} else {
			start = mWorkCopy.startFrame;
		}
		if (mWorkCopy.endFrame == -1) {
			end = mScene.getFramesNumber() - 1;
		} else {
			end = mWorkCopy.endFrame;
		}
		String rangeLabel = String.format(Locale.getDefault(), getString(R.string.setup_animation_range), start + 1, end + 1);
		mSetupRange.setText(rangeLabel);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		mLayout = view.findViewById(R.id.automatic_animation_lay);
		mLoop = view.findViewById(R.id.automatic_animation_loop);
		mAnimationToggle = view.findViewById(R.id.automatic_animation);
		mSetupRange = view.findViewById(R.id.automatic_animation_range);
		mSpeedSeeker = view.findViewById(R.id.unit_animate_seeker);
		mOk = view.findViewById(R.id.ok);
		mSpeedLabel = view.findViewById(R.id.automatic_animation_label);

		FBFAnimation existingAnim = mScene.mUnitAnimations.get(mUnit.getName());
		if (existingAnim == null) {
			// A default copy is edited even while the toggle is off, so switching it on starts
			// from these values.
			mWorkCopy = new FBFAnimation(mUnit.getName(), 3, -1, -1, false);
			mAnimationToggle.setChecked(false);
			mLayout.setVisibility(View.GONE);
		} else {
			// A copy keeps edits away from the stored animation until OK is pressed.
			mWorkCopy = new FBFAnimation(existingAnim);
			mAnimationToggle.setChecked(true);
			mLayout.setVisibility(View.VISIBLE);
		}
		populateLayout();
		mAnimationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
			mLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		});
		mSpeedSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				mSpeedLabel.setText(getString(R.string.auto_anim_change_rate) + " " + (i + 1));
				// This is the inverse of getSpeed: more progress gives a shorter period.
				mWorkCopy.period = getPeriod(i);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// A range needs at least two frames, so the button is disabled for one-frame scenes.
		if (mScene.getFramesNumber() < 2) {
			mSetupRange.setEnabled(false);
		} else {
			mSetupRange.setOnClickListener(v -> {
				EditorDialogs.frameAnimationRange(mScene, requireActivity(), mWorkCopy).show(requireFragmentManager(), "fbf");
			});
		}

		mLoop.setOnCheckedChangeListener((buttonView, isChecked) -> mWorkCopy.loop = isChecked);

		mOk.setOnClickListener(v -> {
			if (mAnimationToggle.isChecked()) {
				// A new instance is stored rather than the work copy itself.
				mScene.mUnitAnimations.put(mUnit.getName(), new FBFAnimation(mWorkCopy));
			} else {
				mScene.mUnitAnimations.remove(mUnit.getName());
			}
			Intent intent = new Intent(ACTION_TOGGLE_ANIMATION);
			LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
			dismiss();
		});
		// Uses the app-wide instance so onDestroy can unregister from the same manager without
		// needing the activity.
		LocalBroadcastManager.getInstance(StickmanApp.sInstance).registerReceiver(mRangeReceiver, new IntentFilter(ACTION_ANIMATION_RANGE));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(StickmanApp.sInstance).unregisterReceiver(mRangeReceiver);
	}

	/**
	 * Nothing is saved, so after recreation the scene and unit are unset unless setUnit is called
	 * again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Don't save anything
	}

	/**
	 * Maps a period to bar progress: MIN_PERIOD gives 10, and each further 5 units gives one step
	 * less.
	 */
	private int getSpeed(int period) {
		return SPEED_SEEKER_MAX - (period - FBFAnimation.MIN_PERIOD) / 5;
	}

	/**
	 * Progress 0 gives MAX_PERIOD and each step subtracts 5, for example progress 2 gives
	 * MAX_PERIOD - 10.
	 */
	private int getPeriod(int speed) {
		return FBFAnimation.MAX_PERIOD - speed * 5;
	}

}
