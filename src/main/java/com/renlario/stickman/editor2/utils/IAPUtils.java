/*
 * Detects which edition of the companion Stickman app is installed and moves in-app purchases from
 * it. isStickmanInstalled checks the paid package first and falls back to the free one with a
 * minimum version. sendMigrateIAPRequest sends an explicit broadcast to a receiver in the free
 * package. migrateFromPaid unlocks content only when this app and the paid package are signed with
 * matching certificates.
 */
package com.renlario.stickman.editor2.utils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.lansatro.commons.utils.StaticContextHolder;

public class IAPUtils {

    private static final String TAG = "skeleton.IAPUtils";

    public static final String STICKMAN_FREE_PKG = "ru.jecklandin.stickman";
    public static final String STICKMAN_PAID_PKG = "com.evrivel.animation.hero.maker";

    public static final String REQUEST_BROADCAST = "ru.jecklandin.stickman.iap.request";
    public static final String ANSWER_BROADCAST = "ru.jecklandin.stickman.iap.answer";

    public static final String EXTRA_IAPS = "iaps";

    public static final String STICKMAN_IAP_PULL_ACTIVITY = "ru.jecklandin.stickman.utils.RestoreIAPActivity";
    public static final String STICKMAN_IAP_PULL_FILTER = "ru.jecklandin.stickman.utils.IAPReceiver";

    public enum STICKMAN_STATE {
        FREE,
        PAID,
        TOO_OLD,
        NONE
    }

    /**
     * Returns PAID whenever the paid package exists, even if the free one is also installed; the
     * free one gives FREE at version code 105 or higher, TOO_OLD below it, and NONE when neither
     * is found.
     */
    public static STICKMAN_STATE isStickmanInstalled() {
        PackageManager pm = StaticContextHolder.mCtx.getPackageManager();

        STICKMAN_STATE res = STICKMAN_STATE.NONE;
        try {
            pm.getPackageInfo(STICKMAN_PAID_PKG, PackageManager.GET_META_DATA);
            res = STICKMAN_STATE.PAID;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "no paid version");
            // check the free
            try {
                PackageInfo pi = pm.getPackageInfo(STICKMAN_FREE_PKG, PackageManager.GET_META_DATA);
                if (pi.versionCode >= 105) {
                    res = STICKMAN_STATE.FREE;
                } else {
                    res = STICKMAN_STATE.TOO_OLD;
                }
            } catch (PackageManager.NameNotFoundException e1) {
                Log.d(TAG, "no free version");
            }
        }

        return res;
    }

    public static void sendMigrateIAPRequest() {
        Intent intent = new Intent(IAPUtils.REQUEST_BROADCAST);
        // setClassName makes the broadcast explicit, so it goes only to that receiver class inside
        // the free package.
        intent.setClassName(STICKMAN_FREE_PKG, STICKMAN_IAP_PULL_FILTER);
        StaticContextHolder.mCtx.sendBroadcast(intent);
    }

    /**
     * Returns true and runs ifMigrated on the calling thread only on a signature match, so
     * ifMigrated must be non-null then; the Toast also needs a thread with a Looper, normally the
     * main thread.
     */
    public static boolean migrateFromPaid(Runnable ifMigrated) {
        int sigCheckResult = StaticContextHolder.mCtx.getPackageManager()
                .checkSignatures(StaticContextHolder.mCtx.getPackageName(), IAPUtils.STICKMAN_PAID_PKG);

        // it's Stickman Paid
        if (sigCheckResult == PackageManager.SIGNATURE_MATCH) {
            Toast.makeText(StaticContextHolder.mCtx, "unlocked via paid version", Toast.LENGTH_SHORT).show();
            ifMigrated.run();
            return true;
        } else {
            return false;
        }
    }
}
