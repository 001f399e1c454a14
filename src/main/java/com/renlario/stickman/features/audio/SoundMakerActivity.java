/*
 * Lets the user attach music or a voice recording to the current scene and preview it against a
 * movie generated from that scene. onCreate first shows the original scene, then starts movie
 * generation in the background. Progress and completion arrive on mGenerateHandler, and
 * onMovieReady swaps the movie into the preview widget and then either restores the scene's
 * existing audio or opens SoundMethodDialog. The dialog's choices come back as EventBus events,
 * which set the audio mode on the movie's AudioData and reveal the recording dashboard. The
 * preview widget reports playback ticks and the end of playback to mPlaybackHandler, and apply
 * copies the movie's audio back onto the original scene before closing.
 */
package com.renlario.stickman.features.audio;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.units.MovieGenerator;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.widgets.preview.PreviewWidget;
import com.renlario.stickman.widgets.preview.PreviewWidgetContract;
import com.renlario.stickman.widgets.preview.PreviewWidgetPresenter;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.Analytics;

import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Button clicks all go through the single onClick below, which refreshes button visibility after
 * every action.
 */
public class SoundMakerActivity extends BaseActivity implements View.OnClickListener {

  private static final String TAG = "SoundMakerActivity";
  @BindView(R.id.scene_preview) public PreviewWidget mPreviewWidget;
  @BindView(R.id.audioseek) public SeekBar mSeeker;
  @BindView(R.id.sound_prepare_lab) public TextView mPrepareLab;
  @BindView(R.id.stopaudio) public ImageButton mStopButton;
  @BindView(R.id.recaudio) public ImageButton mRecordButton;
  @BindView(R.id.playaudio) public ImageButton mPlayButton;
  @BindView(R.id.rec_lay) public FrameLayout mDashboard;
  @BindView(R.id.audio_apply) public ImageButton mApply;
  @BindView(R.id.audio_select_btn) public ImageButton mSelect;
  /**
   * Same singleton the dialog uses, so audio state set from either side is shared.
   */
  private AudioManager mAM = AudioManager.getInstance();
  /**
   * Pending result of background movie generation. It is null before preparation starts, after a
   * rejected submit and after onStop cancels it; onStart uses that null to decide whether to start
   * again.
   */
  private Future<Scene> mMovieFuture;
  // Receives preparation progress (101) and completion (102) of the preview movie
  private Handler mGenerateHandler = new Handler((msg) -> {
    int what = msg.what;
    int current = msg.arg1;
    int total = msg.arg2;
    switch (what) {
      case MovieGenerator.SIGNAL_FRAME_COMPLETED: {
        // Integer percentage with the multiplication done first to keep precision, e.g. current 30
        // of total 120 gives 3000 / 120 = 25.
        int p = 100 * current / total;
        Log.d(TAG, "pr: " + p);
        mPrepareLab.setText(getString(com.lansatro.fingerpaint.R.string.preparing) + " " + p + "%");
      }
      break;
      case MovieGenerator.SIGNAL_GENERATOR_IS_DONE:
        try {
          // The done signal is the cue to read the generated movie from the future. A cancelled or
          // failed task lands in the catch blocks, and the preview keeps the original scene.
          onMovieReady(mMovieFuture.get());
        } catch (InterruptedException e) {
          e.printStackTrace();
          Log.d(TAG, "sound interrupted: ");
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
    }
    // Returning false lets the message fall through to the Handler's own handleMessage as well.
    return false;
  });
  private SceneManager mSceneManager = SceneManager.getInstance();
  private Handler mPlaybackHandler = new Handler((msg) -> {
    // Playback ended: audio and preview are stopped, the seek bar is reset, and the buttons return
    // to their idle set.
    if (msg.what == PreviewWidgetContract.Presenter.FINISH_SIG) {
      stopAll();
      updateButtons();
    } else if (msg.what == PreviewWidgetContract.Presenter.UPD_SIG) {
      // Each update signal moves the seek bar one step, capped at its maximum, which onAudioReady
      // sets to the movie's frame count.
      int p = mSeeker.getProgress();
      if (p < mSeeker.getMax()) {
        mSeeker.setProgress(p + 1);
      }
      mPreviewWidget.invalidate();
    }
    return true;
  });
  /**
   * Created once and reused by every showAudioChooser call.
   */
  private SoundMethodDialog mMethodFrag;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio);
    ButterKnife.bind(this);

