/*
 * Plays a scene by advancing one frame per 16 ms timer tick. Each tick redraws the view and sends
 * the handler an update message. At the end of the scene the timer is stopped and a finish or
 * replay message is sent. It does not restart by itself, so whoever receives REPLAY_SIG has to
 * call playVideo again. Audio is started and stopped through the AudioManager singleton, at an
 * offset matching the starting frame. The timer and the tick run under this object's lock, so
 * starting and stopping cannot interleave with a tick.
 */
package com.renlario.stickman.widgets.preview;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renlario.stickman.features.audio.AudioData;
import com.renlario.stickman.features.audio.AudioManager;
import com.renlario.stickman.units.Scene;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PreviewWidgetPresenter implements PreviewWidgetContract.Presenter {

    /**
     * With a period of 1, every index passes the modulus check, so the view is redrawn on every
     * tick.
     */
    private static final int UPDATE_PERIOD = 1;

    private boolean mIsCycled = false;
    private Timer mTimer;
    private long mPlayStart;

    private Handler mHandler;
    private Scene scene;
    private PreviewWidgetContract.View mView;

    /**
     * Runs on the Timer thread while holding the presenter's lock.
     */
    private Runnable mPlayTask = new Runnable() {

        @Override
        public void run() {
            long ve, vs = mPlayStart;

            if (getMovie().isEnd()) {
                stopVideo();
                if (mHandler != null) {
                    int wh = mIsCycled ? REPLAY_SIG : FINISH_SIG;
                    mHandler.obtainMessage(wh).sendToTarget();
                }

                ve = System.currentTimeMillis();
                // Expected time at 16 ms per frame: 31 frames give 480 ms. The log line reports
                // the measured time minus this as overhead.
                long slept = (getMovie().getFramesNumber() - 1) * 16;
                Log.d("PreviewWidget", String.format(Locale.getDefault(), "elapsed %d, slept %d, overhead %d", (ve-vs), slept, (ve-vs)-slept));
                return;
            }

            getMovie().showNext();

            if (getMovie().getCurrentIndex() % UPDATE_PERIOD == 0) {
                if (mView != null)
                    mView.draw();
            }

            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(UPD_SIG);
                // The index is boxed into an Integer for the message.
                msg.obj = getMovie().getCurrentIndex();
                msg.sendToTarget();
            }
        }
    };

    @Override
    public void attachView(PreviewWidgetContract.View view) {
        mView = view;
        mView.setPresenter(this);
    }

    @Override
    public void detachView() {
        mView = null;
    }

    @Override
    public PreviewWidgetContract.View getView() {
        return mView;
    }

    @Override
    public Scene getMovie() {
        return scene;
    }

    @Override
    public void setMovie(Scene s) {
        this.scene = s;
    }

    @Override
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void setCycled(boolean mIsCycled) {
        this.mIsCycled = mIsCycled;
    }

    private void playAudio(int index) {
        stopAudio();

        // Audio plays only for a movie scene, and only when a voice recording or music is present;
        // any earlier audio is stopped first.
        if (!getMovie().isMovie()) {
            return;
        }

        // Starting the audio at the frame's playtime keeps sound in step with video that starts
        // mid-scene.
        long musicShift = getMovie().playtimeInMs(index);

        AudioManager am = AudioManager.getInstance();
        AudioData d = getMovie().mAudioData;

        if (am.hasVoiceRecorded(d) || am.hasMusicSelected(d)) {
            am.startAtTime(d, musicShift, false);
        }

    }

    private void stopAudio() {
        AudioManager am = AudioManager.getInstance();
        am.stopAll();
    }

    @Override
    public void playAll(int index) {
        playVideo(index);
        playAudio(index);
    }

    @Override
    public synchronized void playVideo(int index) {
        if (mView != null) {
            // The view is told before the old timer is stopped, so it adopts this movie before any
            // new tick draws.
            mView.onStartPlayingVideo(index);
        }

        // Because this cancels and clears any running timer, the check below always creates a
        // fresh one.
        stopVideo();

        getMovie().setFrame(index);

        if (mTimer == null) {
            final Timer timer = new Timer();
            mTimer = timer;
            mPlayStart = System.currentTimeMillis();
            // one tick per frame, 16 ms apart
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (PreviewWidgetPresenter.this) {
                        // A tick from a cancelled timer may already be waiting on the lock; once a
                        // newer timer has replaced it, this check makes that tick do nothing.
                        if (mTimer == timer) {
                            mPlayTask.run();
                        }
                    }
                }
            }, 0, 16);
        }
    }

    @Override
    public float getProgress() {
        // The float cast avoids integer division: frame 15 of 60 gives 0.25.
        return (float) getMovie().getCurrentIndex() / getMovie().getFramesNumber();
    }

    @Override
    public void setProgress(int i) {
        // A percentage maps to a truncated frame index: 50 on a 60-frame scene selects frame 30.
        getMovie().setFrame((int) (getMovie().getFramesNumber() * (i / 100f)));
        if (mView != null) {
            mView.draw();
        }
    }

    synchronized void stopVideo() {
        // Clearing the field after cancelling is what the tick guard and playVideo rely on.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void stopAll() {
        stopVideo();
        stopAudio();
    }


}
