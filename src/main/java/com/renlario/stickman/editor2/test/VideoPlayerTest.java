/*
 * Test screen that plays a video file from the external storage root and animates a colored
 * overlay above it. Two value animators run on fixed delays: the first fades the overlay out
 * shortly after start, and the second brings it back after six seconds.
 */
package com.renlario.stickman.editor2.test;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.renlario.stickman.editor2.BaseActivity;
import com.lansatro.fingerpaint.R;

import java.io.File;

public class VideoPlayerTest extends BaseActivity {

    private VideoView mVideoView;
    private FrameLayout mOverlay;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_test);

        mVideoView = (VideoView) findViewById(R.id.video_view);
        mOverlay = (FrameLayout) findViewById(R.id.video_overlay);
        mOverlay.setBackgroundColor(getResources().getColor(R.color.bright_blue));

        // Keeps the display awake while the video view is shown.
        mVideoView.setKeepScreenOn(true);

        mVideoView.setVideoPath(new File(Environment.getExternalStorageDirectory(), "intro_low.mp4").getAbsolutePath());
        mVideoView.start();
        mVideoView.requestFocus();

        // Runs from 100 to 0, so after a 500 ms delay the overlay alpha falls from 1 to 0 over 400
        // ms and reveals the video.
        ValueAnimator fadeIn = ValueAnimator.ofFloat(100, 0);
        fadeIn.setStartDelay(500);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeIn.setDuration(400);
        fadeIn.start();

        // Starts 6000 ms after creation and raises the overlay alpha from 0 back to 1 over 400 ms.
        ValueAnimator fadeOut = ValueAnimator.ofFloat(0, 100);
        fadeOut.setStartDelay(6000);
        fadeOut.setDuration(400);
        fadeOut.start();
        fadeIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // Dividing by 100 turns the animated 0 to 100 range into an alpha from 0 to 1.
                mOverlay.setAlpha(value / 100f);
            }
        });

        fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                mOverlay.setAlpha(value / 100f);
            }
        });

    }
}
