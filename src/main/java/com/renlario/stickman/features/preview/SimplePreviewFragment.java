/*
 * Shows the preview widget, a timeline seek bar and an overlay with a tap-to-replay label, and
 * forwards user input to its presenter. The presenter drives it through the contract callbacks.
 * Generation start hides the seek bar and shows the overlay with a progress label. A generated
 * movie makes the widget tappable to play, and playback hides the overlay and moves the seek bar.
 * Frame changes, generation start, movie readiness and playback end are also posted on the default
 * EventBus. The presenter is attached on resume and detached on pause.
 */
package com.renlario.stickman.features.preview;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.features.preview.events.OnFrameSwitchEvent;
import com.renlario.stickman.features.preview.events.OnGeneratingStartedEvent;
import com.renlario.stickman.features.preview.events.OnMovieGeneratedEvent;
import com.renlario.stickman.features.preview.events.OnPlaybackFinishedEvent;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.widgets.preview.PreviewWidget;
import com.renlario.stickman.widgets.preview.PreviewWidgetContract;

import org.greenrobot.eventbus.EventBus;

public class SimplePreviewFragment extends Fragment
        implements SimplePreviewContract.View, View.OnClickListener {

    private static final String TAG = "SimplePreviewFragment";

    private PreviewWidget mPreviewWidget;

    private SeekBar mSeekBar;

    private FrameLayout mOverlayCont;

    private TextView mTap;

    /**
     * Must be set before the view is created, because onViewCreated reaches the presenter through
     * onStartedGenerating; getInstance does this.
     */
    protected SimplePreviewContract.Presenter mPresenter;

    /**
     * When true, the overlay stays hidden after playback ends instead of offering a replay.
     */
    public boolean mNoTapReadyButton = false;

    public static SimplePreviewFragment getInstance(SimplePreviewPresenter presenter) {
        SimplePreviewFragment af = new SimplePreviewFragment();
        af.setPresenter(presenter);
        return af;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_preview_fragment, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        mPreviewWidget = view.findViewById(R.id.simple_preview_preview);
        mOverlayCont = view.findViewById(R.id.preview_overlay);

        // Subclasses replace the overlay content through inflateOverlay; the returned layout must
        // contain a tap_replay view, or mTap is null.
        ViewGroup cont = inflateOverlay();
        mOverlayCont.addView(cont);

        mTap = cont.findViewById(R.id.tap_replay);
        mSeekBar = view.findViewById(R.id.preview_timeline);
        mTap.setOnClickListener(this);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek the widget; programmatic updates from
                // onPlaybackProgress are skipped, so they do not feed back into the widget.
                if (fromUser) {
                    mPreviewWidget.setProgress(progress);
                    Frame currentFrame = mPresenter.getCurrentFrame();
                    if (currentFrame != null) {
                        EventBus.getDefault().post(new OnFrameSwitchEvent(currentFrame.mOriginFrameIndex));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the timeline stops playback and hides the replay overlay so the user
                // can scrub.
                mPresenter.onStopClicked();
                mOverlayCont.setVisibility(View.GONE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Puts the view in its generating state at once, because the presenter's first generation
        // may begin before this view is attached.
        onStartedGenerating();
    }

    protected ViewGroup inflateOverlay() {
        return new Overlay(requireActivity());
    }

    @Override
    public void onStartedGenerating() {
        // The widget takes the scene currently selected in SceneManager, as returned by the
        // presenter.
        mPreviewWidget.mScene = mPresenter.sourceScene();
        mPreviewWidget.updateViewportProps();
        mPreviewWidget.fitSceneIntoScreen();
        mOverlayCont.setVisibility(View.VISIBLE);
        mSeekBar.setVisibility(View.GONE);
        EventBus.getDefault().post(new OnGeneratingStartedEvent());
    }

    @Override
    public void onStartPlaying() {
        mSeekBar.setVisibility(View.VISIBLE);
        mOverlayCont.setVisibility(View.GONE);
    }

    @Override
    public void onFinishPlaying() {
    }

    @Override
    public void onMovieGenerated() {
        mSeekBar.setVisibility(View.VISIBLE);
        mPreviewWidget.updateViewportProps();
        mPreviewWidget.fitSceneIntoScreen();
        // From now on, tapping the widget itself plays or resumes the movie.
        mPreviewWidget.setOnSimpleClickListener(view -> mPresenter.onPlayClicked());
        mTap.setText(R.string.tap_to_replay);
        EventBus.getDefault().post(new OnMovieGeneratedEvent());
    }

    @Override
    public void setPresenter(SimplePreviewContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void onGeneratingProgress(int percents) {
        // Shows, for example, the preparing label followed by " 25%".
        mTap.setText(getString(com.lansatro.fingerpaint.R.string.preparing) + " " + percents + "%");
    }

    @Override
    public void onPlaybackProgress(float scale) {
        // Maps the 0 to 1 playback fraction onto the seek bar range; with a max of 100, 0.375
        // becomes 37 after truncation.
        mSeekBar.setProgress((int) (scale * mSeekBar.getMax()));
        Frame currentFrame = mPresenter.getCurrentFrame();
        if (currentFrame != null) {
            EventBus.getDefault().post(new OnFrameSwitchEvent(currentFrame.mOriginFrameIndex));
        }
    }

    @Override
    public void onPlaybackFinished() {
        // Posting here lets FullPreviewActivity close itself in auto-exit mode.
        EventBus.getDefault().post(new OnPlaybackFinishedEvent());
        mOverlayCont.setVisibility(mNoTapReadyButton ? View.GONE : View.VISIBLE);
    }

    @Override
    public PreviewWidgetContract.View getWidgetView() {
        return mPreviewWidget;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tap_replay:
                mPresenter.onPlayClicked();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching clears the presenter's view and its pending generation, so no view callbacks
        // reach a paused fragment.
        mPresenter.detachView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaching also starts a fresh generation, so every resume regenerates the movie and
        // restarts playback when it is ready.
        mPresenter.attachView(this);
    }

    public void flipTap(boolean show) {
        mOverlayCont.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public SimplePreviewContract.Presenter presenter() {
        return mPresenter;
    }

    private static class Overlay extends FrameLayout {

        public Overlay(@NonNull Context context) {
            super(context);
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.preview_no_ads_container, this, true);
        }
    }
}
