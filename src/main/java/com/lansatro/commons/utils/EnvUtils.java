/*
 * Static queries about the installed app, the device and its screen, plus activity launches that
 * log instead of throwing when no activity matches. Overloads without a Context read
 * StaticContextHolder.mCtx, so that holder must be set first. Both version getters share
 * packageInfo(), which yields null when the package manager cannot find the app.
 */
package com.lansatro.commons.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;

public class EnvUtils {
    private static final String TAG = "envutils";

    public static int getVersionCode() {
        // Both version getters fall back quietly: 0 for the code and an empty name when
        // packageInfo() returns null.
        PackageInfo info = packageInfo();
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info != null ? info.versionName : "";
    }

    private static PackageInfo packageInfo() {
        try {
            Context ctx = StaticContextHolder.mCtx;
            // Flags 0 asks only for the basic package fields, which include versionCode and
            // versionName.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "No package info", e);
            return null;
        }
    }

    public static boolean hasVibrator() {
        Vibrator vibrator = (Vibrator) StaticContextHolder.mCtx.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator != null && vibrator.hasVibrator();
    }

    public static boolean isTablet() {
        return isTablet(StaticContextHolder.mCtx);
    }

    public static boolean isTablet(Context context) {
        // Smallest width ignores rotation, so a 600dp by 960dp device counts as a tablet in both
        // orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLandscape() {
        return isLandscape(StaticContextHolder.mCtx);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLandPhone(Activity activity) {
        // A device with a smallest width of 400dp held sideways is a land phone; the same device
        // held upright is a port phone.
        return !isTablet(activity) && isLandscape(activity);
    }

    public static boolean isPortPhone(Activity activity) {
        return !isTablet(activity) && !isLandscape(activity);
    }

    public static boolean isMoreThanOreo() {
        // The comparison uses >=, so API level 26 itself returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Starts the activity, or only logs when no activity handles the intent.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        // Only ActivityNotFoundException is caught; other failures, such as a SecurityException,
        // still reach the caller.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity for " + intent, e);
        }
    }

    public static void startActivityForResultSafely(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity for " + intent, e);
        }
    }

    public static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode) {
        try {
            // Launching through the fragment delivers the result to the fragment's
            // onActivityResult.
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity for " + intent, e);
        }
    }
}
