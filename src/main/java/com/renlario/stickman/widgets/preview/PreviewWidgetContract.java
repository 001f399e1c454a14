/*
 * Defines the contract between the preview playback presenter and the view it drives. The
 * constants are the `what` codes the presenter sends to its handler.
 */
package com.renlario.stickman.widgets.preview;

import android.os.Handler;

import com.renlario.stickman.BasePresenter;
import com.renlario.stickman.BaseView;
import com.renlario.stickman.units.Scene;

public interface PreviewWidgetContract {
    interface Presenter extends BasePresenter<View> {
        /**
         * UPD_SIG is sent after each frame advance with the frame index in obj. At the end of the
         * scene, FINISH_SIG is sent, or REPLAY_SIG when cycling is on.
         */
        int UPD_SIG = 0;
        int FINISH_SIG = 1;
        int REPLAY_SIG = 2;
        void playAll(int index);
        void playVideo(int index);
        Scene getMovie();
        void setMovie(Scene s);
        void setCycled(boolean mIsCycled);
        void stopAll();
        void setHandler(Handler handler);

        float getProgress();

        void setProgress(int value);
    }

    interface View extends BaseView<Presenter> {
        void draw();

        boolean isActive();

        void onStartPlayingVideo(int index);
    }
}
