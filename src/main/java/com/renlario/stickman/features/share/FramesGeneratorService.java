/*
 * Renders stickman scenes into frames and exports them, either as a video built from JPEG frames
 * or as an animated GIF. onHandleIntent picks the branch from the format extra. For video,
 * launchVideoConverting clears the temp folder, has generateFrames write numbered JPEGs into
 * StickmanApp.INTERNAL_TEMP_GENERATE, builds a command line with optional audio, and hands it to
 * FfmpegService. That command carries a PendingIntent for ShareService. For GIF,
 * launchGifConverting encodes frames in memory, writes the file and posts a notification that
 * opens it. Both branches keep the service in the foreground while rendering and broadcast an
 * analytics event when they succeed.
 */
package com.renlario.stickman.features.share;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.AnalyticsReceiver;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.features.audio.AudioData;
import com.renlario.stickman.features.audio.AudioManager;
import com.renlario.stickman.features.editor.widgets.StickmanView;
import com.renlario.stickman.features.share.gif.AnimatedGifEncoder;
import com.renlario.stickman.features.share.gif.GifPlayerActivity2;
import com.renlario.stickman.units.MovieGenerator;
import com.renlario.stickman.units.Scene;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutionException;

public class FramesGeneratorService extends CustomIntentService {

    /**
     * Used for the foreground notification here and passed on to FfmpegService as "notif_id".
     */
    public static final int ONGOING_NOTIF_ID = 3;

    /**
     * Caps GIF length in milliseconds: 5000 ms at 60 fps allows at most 300 source frames, of
     * which every second one is encoded.
     */
    private static final long GIF_LIMIT_MSEC = 5000;

    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_FORMAT = "format";
    public static final String FORMAT_VIDEO = "format_video";
    public static final String FORMAT_GIF = "format_gif";
    public final static String EXTRA_SHARE_DATA = "share_data";

    private static final String TAG = "FramesGeneratorService";

