/*
 * Dialog that picks an easing curve from a power slider and two in/out check boxes. onCreateView
 * binds the views, and onViewCreated attaches listeners that each end in updateUI. updateUI
 * derives the current curve through fromUI and shows it in the caption. Pressing apply passes that
 * curve to the registered callback, if there is one, and then closes the dialog.
 */
package com.renlario.stickman.widgets.rangeops;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.generator.interpolator.Easing;
import com.google.inject.internal.Preconditions;

public class EasingChoiceFragment extends DialogFragment {
	@BindView(R.id.easing_ok) ImageButton mApply;
	@BindView(R.id.easing_caption) TextView mCaption;
	@BindView(R.id.easing_power) SeekBar mPower;
	@BindView(R.id.easing_check_in) CheckBox mIn;
	@BindView(R.id.easing_check_out) CheckBox mOut;
	private ICallback mCallback;

	/**
	 * Each row is a power level and is indexed by slider progress minus one, so progress 1 to 3
	 * selects a row. Column 0 is in only, 1 is out only, and 2 is both.
	 */
	private Easing.EASING mTable[][] = new Easing.EASING[3][3];

	public EasingChoiceFragment() {
		mTable[0][0] = Easing.EASING.CUBIC_IN;
		mTable[0][1] = Easing.EASING.CUBIC_OUT;
		mTable[0][2] = Easing.EASING.CUBIC_IN_OUT;

		mTable[1][0] = Easing.EASING.QUINT_IN;
		mTable[1][1] = Easing.EASING.QUINT_OUT;
		mTable[1][2] = Easing.EASING.QUINT_IN_OUT;

		mTable[2][0] = Easing.EASING.SUPER_IN;
		mTable[2][1] = Easing.EASING.SUPER_OUT;
		mTable[2][2] = Easing.EASING.SUPER_IN_OUT;
	}

	public void setCallback(ICallback callback) {
		mCallback = callback;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.easing_picker, null);
		ButterKnife.bind(this, v);
		return v;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mPower.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateUI();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		final EasingChoiceFragment easingChoiceFragment = this;
		// At least one of in/out must stay checked
		mIn.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// Re-checking the box fires this listener again with isChecked true, and that second
			// call only refreshes the UI.
			if (!isChecked && !easingChoiceFragment.mOut.isChecked()) {
				easingChoiceFragment.mIn.setChecked(true);
			}
			easingChoiceFragment.updateUI();
		});

		// Applies the same rule as mIn, so fromUI's precondition that at least one box is checked
		// holds.
		mOut.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (!isChecked) {
				if (!easingChoiceFragment.mIn.isChecked()) {
					easingChoiceFragment.mOut.setChecked(true);
				}
			}
			easingChoiceFragment.updateUI();
		});

		mApply.setOnClickListener(v -> {
			if (easingChoiceFragment.mCallback != null) {
				easingChoiceFragment.mCallback.onEasingChosen(easingChoiceFragment.fromUI());
			}
			easingChoiceFragment.dismiss();
		});
		// Sets the starting enabled state and caption before any user input.
		updateUI();
	}

	private void updateUI() {
		// At power 0 the curve is NO whatever the direction, so both check boxes are disabled.
		mIn.setEnabled(mPower.getProgress() != 0);
		mOut.setEnabled(mPower.getProgress() != 0);
		Easing.EASING easing = fromUI();
		mCaption.setText("Easing power: " + humanName(easing) + ' ' + easing.ordinal());
	}

	/**
	 * Example: progress 2 with only out checked gives inout 1 and mTable[1][1], which is
	 * QUINT_OUT. Progress 0 returns NO before the check boxes are read.
	 */
	private Easing.EASING fromUI() {
		if (mPower.getProgress() == 0) {
			return Easing.EASING.NO;
		}
		// Throws if neither box is checked; the check-box listeners keep that state from arising.
		Preconditions.checkState(mOut.isChecked() || mIn.isChecked());
		int inout = 0;
		if (mOut.isChecked() && mIn.isChecked()) {
			inout = 2;
		} else if (mIn.isChecked() && !mOut.isChecked()) {
			inout = 0;
		} else if (mOut.isChecked() && !mIn.isChecked()) {
			inout = 1;
		}
		return mTable[mPower.getProgress() - 1][inout];
	}

	/**
	 * Maps each table curve to its power label. NO, and any curve not in the table, falls to the
	 * default.
	 */
	private String humanName(Easing.EASING easing) {
		switch (easing) {
			case CUBIC_IN:
			case CUBIC_OUT:
			case CUBIC_IN_OUT:
				return "WEAK";
			case QUINT_IN:
			case QUINT_OUT:
			case QUINT_IN_OUT:
				return "NORMAL";
			case SUPER_IN:
			case SUPER_OUT:
			case SUPER_IN_OUT:
				return "STRONG";
			default:
				return "NO";
		}
	}

	public interface ICallback {
		void onEasingChosen(Easing.EASING easing);
	}

}
