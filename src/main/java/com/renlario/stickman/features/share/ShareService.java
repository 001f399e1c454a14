package com.renlario.stickman.features.share;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.StickmanApp;

import java.io.File;
import java.util.Random;

/**
 * Started by FfmpegService once ffmpeg has ended. Clears the rendered frames and, for a video
 * saved to the card, shows the "video ready" notification; tapping it opens the video. Videos
 * meant for YouTube are left as they are: uploading is not supported.
 */
public class ShareService extends IntentService {

    private static final String TAG = "ShareService";

    public static final String EXTRA_FILEPATH = "share.service.filepath";

    private static final int ONGOING_NOTIF_ID = 5;

    public ShareService() {
        super("ShareService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started through getForegroundService on Oreo and later, so it must go foreground at once.
        startForeground(ONGOING_NOTIF_ID, new NotificationCompat.Builder(this, "ongoing")
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(getString(R.string.appname))
                .setContentText(getString(R.string.export_processing))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray))
                .build());
        try {
            if (intent == null) {
                return;
            }
            try {
                cleanTempImages();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Bundle shareData = intent.getBundleExtra(FramesGeneratorService.EXTRA_SHARE_DATA);
            String destination = shareData == null ? null
                    : shareData.getString("share.service.destination");
            if (ShareFragment.YOUTUBE.equals(destination)) {
                Log.d(TAG, "YouTube upload is not supported");
                return;
            }

            String path = intent.getStringExtra(EXTRA_FILEPATH);
            // ffmpeg calls back also when it fails, so an absent or empty file means an error.
            File video = path == null ? null : new File(path);
            if (video != null && video.length() > 0) {
                MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{"video/mp4"}, null);
                showNotification(getString(R.string.video_ready), video);
            } else {
                Log.e(TAG, "no video at " + path);
                showNotification(getString(R.string.error), null);
            }
        } finally {
            stopForeground(true);
        }
    }

    private void showNotification(String message, File video) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ready")
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(getString(R.string.appname))
                .setContentText(message)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray));

        if (video != null) {
            try {
                Uri uri = FileProvider.getUriForFile(this,
                        "com.evrivel.animation.hero.maker" + ".fileprovider", video);
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(uri, "video/mp4");
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                builder.setContentIntent(PendingIntent.getActivity(this, new Random().nextInt(), view, 0));
            } catch (IllegalArgumentException e) {
                // The file lies outside the provider's paths: the notification opens nothing.
                e.printStackTrace();
            }
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(new Random().nextInt(), builder.build());
    }

    /**
     * Deletes the rendered frames and the audio copies that the video export leaves in
     * INTERNAL_TEMP_GENERATE.
     */
    public static void cleanTempImages() {
        File[] files = new File(StickmanApp.INTERNAL_TEMP_GENERATE).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if ((name.startsWith("frame") && name.endsWith(".jpeg"))
                    || (name.startsWith("voice") && name.endsWith(".wav"))
                    || name.equals("temp_music")) {
                if (!f.delete()) {
                    Log.w(TAG, "cannot delete " + f);
                }
            }
        }
    }
}