    public FramesGeneratorService() {
        super("frame_generator");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A GIF job needs only the path and name; a video job also forwards shareData untouched to
        // ShareService.
        String path = intent.getStringExtra(EXTRA_PATH);
        String videoName = intent.getStringExtra(EXTRA_NAME);
        String convFormat = intent.getStringExtra(EXTRA_FORMAT);

        Bundle shareData = intent.getBundleExtra(EXTRA_SHARE_DATA);

        if (FORMAT_VIDEO.equals(convFormat)) {
            launchVideoConverting(new String[]{path}, videoName, shareData);
        } else if (FORMAT_GIF.equals(convFormat)) {
            Scene scene;
            try {
                // If the scene can't be loaded, the job ends before entering the foreground, so no
                // notification is posted.
                scene = SceneManager.getInstance().mSceneLoader.getSceneFromPath(path);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            startForeground();
            String file = launchGifConverting(scene, videoName, GIF_LIMIT_MSEC);
            stopForeground(true);
            // launchGifConverting returns null on interruption or write failure, so the ready
            // notification appears only for a written file.
            if (!TextUtils.isEmpty(file)) {
                showLocalFileNotification(getString(R.string.gif_is_ready),
                        new File(file));
            }
        }

    }

    private void startForeground() {
        // Posts the "export processing" notification on the "ongoing" channel under
        // ONGOING_NOTIF_ID; every export path calls this before rendering.
        startForeground(ONGOING_NOTIF_ID, new NotificationCompat.Builder(this, "ongoing")
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(getString(R.string.appname))
                .setContentText(getString(R.string.export_processing))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray))
                .build());
    }

    /**
     * Paths are rendered in order into one continuous frame sequence; only the last scene's audio
     * settings are used for the soundtrack.
     */
    private void launchVideoConverting(String[] sceneFilePaths, String videoName, Bundle shareData) {

        startForeground();

        try {

            // Frames from a previous export must be removed first, since the command reads every
            // frameNNN.jpeg in the folder.
            ShareService.cleanTempImages();

            // add .nomedia
            File noMedia = new File(StickmanApp.INTERNAL_TEMP_GENERATE, ".nomedia");
            noMedia.createNewFile();

            Scene scene = null;

            int frIndex  = 0;
            long totalPlaytime = 0;
            // frIndex carries numbering across scenes: if the first scene has 120 frames, the
            // second starts at frame120.jpeg.
            for (String path : sceneFilePaths) {
                scene = SceneManager.getInstance().mSceneLoader.getSceneFromPath(path);
                Scene generated = generateFrames(scene, frIndex);
                // A null result means rendering failed or the thread was interrupted; the method
                // returns, and the finally block still leaves the foreground.
                if (generated == null) {
                    return;
                }
                frIndex += generated.getFramesNumber();
                totalPlaytime += generated.playtimeInMs();
                Log.d(TAG, String.format(Locale.getDefault(), "Generated %d (%d ms)",
                        generated.getFramesNumber(), generated.playtimeInMs()));
            }

            // When hasMessages() reports another queued job, the frames are left on disk and no
            // conversion or analytics event is started.
            if (hasMessages()) {
                Log.d(TAG, "Another job has been posted, abandoning this one");
                return;
            }

            String audioCmd = "";

            // Audio is added only for a valid VOICE or MUSIC mode; if it fails, audioCmd stays
            // empty and the video is made without sound.
            if (scene.mAudioData.mMode != AudioData.MODE.NO && scene.mAudioData.isValid()) {
                if (scene.mAudioData.mMode == AudioData.MODE.VOICE) {
                    String pathToVoice = AudioManager.getInstance().saveVoice(scene.mAudioData,
                            new File(StickmanApp.INTERNAL_TEMP_GENERATE));
                    audioCmd = TextUtils.isEmpty(pathToVoice) ? "" : "-i "  + pathToVoice + " ";
                }
                else if (scene.mAudioData.mMode == AudioData.MODE.MUSIC) {
                    // Music is copied to a fixed temp name first, so the command refers to a path
                    // inside the temp folder.
                    File fakeMusic = new File(StickmanApp.INTERNAL_TEMP_GENERATE, "temp_music");
                    File orig = new File(AudioManager.getMusicFullPath(scene.mAudioData));
                    try {
                        FileUtils.copyFile(orig, fakeMusic, true);
                        audioCmd = "-i "  + fakeMusic.getAbsolutePath() + " ";
                    } catch (Exception e) {
                        // proceed without music
                    }
                }
            }

            // Reads the frames as an image sequence at 60 per second; frame%03d matches the
            // zero-padded names written by generateFrames.
            String formatString = "-f image2 -r 60" +
                    " -i " + StickmanApp.INTERNAL_TEMP_GENERATE + "/frame%03d.jpeg -y ";

            // Quality scale 1 is used for high-quality settings and 8 otherwise. Duration gets one
            // extra second: 4500 ms of playtime gives "-t 5.50".
            String commonString = formatString + String.format(Locale.US,
                    "-c:v mpeg4 -qscale:v %d -t %.2f %s",
                    StickmanApp.getSettings().mHighQualityVideo ? 1 : 8,
                    totalPlaytime / 1000f + 1,
                    StickmanApp.getVideoForName(videoName));

            // Audio input options go before the image input, so the audio file comes first in the
            // command.
            String command = audioCmd + commonString;
            launchConvertingIntent(videoName, command, shareData);

            // Reports the total playtime in milliseconds as the "video" analytics value.
            Intent intent = new Intent(this, AnalyticsReceiver.class);
            intent.setAction(AnalyticsReceiver.ACTION);
            intent.putExtra("what", "video");
            intent.putExtra("value", totalPlaytime);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            DevTools.sendStacktrace(this, e);
        } finally {
            stopForeground(true);
        }
    }

    /**
     * Builds the job for FfmpegService: the command, messages, notification id and a PendingIntent
     * to ShareService carrying the output path and share data.
     */
    private void launchConvertingIntent(String videoName, String command, Bundle shareData) {
        String intentVideoPath = StickmanApp.getVideoForName(videoName);
        Intent shareServiceIntent = new Intent(FramesGeneratorService.this, ShareService.class);
        shareServiceIntent.putExtra("share.service.filepath", intentVideoPath);
        shareServiceIntent.putExtra(EXTRA_SHARE_DATA, shareData);

        // A random request code keeps this PendingIntent from matching one made for an earlier
        // export with an equal intent. On newer platforms a foreground-service PendingIntent is
        // used.
        PendingIntent pending = EnvUtils.isMoreThanOreo() ?
                PendingIntent.getForegroundService(FramesGeneratorService.this,
                        new Random().nextInt(), shareServiceIntent, 0)
                : PendingIntent.getService(FramesGeneratorService.this,
                new Random().nextInt(), shareServiceIntent, 0);

        Log.d(TAG, "Calling for the processing service...");

        Intent ffmpegIntent = new Intent(FramesGeneratorService.this, FfmpegService.class);
        ffmpegIntent.putExtra("command", command);
        ffmpegIntent.putExtra("name", videoName);
        ffmpegIntent.putExtra("pending", pending);
        ffmpegIntent.putExtra("progress_message", getString(R.string.export_processing));
        ffmpegIntent.putExtra("finish_message", getString(R.string.video_ready));
        ffmpegIntent.putExtra("notif_id", ONGOING_NOTIF_ID);

        // On newer platforms a background service can't be started plainly, so FfmpegService is
        // started as a foreground service there.
        if (EnvUtils.isMoreThanOreo()) {
            startForegroundService(ffmpegIntent);
        } else {
            startService(ffmpegIntent);
        }
    }

    /**
     * Renders every frame of the processed scene into JPEG files starting at startIndex. It
     * returns the processed scene so the caller can add its frame count and playtime, or null if
     * generation fails or the thread is interrupted.
     */
    private Scene generateFrames(Scene scene, int startIndex) throws IOException {

        // The offscreen view is drawn without bounds at multiplier 1.
        StickmanView dummyView = new StickmanView(this, true);
        dummyView.mDrawBound = false;
        dummyView.mDefaultMultiplier = 1f;
        Scene processed = null;
        try {
            processed = MovieGenerator.generate(scene, true, null);
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }

        dummyView.setScene(processed);

        // Interruption is checked before each frame, so a cancelled job stops within one frame.
        for (int i = 0; i < processed.getFramesNumber(); i++) {

            if (Thread.interrupted()) {
                return null;
            }

            processed.setCurrentIndex(i);
            /* update BB! */
            processed.getFrameByIndex(i).updateBoundingBoxes();
            Bitmap b = dummyView.makeBitmapFromCurrentFrame(1f);
            String prefix;
            // Pads to three digits: index 7 gives frame007.jpeg, 42 gives frame042.jpeg, 123 gives
            // frame123.jpeg.
            if (startIndex < 10) {
                prefix = "00";
            } else if (startIndex < 100) {
                prefix = "0";
            } else {
                prefix = "";
            }
            File f = new File(StickmanApp.INTERNAL_TEMP_GENERATE, "frame" + prefix + startIndex
                    + ".jpeg");
            Log.d(TAG, f.getName());
            f.createNewFile();
            try (FileOutputStream fOut = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            }
            // Each bitmap is recycled right after writing, so only one frame's pixels are held at
            // a time.
            b.recycle();
            startIndex++;
        }

        Log.d(TAG, startIndex + " - frames");
        return processed;
    }

    /********** GIF ***********/

    private String launchGifConverting(Scene scene, String videoName, long frLimitMsecs) {

        StickmanView dummyView = new StickmanView(this, true);
        dummyView.mDrawBound = false;
        dummyView.mDefaultMultiplier = 1f;
        Scene processed = null;
        try {
            processed = MovieGenerator.generate(scene, true, null);
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }

        dummyView.setScene(processed);

        // Same 60 fps as the video path; the GIF keeps only even-indexed frames, so its playback
        // rate is 30.
        int fps = 60;

        // stream to byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setQuality(80);
        // every second frame is encoded
        encoder.setFrameRate(fps/2);
        encoder.setSize(scene.mSize.w, scene.mSize.h);
        // The whole GIF is built in memory and written to disk only after encoding finishes.
        encoder.start(baos);

        int frameIndex = 0;
        // Takes the smaller of the time cap and the scene length: a 200-frame scene gives limit
        // 200 and encodes frames 0, 2, …, 198, i.e. 100 images.
        final int limit = (int) Math.min(frLimitMsecs * fps / 1000f, processed.getFramesNumber());

        Log.d("Gif", "limit: " + limit + ", fr: " + fps);

        while (frameIndex < limit) {
            // frameIndex is advanced before rendering, but the frame to draw is already selected
            // by setFrame.
            processed.setFrame(frameIndex);
            frameIndex += 2;

            if (Thread.interrupted()) {
                return null;
            }

            /* update BB! */
            processed.currentFrame().updateBoundingBoxes();
            Bitmap initial = dummyView.makeBitmapFromCurrentFrame(1f);
            encoder.addFrame(initial);
        }
        encoder.finish();

        // If writing fails, the error is reported and null is returned, so no ready notification
        // is shown.
        String fileName = StickmanApp.getGifForName(videoName);
		/* write */
        try (FileOutputStream fos = new FileOutputStream(fileName)) {
            fos.write(baos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            DevTools.sendStacktrace(this, e);
            return null;
        }

        Intent intent = new Intent(this, AnalyticsReceiver.class);
        intent.setAction(AnalyticsReceiver.ACTION);
        intent.putExtra("what", "gif");
        sendBroadcast(intent);
        return fileName;
    }

    /**
     * Static, so it uses the application instance as context. A random id keeps each ready
     * notification separate. Tapping opens GifPlayerActivity2 with the GIF path, and the
     * notification then auto-cancels.
     */
    private static void showLocalFileNotification(String message, File file) {

        Context context = StickmanApp.sInstance;

        NotificationManager nm = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        Intent shareIntent = new Intent(context, GifPlayerActivity2.class);
        shareIntent.putExtra("gif_path", file.getAbsolutePath());
        shareIntent.putExtra("share_only", false);
        PendingIntent pending = PendingIntent.getActivity(context, new Random().nextInt(), shareIntent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "ready")
                        .setSmallIcon(R.drawable.icon_gray_small)
                        .setContentTitle(context.getString(R.string.appname))
                        .setContentText(message)
                        .setContentIntent(pending)
                        .setAutoCancel(true)
                        .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.beep))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_gray));

        nm.notify(new Random().nextInt(), mBuilder.build());
    }
}
