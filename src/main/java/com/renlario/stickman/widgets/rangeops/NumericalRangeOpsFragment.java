/*
 * Dialog that picks a frame range with two number pickers and reports it through an
 * IRangeCallback. Callers pass the scene and caption through setup and the range through
 * setInitialRange, which may run before or after the view exists. updateValues applies the stored
 * values once the pickers are there. OK sends both picker values to the callback and closes the
 * dialog, and cancel only closes it.
 */
package com.renlario.stickman.widgets.rangeops;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.units.Scene;

public class NumericalRangeOpsFragment extends DialogFragment implements IRangeOps {
	private IRangeCallback mRangeCallback;
	private int mInitStart;
	private int mInitEnd;
	private int mFramesNumber;
	private String mCaption;
	private NumberPicker mPicker1;
	private NumberPicker mPicker2;
	private Scene mScene;

	public void setup(Scene scene, String caption) {
		mScene = scene;
		mCaption = caption;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.numerical_range_picker, null);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getView() != null) {
			getView().findViewById(R.id.ok).requestFocus();
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// Without a scene from setup, the dialog closes at once.
		if (mScene == null) {
			dismiss();
			return;
		}
		mPicker1 = (NumberPicker) view.findViewById(R.id.numberPicker1);
		mPicker2 = (NumberPicker) view.findViewById(R.id.numberPicker2);
		final NumericalRangeOpsFragment numericalRangeOpsFragment = this;
		// Keep start <= end
		mPicker1.setOnValueChangedListener((picker, oldVal, newVal) -> {
			if (picker.getValue() > numericalRangeOpsFragment.mPicker2.getValue()) {
				numericalRangeOpsFragment.mPicker2.setValue(picker.getValue());
			}
		});
		mPicker2.setOnValueChangedListener((picker, oldVal, newVal) -> {
			if (picker.getValue() < numericalRangeOpsFragment.mPicker1.getValue()) {
				numericalRangeOpsFragment.mPicker1.setValue(picker.getValue());
			}
		});

		if (mCaption != null) {
			((TextView) view.findViewById(R.id.range_caption)).setText(mCaption);
		}

		view.findViewById(R.id.ok).setOnClickListener(v -> {
			if (numericalRangeOpsFragment.mRangeCallback != null) {
				numericalRangeOpsFragment.mRangeCallback.onRangeSelected(numericalRangeOpsFragment.mPicker1.getValue(), numericalRangeOpsFragment.mPicker2.getValue());
			}
			numericalRangeOpsFragment.dismiss();
		});
		view.findViewById(R.id.cancel).setOnClickListener(v -> numericalRangeOpsFragment.dismiss());
		// Applies a range that was set before the view existed.
		updateValues();
	}

	private void updateValues() {
		// Before onViewCreated the pickers are null, so the values stay stored until onViewCreated
		// calls this again.
		if (getView() == null) {
			return;
		}
		// The pickers show 1-based frame numbers, and the callback receives them in that form.
		// Example: with 10 frames and an initial range of 0 to 4, the pickers span 1 to 10 and
		// select 1 and 5.
		mPicker1.setMinValue(1);
		mPicker1.setMaxValue(mFramesNumber);
		mPicker2.setMinValue(1);
		mPicker2.setMaxValue(mFramesNumber);
		mPicker1.setValue(mInitStart + 1);
		mPicker2.setValue(mInitEnd + 1);
	}

	@Override
	public void setCallback(IRangeCallback callback) {
		mRangeCallback = callback;
	}

	@Override
	public void setInitialRange(int start, int end, int framesNumber) {
		mInitStart = start;
		mInitEnd = end;
		mFramesNumber = framesNumber;
		updateValues();
	}

	/**
	 * Saves no state, so a recreated instance has no scene and onViewCreated dismisses it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
}
