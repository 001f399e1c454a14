/*
 * Turns a frame range of a scene into a playable movie and controls its playback for a
 * SimplePreviewContract view. Generation runs through SceneManager on Manifest's mWaiter scheduler
 * and reports per-frame progress through one Handler. The finished movie is handed to a
 * PreviewWidgetPresenter. Its update, finish and replay signals arrive through a second Handler
 * and are relayed to the view. Each view call is skipped while no view is attached.
 */
package com.renlario.stickman.features.preview;

import android.os.Handler;
import android.util.Log;

import com.renlario.stickman.SceneManager;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.MovieGenerator;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.widgets.preview.PreviewWidgetContract;
import com.renlario.stickman.widgets.preview.PreviewWidgetPresenter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.RejectedExecutionException;

public class SimplePreviewPresenter implements SimplePreviewContract.Presenter {

    private static final String TAG = "SimplePreviewPresenter";

    private final Scene mSrcScene;

    private Handler mGenerateHandler;
    private PreviewWidgetPresenter mWidgetPresenter;
    private SimplePreviewContract.View mView;
    private Handler mPlaybackHandler;

    private int mStartIndex;
    private int mEndIndex;

    /**
     * Holds pending generation subscriptions so detachView can drop them.
     */
    private CompositeDisposable mCompDisposable = new CompositeDisposable();

    SimplePreviewPresenter(Scene srcScene, int s, int e) {

        mWidgetPresenter = new PreviewWidgetPresenter();
        // Both handlers bind to the looper of the constructing thread, so their messages are
        // handled there.
        mGenerateHandler = new Handler(msg -> {
            int what = msg.what, done = msg.arg1, total = msg.arg2;
            // generation progress: arg1 of arg2 frames done
            if (what == MovieGenerator.SIGNAL_FRAME_COMPLETED) {
                // e.g. 3 of 12 gives 25; total must be nonzero, or the division throws.
                int percents = 100 * done / total;
                if (mView != null)
                    mView.onGeneratingProgress(percents);
            }
            return false;
        });

        mPlaybackHandler = new Handler(message -> {

            switch (message.what) {
                case PreviewWidgetContract.Presenter.UPD_SIG:
                    reportPlaybackProgress();
                    break;
                case PreviewWidgetContract.Presenter.FINISH_SIG:
                    // At the end, playback is stopped in the widget before the view is told, so
                    // the view sees a stopped movie.
                    mWidgetPresenter.stopAll();
                    if (mView != null)
                        mView.onPlaybackFinished();
                    break;
                case PreviewWidgetContract.Presenter.REPLAY_SIG:
                    mWidgetPresenter.playAll(0);
                    break;
            }
            // Returning true marks every playback message as handled.
            return true;
        });

        mSrcScene = srcScene;
        // The widget holds the source scene until generation delivers a movie through doOnNext
        // below.
        mWidgetPresenter.setMovie(srcScene);
        mWidgetPresenter.setHandler(mPlaybackHandler);

        mStartIndex = s;
        mEndIndex = e;
    }

    @Override
    public void attachView(SimplePreviewContract.View view) {
        mView = view;
        mView.setPresenter(this);
        mWidgetPresenter.attachView(view.getWidgetView());
        // Every attach starts a new generation of the stored range.
        onGenerateRequested();
    }

    @Override
    public void detachView() {
        mWidgetPresenter.detachView();
        mView = null;
        // clear disposes pending generation subscriptions but keeps the container usable for later
        // attaches.
        mCompDisposable.clear();
    }

    @Override
    public SimplePreviewContract.View getView() {
        return mView;
    }

    @Override
    public Scene sourceScene() {
        // Reads the scene that is current at call time, which can differ from the one passed to
        // the constructor.
        return SceneManager.getInstance().getCurrentScene();
    }

    @Override
    public void onPlayClicked() {
        doPlay(false);
    }

    @Override
    public void onStopClicked() {
        stop();
        if (mView != null)
            mView.onFinishPlaying();
    }

    /**
     * Runs the future from prepareCurrentMovieAsync on the mWaiter scheduler and stores its result
     * in the widget presenter on the main thread. It then starts playback from the first frame and
     * tells the view; errors are only logged.
     */
    private void preparePreviewAsync(int start, int end) throws RejectedExecutionException {
        Log.d(TAG, "started generating");
        if (mView != null)
            mView.onStartedGenerating();

        Disposable disposable =
                Observable.
                        fromFuture(SceneManager.getInstance().prepareCurrentMovieAsync(start, end, mGenerateHandler)).
                        subscribeOn(Manifest.getInstance().mWaiter).
                        observeOn(AndroidSchedulers.mainThread()).
                        doOnNext(mWidgetPresenter::setMovie).subscribe(scene -> {
                    doPlay(true);
                    if (mView != null)
                        mView.onMovieGenerated();
                }, e -> Log.e(TAG, "gen", e));

        mCompDisposable.add(disposable);
    }

    @Override
    public void onGenerateRequested() {
        // A rejected generation task is dropped silently, and the widget keeps whatever movie it
        // already had.
        try {
            preparePreviewAsync(mStartIndex, mEndIndex);
        } catch (RejectedExecutionException ignored) {
        }
    }

    @Override
    public Frame getCurrentFrame() {
        return mWidgetPresenter.getMovie().currentFrame();
    }

    @Override
    public int getProgress() {
        // For example, a fraction of 0.426 gives 42.
        return (int) (mWidgetPresenter.getProgress() * 100);
    }

    private void doPlay(boolean forceRestart) {

        // Playing before a movie exists starts generation instead, and playback then begins when
        // generation completes.
        if (!mWidgetPresenter.getMovie().isMovie()) {
            onGenerateRequested();
            return;
        }

        int from;

        // Restarts from frame 0 when forced or at the end; otherwise it resumes at the current
        // index, e.g. a movie stopped at index 7 continues from 7.
        if (forceRestart || mWidgetPresenter.getMovie().isEnd())
            from = 0;
        else
            from = mWidgetPresenter.getMovie().getCurrentIndex();

        mWidgetPresenter.playAll(from);
        if (mView != null)
            mView.onStartPlaying();
    }

    private void stop() {
        mWidgetPresenter.stopAll();
    }

    protected void reportPlaybackProgress() {
        if (mView != null)
            mView.onPlaybackProgress(mWidgetPresenter.getProgress());
    }
}
