/*
 * Dialog that picks a frame range with a two-pin range bar and previews the frames at both ends.
 * Pin moves are pushed into a BehaviorSubject. While the dialog is resumed, a subscription redraws
 * both StickmanViews, enables OK according to mConditions, samples the stream every 100 ms,
 * renders two bitmaps on a computation thread and sets them on the main thread. With a non-empty
 * tag, the confirmed range is saved to shared preferences and restored as the initial range on the
 * next open.
 */
package com.renlario.stickman.widgets.rangeops;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.appyvet.materialrangebar.RangeBar;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.features.editor.widgets.StickmanView;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

public class VisualRangeOpsFragment extends DialogFragment implements IRangeOps {
	private static final float DEFAULT_SCALE = 0.5f;

	/**
	 * setup replaces this with a rule that rejects ranges whose two ends are equal.
	 */
	public Conditions mConditions = new Conditions();

	private IRangeCallback mRangeCallback;
	private int mInitStart, mInitEnd;
	private int mFramesNumber;
	private String mTitle;
	private RangeBar mRangeBar;
	private Scene mScene;
	private ImageView mLeftPreview;
	private ImageView mRightPreview;
	/**
	 * Single scratch bitmap at half the scene size, reused for both previews.
	 */
	private Bitmap mWorkingBm;

	private StickmanView mStickmanLeft;
	private StickmanView mStickmanRight;
	private GlobalLayoutListener mListener;
	private ImageButton mOk;

	private int mOkBtnRes = R.drawable.apply_round;
	/**
	 * Holds the latest pin indices; its current value also picks the frame each StickmanView
	 * shows.
	 */
	private BehaviorSubject<Pair<Integer, Integer>> mBehSubject = BehaviorSubject.create();
	private CompositeDisposable mDisposables = new CompositeDisposable();

	private String mTag;

	public static VisualRangeOpsFragment create(Scene scene, String title, String tag) {
		VisualRangeOpsFragment drableRangeOpsFragment = new VisualRangeOpsFragment();
		drableRangeOpsFragment.mTag = tag;
		drableRangeOpsFragment.setup(scene, title);
		return drableRangeOpsFragment;
	}

	public void setup(Scene scene, String title) {
		// Discards any conditions added before setup.
		mConditions = new Conditions((start, end) -> start != end);
		mScene = scene;
		mTitle = title;
		// Example: a 1280 by 720 scene gives a 640 by 360 RGB_565 bitmap. mScene must not be null
		// here.
		mWorkingBm = Bitmap.createBitmap((int) (mScene.mSize.w * DEFAULT_SCALE), (int) (mScene.mSize.h * DEFAULT_SCALE), Bitmap.Config.RGB_565);
	}

	public void setup(Scene scene, String title, String tag) {
		setup(scene, title);
		mTag = tag;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.visual_range_picker2, null);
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
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		((TextView) view.findViewById(R.id.range_caption)).setText(mTitle);
		mOk = (ImageButton) view.findViewById(R.id.range_ok);
		mOk.setOnClickListener(v -> {
			if (mRangeCallback != null) {
				// The callback gets the 0-based pin indices, unlike the stored values below.
				mRangeCallback.onRangeSelected(mRangeBar.getLeftIndex(), mRangeBar.getRightIndex());
			}
			// Range bar values are 1-based
			writeLastRange(mRangeBar.getLeftIndex() + 1, mRangeBar.getRightIndex() + 1);
			dismiss();
		});
		mLeftPreview = (ImageView) view.findViewById(R.id.range_display1);
		mRightPreview = (ImageView) view.findViewById(R.id.range_display2);
		mRangeBar = (RangeBar) view.findViewById(R.id.range_bar2);
		// Each pin move emits the new index pair to the subscription made in onResume.
		mRangeBar.setOnRangeBarChangeListener((rangeBar, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue) -> mBehSubject.onNext(new Pair<>(leftPinIndex, rightPinIndex)));
		mStickmanLeft = new StickmanView(view.getContext()) {
			@Override
			public Frame frame() {
				// Before any pin event, the left view shows frame 0 and the right view shows the
				// last frame.
				return mScene.getFrameByIndex(mBehSubject.getValue() == null ? 0 : mBehSubject.getValue().first);
			}
		};
		mStickmanRight = new StickmanView(view.getContext()) {
			@Override
			public Frame frame() {
				return mScene.getFrameByIndex(mBehSubject.getValue() == null ?
						mScene.getFramesNumber() - 1 : mBehSubject.getValue().second);
			}
		};
		// Must run after the StickmanViews exist, because updateValues sets their scene.
		updateValues();
		mListener = new GlobalLayoutListener();
		scheduleUpdateControls(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		mDisposables.add(mBehSubject
				.doOnNext(range -> {
					mStickmanLeft.invalidate();
					mStickmanRight.invalidate();
					// Runs before sampling, so the OK button follows every pin move, not just the
					// sampled ones.
					mOk.setEnabled(mConditions.satisfy(range.first, range.second));
				})
				.observeOn(Schedulers.computation())
				.sample(100, TimeUnit.MILLISECONDS)
				.map(this::makeBitmaps)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(pair -> {
					mLeftPreview.setImageBitmap(pair.first);
					mRightPreview.setImageBitmap(pair.second);
				}));
	}

