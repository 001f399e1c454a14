/*
 * Combines a speed-curve editor with an embedded preview, so the user can reshape playback speed
 * across frames and regenerate the movie. The editor is fed the current scene's speed modifier.
 * Each finished curve edit swaps Play for Apply and commits an undo snapshot. Apply writes the
 * edited modifier back into the scene and asks the preview to regenerate. Preview events then
 * arrive on the main thread through EventBus and hide or reveal the editor and buttons, move the
 * frame highlight and enable undo; they are received only between onResume and onPause.
 */
package com.renlario.stickman.features.effects.varspeed;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.editor2.events.UndoEvent;
import com.renlario.stickman.features.preview.SimplePreviewFragment;
import com.renlario.stickman.features.preview.events.OnFrameSwitchEvent;
import com.renlario.stickman.features.preview.events.OnGeneratingStartedEvent;
import com.renlario.stickman.features.preview.events.OnMovieGeneratedEvent;
import com.renlario.stickman.features.preview.events.OnPlaybackFinishedEvent;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneUndoManager;
import com.lansatro.commons.utils.UIUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VarSpeedCompoundFragment extends Fragment implements View.OnClickListener {

	@BindView(R.id.varspeed_view) public VariableSpeedView mVarSpeedView;

	@BindView(R.id.varspeed_play) public Button mVSPlay;
	@BindView(R.id.varspeed_apply) public Button mVSApply;

	@BindView(R.id.varspeed_undo) public Button mUndoBtn;

	private SimplePreviewFragment mInnerPreview;
	private Scene mScene;

	public VarSpeedCompoundFragment() {
		mInnerPreview = new SimplePreviewFragment();
		mInnerPreview.mNoTapReadyButton = true;

		// The scene is fixed here, at construction, so the fragment keeps editing that scene even
		// if a different one becomes current later.
		mScene = SceneManager.getInstance().getCurrentScene();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.varspeed_compound, null);
		ButterKnife.bind(this, v);

		return v;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// The preview can only be added once the view exists, because its container lives in the
		// inflated layout.
		requireFragmentManager().beginTransaction().add(R.id.varspeed_compound_cont, mInnerPreview).commit();

		mVSPlay.setOnClickListener(this);
		mVSApply.setOnClickListener(this);
		mUndoBtn.setOnClickListener(this);

		// The Handler is created on the main thread, so the message the editor sends after each
		// finished touch runs this callback there.
		mVarSpeedView.onCurveChangedHandler = new Handler(msg -> {
			mVSPlay.setVisibility(View.GONE);
			mVSApply.setVisibility(View.VISIBLE);

			mScene.getUndoManager().commit(SceneUndoManager.WHAT.SPEED_EFFECTS);
			return true;
		});

		// Everything starts hidden, as if generation were running, until OnMovieGeneratedEvent
		// reveals it. Undo stays disabled until an UndoEvent reports snapshots.
		updateWidgets();
		showGeneratingStarted();
		UIUtils.setButtonEnabled(mUndoBtn, false);
	}

	private void updateWidgets() {
		// The view edits the object returned by copy(). The scene's own modifier changes only when
		// Apply calls set on it.
		mVarSpeedView.setData(mScene, mScene.updateSpeedPoints().copy());
	}

	public SimplePreviewFragment innerPreview() {
		return mInnerPreview;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.varspeed_play: {
				innerPreview().presenter().onPlayClicked();
				break;
			}

			case R.id.varspeed_apply: {
				onApplyClicked();
				break;
			}

			case R.id.varspeed_undo: {
				onUndoClicked();
				// Reloads the editor from the scene so the curve shows the restored state.
				updateWidgets();
				break;
			}
		}
	}

	private void onUndoClicked() {
		// Restores only when the undo manager reports a speed-effects snapshot to go back to.
		if (mScene.getUndoManager().hasToRestore(SceneUndoManager.WHAT.SPEED_EFFECTS)) {
			mScene.getUndoManager().restore();
		}
	}

	private void onApplyClicked() {
		mScene.mSpeedModifier.set(mVarSpeedView.mModifier);
		// The tap state set to true here is set back to false by OnPlaybackFinishedEvent.
		innerPreview().flipTap(true);
		innerPreview().presenter().onGenerateRequested();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnMovieGeneratedEvent event) {
		// Generation is done, so the editor and the Play and Undo buttons come back while Apply is
		// hidden until the next curve edit.
		mVarSpeedView.setVisibility(View.VISIBLE);

		{
			mVSPlay.setVisibility(View.VISIBLE);
			mVSApply.setVisibility(View.GONE);
			mUndoBtn.setVisibility(View.VISIBLE);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnFrameSwitchEvent event) {
		mVarSpeedView.hlFrame(event.mFrameIndex);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(UndoEvent event) {
		UIUtils.setButtonEnabled(mUndoBtn, event.snapshotsNum > 0);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnPlaybackFinishedEvent event) {
		innerPreview().flipTap(false);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnGeneratingStartedEvent event) {
		showGeneratingStarted();
	}

	private void showGeneratingStarted() {
		mVarSpeedView.setVisibility(View.INVISIBLE);

		mVSApply.setVisibility(View.GONE);
		mVSPlay.setVisibility(View.GONE);
		mUndoBtn.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}
}