    mPreviewWidget.mPresenter = new PreviewWidgetPresenter();
    // The original scene is shown until the generated movie replaces it in onMovieReady.
    mPreviewWidget.setScene(getOriginalScene());
    mPreviewWidget.updateViewportProps();

    mPreviewWidget.fitSceneIntoScreen();
    mPreviewWidget.setHandler(mPlaybackHandler);

    initUI();

    preparePreviewAsync();

    // Registration lets the dialog's posted events reach the onMessageEvent methods; it is undone
    // in onDestroy.
    EventBus.getDefault().register(this);
  }

  private void preparePreviewAsync() {
    try {
      // Requests every frame, from index 0 to the last one inclusive, e.g. a 10-frame scene gives
      // 0 to 9.
      mMovieFuture = mSceneManager.prepareCurrentMovieAsync(0,
          mSceneManager.getCurrentScene().getFramesNumber() - 1, mGenerateHandler);
    } catch (RejectedExecutionException e) {
      Log.d(TAG, "preparePreviewAsync: task rejected");
    }
  }

  /**
   * Replays the original scene's saved audio as the matching event, called directly rather than
   * posted. A recorded voice wins over selected music. Returns false only when hasNothing reports
   * no audio, which tells the caller to open the chooser; if none of the three checks match, no
   * mode is set and true is returned.
   */
  private boolean prepareExistingSoundIfNeeded() {
    AudioData ad = getOriginalScene().mAudioData;
    if (mAM.hasVoiceRecorded(ad)) {
      // initBuffer is false here, while the dialog passes true when the voice option is chosen.
      onMessageEvent(new PrepareVoiceEvent(false));
    } else if (mAM.hasMusicSelected(ad)) {
      onMessageEvent(new PrepareMusicEvent(ad.mMusicPath));
    } else {
      if (mAM.hasNothing(ad)) {
        onMessageEvent(new NoAudioEvent());
        return false;
      }
    }
    return true;
  }

  @MainThread private void onMovieReady(Scene scene) {
    Preconditions.checkNotNull(scene);
    // Once the widget holds a movie, any later ready result is ignored, so the audio setup below
    // runs at most once per movie.
    if (mPreviewWidget.getScene() != null && mPreviewWidget.getScene().isMovie()) {
      return;
    }

    mPreviewWidget.setScene(scene);
    mPreviewWidget.updateViewportProps();

    mPreviewWidget.fitSceneIntoScreen();
    mSeeker.setProgress(0);

    mSeeker.setVisibility(View.VISIBLE);
    mPrepareLab.setVisibility(View.GONE);

    if (!prepareExistingSoundIfNeeded()) {
      showAudioChooser();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN) public void onMessageEvent(PrepareMusicEvent event) {
    // The mode is set on the movie's AudioData; the original scene only receives it when apply
    // runs.
    mAM.setModeMusic(movieAudio(), event.path);
    onAudioReady();
  }

  @Subscribe(threadMode = ThreadMode.MAIN) public void onMessageEvent(PrepareVoiceEvent event) {
    // The movie's playtime in milliseconds is handed to the voice mode along with the buffer flag.
    long pt = getMovie().playtimeInMs();
    mAM.setModeVoice(movieAudio(), event.initBuffer, pt);
    onAudioReady();
  }

  @Subscribe(threadMode = ThreadMode.MAIN) public void onMessageEvent(NoAudioEvent ignored) {
    mAM.setModeNoAudio(movieAudio());
    onAudioReady();
  }

  private void initUI() {
    mPlayButton.setOnClickListener(this);
    mRecordButton.setOnClickListener(this);
    mStopButton.setOnClickListener(this);
    mApply.setOnClickListener(this);
    mSelect.setOnClickListener(this);

    // A 1x1 bitmap whose only pixel is 0, which is fully transparent in ARGB_8888, so the seek bar
    // shows no thumb.
    Bitmap map = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    map.setPixel(0, 0, 0);
    mSeeker.setThumb(new BitmapDrawable(map));
    // The dashboard stays hidden until an audio mode has been set in onAudioReady.
    setDashboardVisible(false);
    updateButtons();
    mPrepareLab.setText(com.lansatro.fingerpaint.R.string.preparing);
  }

  private void onAudioReady() {
    Log.d(TAG, "onAudioReady: ");
    setDashboardVisible(true);
    // The maximum equals the movie's frame count, matching the one step per update in
    // mPlaybackHandler.
    setSeekerVisible(true, mPreviewWidget.getScene().getFramesNumber());

    setPrepareScreen(false);
    updateButtons();
  }

  private void setPrepareScreen(boolean visible) {
    Log.d(TAG, "setPrepareScreen: " + visible);
    mPrepareLab.setVisibility((visible ? View.VISIBLE : View.GONE));
  }

  private void setSeekerVisible(boolean visible, int max) {
    if (visible) {
      mSeeker.setVisibility(View.VISIBLE);
      mSeeker.setMax(max);
    } else {
      mSeeker.setVisibility(View.INVISIBLE);
    }
  }

  private void setMainButtonsVisibility(boolean apply, boolean select) {
    mApply.setVisibility(apply ? View.VISIBLE : View.INVISIBLE);
    mSelect.setVisibility(select ? View.VISIBLE : View.INVISIBLE);
  }

  private void play() {
    // playAll starts from frame 0. Recording instead starts the audio manager at time 0 and plays
    // only the video.
    mPreviewWidget.mPresenter.playAll(0);
  }

  private void startRecording() {
    mAM.startAtTime(movieAudio(), 0, true);
    mPreviewWidget.mPresenter.playVideo(0);
    updateButtons();
  }

  private void stopAll() {
    mAM.stopAll();
    mPreviewWidget.stopAll();
    // The seek bar is reset here, so any stop — button, selection, pause or end of playback —
    // returns it to the start.
    mSeeker.setProgress(0);
  }

  /**
   * While audio is playing or recording, only stop is shown. Otherwise apply and select are shown,
   * play only when a voice or music exists, and record only in voice mode. With no scene in the
   * widget, every button is hidden.
   */
  private void updateButtons() {
    Scene scene = getMovie();
    boolean applyVis = false;
    boolean selectVis = false;
    boolean stopVis = false;
    boolean playVis = false;
    boolean recordVis = false;

    if (scene != null) {
      stopVis = AudioManager.getInstance().isPlayingOrRecording();
      boolean hasAudio =
          mAM.hasVoiceRecorded(getMovie().mAudioData) || mAM.hasMusicSelected(getMovie().mAudioData);
      applyVis = !stopVis;
      selectVis = !stopVis;
      playVis = !stopVis && hasAudio;
      recordVis = !stopVis && movieAudio().isVoice();
    }
    setAudioButtonsVisibility(recordVis, playVis, stopVis);
    setMainButtonsVisibility(applyVis, selectVis);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.playaudio:
        Analytics.event("sound_maker", "play", "play");
        play();
        break;
      case R.id.recaudio:
        Analytics.event("sound_maker", "record", "record");
        startRecording();
        break;
      case R.id.stopaudio:
        Analytics.event("sound_maker", "stopAll", "stopAll");
        stopAll();
        break;
      case R.id.audio_select_btn:
        // Playback is stopped before the chooser opens so no audio keeps running under it.
        stopAll();
        showAudioChooser();
        break;
      case R.id.audio_apply:
        Analytics.event("sound_maker", "apply", "apply");
        apply();
        break;
    }
    updateButtons();
    mPreviewWidget.invalidate();
  }

  private void apply() {
    // The movie's AudioData object itself is assigned to the original scene, then the activity
    // closes.
    getOriginalScene().mAudioData = movieAudio();
    finish();
  }

  private void setDashboardVisible(boolean visible) {
    if (visible) {
      // An already visible dashboard is left alone so the transition is not replayed.
      if (mDashboard.getVisibility() == View.VISIBLE) return;
      ConstraintLayout rootLay = (ConstraintLayout) findViewById(R.id.audio_root);
      ConstraintSet constraint1 = new ConstraintSet();
      constraint1.clone(rootLay);

      ConstraintSet constraint2 = new ConstraintSet();
      {
        // constraint2 copies the current layout and differs only in the dashboard's visibility, so
        // the transition animates just that change.
        constraint2.clone(constraint1);
        constraint2.setVisibility(R.id.rec_lay, View.VISIBLE);
      }

      final AutoTransition transition = new AutoTransition();
      transition.setInterpolator(new DecelerateInterpolator(2.0f));
      transition.setDuration(300);
      transition.setOrdering(TransitionSet.ORDERING_TOGETHER);
      // The transition and the new constraints are applied together in a runnable posted 10 ms
      // later on the main thread.
      new Handler().postDelayed(() -> {
        TransitionManager.beginDelayedTransition(rootLay, transition);
        constraint2.applyTo(rootLay);
      }, 10);
    } else {
      // Hiding is immediate, without a transition.
      mDashboard.setVisibility(View.GONE);
    }
  }

  private void setAudioButtonsVisibility(boolean recordShown, boolean playShown,
      boolean stopShown) {
    mPlayButton.setVisibility(playShown ? View.VISIBLE : View.INVISIBLE);
    mStopButton.setVisibility(stopShown ? View.VISIBLE : View.INVISIBLE);
    mRecordButton.setVisibility(recordShown ? View.VISIBLE : View.INVISIBLE);
  }

  @Override protected void onPause() {
    super.onPause();
    // Leaving the screen stops playback or recording and resets the seek bar.
    stopAll();
  }

  @Override protected void onStart() {
    super.onStart();
    // Preparation cancelled in onStop starts again if the movie is not in the widget yet.
    if (mMovieFuture == null && (getMovie() == null || !getMovie().isMovie())) {
      preparePreviewAsync();
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Override protected void onStop() {
    super.onStop();
    // Cancels generation with interruption and clears the field so onStart can restart it.
    if (mMovieFuture != null) {
      mMovieFuture.cancel(true);
      mMovieFuture = null;
    }
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  private void showAudioChooser() {
    if (mMethodFrag == null) {
      mMethodFrag = new SoundMethodDialog();
    }
    // A dialog already attached under the tag "method" is not shown a second time.
    if (getSupportFragmentManager().findFragmentByTag("method") == null) {
      mMethodFrag.show(getSupportFragmentManager(), "method");
    }
  }

  /**
   * Posted by SoundMethodDialog and handled by the matching onMessageEvent.
   */
  static class NoAudioEvent {
  }

  static class PrepareMusicEvent {
    String path;

    PrepareMusicEvent(String path) {
      this.path = path;
    }
  }

  static class PrepareVoiceEvent {
    /**
     * True when posted by the dialog, false when prepareExistingSoundIfNeeded restores a saved
     * voice.
     */
    boolean initBuffer;

    PrepareVoiceEvent(boolean b) {
      initBuffer = b;
    }
  }

  /**
   * Return original scene (the current scene of the scene manager)
   */
  Scene getOriginalScene() {
    return mSceneManager.getCurrentScene();
  }

  /**
   * Return prepared movie on whose base we have constructed actual animation
   */
  Scene getMovie() {
    // Whatever the preview widget holds: the original scene until onMovieReady installs the
    // generated movie.
    return mPreviewWidget.getScene();
  }

  AudioData movieAudio() {
    // Throws NullPointerException when the widget's scene has no AudioData.
    Preconditions.checkNotNull(getMovie().mAudioData);
    return getMovie().mAudioData;
  }

  /**
   * Request code the dialog uses to start the file picker and to match its result.
   */
  static final int PICK_MUSIC_REQUEST = 99;
}
