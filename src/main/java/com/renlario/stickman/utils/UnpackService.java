/*
 * IntentService that handles each intent on its worker thread. When no expansion version is given,
 * it unpacks embedded packs, copies demos, unlocks everything on Amazon paid builds, reloads the
 * manifest and then sends a local stickman.assets broadcast. When EnvUtils.isMoreThanOreo() is
 * true, the work runs under a foreground notification.
 */
package com.renlario.stickman.utils;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.ExternalPack;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.units.manifest.Manifest;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.EnvUtils;

import java.io.File;
import java.io.IOException;

/**
 * Unpacks embedded packs and demos
 */
@Deprecated
public class UnpackService extends IntentService {

    public static final String ACTION_OBB_UNPACKING_READY = "UnpackService.action_unpacking_ready";
    public static final String ACTION_OBB_CHECKING_READY = "UnpackService.action_obb_checking_ready";
    /**
     * Int extra; absent or 0 selects unpacking of the embedded assets.
     */
    public static final String EXTRA_EXP_VERSION = "extra_version";
    public static final String EXTRA_PATH = "extra_path";

    public UnpackService() {
        super("UnpackService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (EnvUtils.isMoreThanOreo()) {
            startForeground();
        }

        int expVersion = intent.getIntExtra(EXTRA_EXP_VERSION, 0);
        if (expVersion == 0) {
            unpackAssets();
            if (EnvUtils.isMoreThanOreo()) {
                stopForeground(true);
            }
        }
    }

    private void unpackAssets() {
        // An IOException from unpacking skips the demo copy but still lets the unlock, reload and
        // broadcast run.
        try {
            ExternalPack.unpackAllEmbedded();
            StickmanApp.copyDemosIfNeeded();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }

        if (BuildType.isAmazonPaid()) {
            DbUtils.unlock(StickmanApp.sInstance, "all");
        }

        // Reload is requested before the broadcast so receivers of stickman.assets see the new
        // manifest requested.
        Manifest.getInstance().requestReload();
        Intent localIntent =
                new Intent("stickman.assets");
        LocalBroadcastManager.getInstance(UnpackService.this).sendBroadcast(localIntent);
    }

    /**
     * Checks for a version-named file in PACKS_DIR; version 12 looks for 12.obbv.
     */
    public static boolean isExpansionFileUnpacked(int version) {
        File exp = new File(StickmanApp.PACKS_DIR, version + ".obbv");
        return exp.exists();
    }

    /**
     * Builds the notification on the ongoing channel with id 1; it is removed by
     * stopForeground(true) in onHandleIntent.
     */
    private void startForeground() {
        String channelId = "ongoing";
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.icon_gray_small)
                .setContentTitle(getString(R.string.appname))
                .setContentText(getString(com.lansatro.fingerpaint.R.string.preparing))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_gray))
                .build();

        startForeground(1, notification);
    }
}