	@Override
	public void onPause() {
		super.onPause();
		// clear disposes the subscription but keeps the container usable for the next onResume.
		mDisposables.clear();
	}

	/**
	 * Clears the shared bitmap to white before each render and copies it afterwards, so the two
	 * results do not share pixels.
	 */
	private Pair<Bitmap, Bitmap> makeBitmaps(Pair<Integer, Integer> pair) {
		mWorkingBm.eraseColor(Color.WHITE);
		mStickmanLeft.makeBitmapFromCurrentFrame(DEFAULT_SCALE, mWorkingBm);
		Bitmap leftBm = mWorkingBm.copy(Bitmap.Config.RGB_565, false);

		mWorkingBm.eraseColor(Color.WHITE);
		mStickmanRight.makeBitmapFromCurrentFrame(DEFAULT_SCALE, mWorkingBm);
		Bitmap rightBm = mWorkingBm.copy(Bitmap.Config.RGB_565, false);
		return new Pair<>(leftBm, rightBm);
	}

	private void scheduleUpdateControls(View view) {
		ViewTreeObserver vto = view.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(mListener);
		}
	}

	@Override
	public void setCallback(IRangeCallback callback) {
		mRangeCallback = callback;
	}

	@Override
	public void setInitialRange(int start, int end, int framesNumber) {
		// Range bar values are 1-based
		mInitStart = start + 1;
		mInitEnd = end + 1;
		mFramesNumber = framesNumber;
		updateValues();
	}

	private void updateValues() {
		// Until the view exists only the fields are stored; onViewCreated calls this again.
		if (getView() == null) {
			return;
		}
		mStickmanRight.setScene(mScene);
		mStickmanLeft.setScene(mScene);
		mRangeBar.setTickInterval(1f);
		mRangeBar.setTickStart(1f);
		mRangeBar.setTickEnd(mFramesNumber);
		// A stored range, if one exists, overrides the values from setInitialRange.
		readLastRange();
		// Example: with 10 frames, a start of 10 becomes 1 and an end of 12 becomes 10.
		mInitStart = mInitStart >= mFramesNumber ? 1 : mInitStart;
		mInitEnd = mInitEnd > mFramesNumber ? mFramesNumber : mInitEnd;

		mRangeBar.setRangePinsByValue(mInitStart, mInitEnd);
		mOk.setImageResource(mOkBtnRes);
	}

	private void writeLastRange(int start, int end) {
		if (TextUtils.isEmpty(mTag)) {
			return;
		}
		String kS = mTag + "_start";
		String kE = mTag + "_end";

		prefs().edit().putInt(kS, start).apply();
		prefs().edit().putInt(kE, end).apply();
	}

	private void readLastRange() {
		if (TextUtils.isEmpty(mTag)) {
			return;
		}
		String kS = mTag + "_start";
		String kE = mTag + "_end";
		// The current initial values are the defaults when nothing is stored under these keys.
		mInitStart = prefs().getInt(kS, mInitStart);
		mInitEnd = prefs().getInt(kE, mInitEnd);
	}

	private SharedPreferences prefs() {
		// All tags share one private preferences file.
		return requireActivity().getSharedPreferences("visualRange", Context.MODE_PRIVATE);
	}

	private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			// Removes itself first so this setup runs only after the first layout pass.
			getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
			mStickmanLeft.setPreviewMode(true);
			mStickmanLeft.mDefaultMultiplier = 1.0f;
			mStickmanLeft.mApplyCamera = true;
			mStickmanLeft.mDrawBound = false;
			mStickmanLeft.mClipMovieArea = true;
			mStickmanLeft.updateViewportProps();
			mStickmanLeft.invalidate();
			mStickmanRight.setPreviewMode(true);
			mStickmanRight.mDefaultMultiplier = 1.0f;
			mStickmanRight.mApplyCamera = true;
			mStickmanRight.mDrawBound = false;
			mStickmanRight.mClipMovieArea = true;
			mStickmanRight.updateViewportProps();
			mStickmanRight.invalidate();
		}
	}
}
