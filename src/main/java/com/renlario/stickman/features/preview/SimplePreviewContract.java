/*
 * Defines the two sides of the preview screen. The view receives generation progress, playback
 * progress and start or finish callbacks, and exposes its preview widget. The presenter starts
 * generation, plays or stops, and reports the current frame and progress.
 */
package com.renlario.stickman.features.preview;

import com.renlario.stickman.BasePresenter;
import com.renlario.stickman.BaseView;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.widgets.preview.PreviewWidgetContract;

public class SimplePreviewContract {

    public interface View extends BaseView<Presenter> {

        void onStartedGenerating();

        void onGeneratingProgress(int percents);

        void onPlaybackProgress(float scale);

        void onPlaybackFinished();

        void onStartPlaying();

        void onFinishPlaying();

        void onMovieGenerated();

        PreviewWidgetContract.View getWidgetView();
    }

    public interface Presenter extends BasePresenter<View> {

        Scene sourceScene();

        void onGenerateRequested();

        void onPlayClicked();

        void onStopClicked();

        Frame getCurrentFrame();

        /**
         * Playback progress as a whole percent.
         */
        int getProgress();
    }
}
