/*
 * Runs an ffmpeg command line, taken from the intent's "command" extra, as a foreground service.
 * The worker thread starts the ffmpeg binary in the background, first copying it out of the assets
 * and making it executable when needed, and then blocks on mLock until mDone is set. mDone is set
 * either by the process's onFinish callback, after the final notification is sent, or by a failed
 * chmod. Progress lines that match mPattern are only logged; all other output is collected and
 * rewritten to LOG_FILE, and a "Permission denied" line shows a toast through mErrorHandler.
 */
package com.renlario.stickman.features.share;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.StickmanApp;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FfmpegService extends IntentService {
    private static final String TAG = "FfmpegService";

    /**
     * Holds the non-progress ffmpeg output of the current run.
     */
    public static final File LOG_FILE = new File(StickmanApp.EXTERNAL_UTIL, "logs.txt");
    private Handler mErrorHandler;

    public FfmpegService() {
        super("FfmpegService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate, so the toast is posted to the thread that created the service
        // rather than shown from the output callback's thread.
        mErrorHandler = new Handler(msg -> {
            Toast.makeText(FfmpegService.this.getApplicationContext(), "Exporting video is not supported on this device", Toast.LENGTH_LONG).show();
            return false;
        });
    }

    /**
     * Matches ffmpeg status lines; for example, "frame=  120 fps= 30 q=28.0 size=  512kB
     * time=00:00:04.00 bitrate=1048.6kbits/s speed=1.2x" gives group 1 "  120", which is trimmed
     * to "120" when logged. The optional L also accepts the final "Lsize=" line.
     */
    private final Pattern mPattern = Pattern.compile("frame=(.+) fps=(.+) q=(.+) L?size=(.+) time=(.+) bitrate=(.+) speed=(.+)");
    /**
     * Shared by the worker thread that waits and by the callbacks that set mDone and notify.
     */
    private final Object mLock = new Object();
    private boolean mDone;

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d(TAG, "onHandleIntent: starting");
        // A missing or empty command fails the argument check before anything runs.
        String cmd = intent.getStringExtra("command");
        Preconditions.checkArgument(!TextUtils.isEmpty(cmd));

        // Reset before each run because one service instance handles its queued intents one after
        // another.
        mDone = false;
        ffmpegExec(cmd, intent);
        // The argument is used as the notification id of the foreground notification.
        startForeground(4);

        try {
            synchronized (mLock) {
                while (!mDone) mLock.wait();
            }
            Log.d(TAG, "onHandleIntent: notify");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void ffmpegExec(String cmd, final Intent extras) {
        // Cached in app storage, so the copy and chmod only happen when the file is missing or not
        // executable.
        File ffmpeg = new File(getFilesDir(), "ffmpeg");
        if (ffmpeg.exists() && ffmpeg.canExecute()) {
            ffmpeg(ffmpeg, cmd, extras);
        } else {
            // extract the binary matching the device architecture
            try (FileOutputStream out = new FileOutputStream(ffmpeg)) {
                String arch = "bin_x86/ffmpeg";
                // Any os.arch containing "86", such as "x86_64", selects the x86 build; anything
                // else, such as "aarch64", selects the ARM v7 build.
                if (!System.getProperty("os.arch").contains("86")) {
                    arch = "bin_arm7/ffmpeg";
                }
                try (InputStream in = getAssets().open(arch)) { IOUtils.copyLarge(in, out); }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed copy ends the intent with an exception instead of waiting for a process
                // that was never started.
                throw new RuntimeException(e);
            }

            CommandExecutor.executeSimpleInBackground("chmod 111 " + ffmpeg.getAbsolutePath(), (result) -> {
                Log.d(TAG, "executeSimpleInBackground(), onResult: " + result);
                if (result != null) {
                    for (String line : result) {
                        Log.w(TAG, "chmod " + line);
                    }
                    // The command runs only after chmod has returned a result.
                    ffmpeg(ffmpeg, cmd, extras);
                } else {
                    // ffmpeg cannot run, so no onFinish would release the waiting thread
                    synchronized (mLock) { mDone = true; mLock.notify(); }
                }
            });
        }
    }

    private void ffmpeg(File ffmpeg, String command, final Intent extras) {
        final StringBuilder logBuilder = new StringBuilder();
        // -nostdin stops ffmpeg from reading standard input, so it cannot wait for console input.
        CommandExecutor.executeInBackground(ffmpeg.getAbsolutePath() + " -nostdin " + command, new CommandExecutor.ProgressCallback() {
            @Override
            public boolean onProgress(long frameNumber, @Nullable String line) {
                if (line != null) {
                    Matcher matcher = mPattern.matcher(line);
                    if (matcher.matches()) {
                        String frame = matcher.group(1);
                        String fps = matcher.group(2);
                        String q = matcher.group(3);
                        String size = matcher.group(4);
                        String time = matcher.group(5);
                        String bitrate = matcher.group(6);
                        String speed = matcher.group(7);
                        Log.d(TAG, "onProgress(" + frameNumber + "), matches: frame=" + frame.trim() + ", fps=" + fps.trim() + ", q=" + q.trim() + ", size=" + size.trim() + ", time=" + time.trim() + ", bitrate=" + bitrate.trim() + ", speed=" + speed.trim());
                    } else {
                        // Each unmatched line is appended and the whole buffer is written to the
                        // log file again, so the file holds a separator and all unmatched output
                        // so far.
                        logBuilder.append(line).append("\n");
                        Log.d(TAG, "onProgress(" + frameNumber + "), line = " + line);
                        if (line.contains("Permission denied")) {
                            mErrorHandler.obtainMessage().sendToTarget();
                        }
                        try (PrintWriter log = new PrintWriter(LOG_FILE)) {
                            log.println(" ------- ");
                            log.println(logBuilder.toString());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "onFinish()");
                // The notification is sent before the waiting worker is released.
                sendFinalNotification(extras);
                synchronized (mLock) {
                    mDone = true;
                    mLock.notify();
                }
            }
        });
    }

    private void sendFinalNotification(Intent extras) {
        // Removes the foreground notification at the end of the run.
        stopForeground(true);

        // let's use this pending to signal that we're done
        PendingIntent pending = extras.getParcelableExtra("pending");

        // The caller may leave out the "pending" extra; a cancelled one is only logged.
        if (pending != null) {
            try {
                pending.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "Pending intent was cancelled.");
            }
        }
    }

    /**
     * Posts the ongoing "processing" notification on the "ongoing" channel under the given id,
     * which keeps the service in the foreground while it waits.
     */
    private void startForeground(int icon) {
        startForeground(icon, new NotificationCompat.Builder(this, "ongoing")
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(getString(R.string.appname))
                .setContentText(getString(R.string.export_processing))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray))
                .build());
    }
}
