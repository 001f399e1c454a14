package com.renlario.stickman;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.utils.DbUtils;
import com.renlario.stickman.widgets.Tutorials;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.commons.utils.analytics2.Analytics2;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.solovyev.android.checkout.Billing;

/**
 * The Application. Holds the folder paths, the shared settings and the Gson instance, and does
 * the app-wide set-up in onCreate. Everything static here is valid only once onCreate has run.
 */
public class StickmanApp extends Application {

    private static final String TAG = "StickmanApp";

    /**
     * Analytics2 hands every event to the Amplitude stand-in, which sends nothing, so no key is
     * needed.
     */
    private static final String ANALYTICS_KEY = "";

    /**
     * Checkout verifies purchases against this key. None is set: Checkout refuses an empty
     * string, so this holds a word that is no key, and no purchase verifies against it.
     */
    private static final String BILLING_PUBLIC_KEY = "none";

    private static final String DEMOS_ASSETS = "demos";
    private static final String PREF_DEMOS_VERSION = "demos_version";

    private static final String CHANNEL_ONGOING = "ongoing";
    private static final String CHANNEL_READY = "ready";

    public static StickmanApp sInstance;

    public static final Gson sGson = new Gson();

    public static String sAndroidId;

    /**
     * The folders are set at the start of onCreate. The user-visible ones lie in the app's
     * external files folder (the internal one when there is no external storage), the private
     * ones in the internal files folder. None of them needs a storage permission.
     */
    public static String APP_DIR;
    public static String SAVED_DIR;
    public static String CUSTOM_ITEMS_DIR;
    public static String CUSTOM_BG_DIR;
    public static String CUSTOM_BG_DIR_RO;
    public static String PACKS_DIR;
    public static String EXTERNAL_UTIL;
    public static String INTERNAL_UTIL_1;
    public static String INTERNAL_UTIL_2;
    public static String INTERNAL_TEMP_GENERATE;
    public static String MUSIC;
    public static String TUTORIAL_DIR;
    public static String MARKERS;
    public static String EXPORTED_ITEMS;
    public static String BACKUP_SAVED_DIR;
    private static String CUSTOM_ITEMS_DIR_RO;

    /**
     * Values of the "onion" preference: [0] shows only the skeletons of the previous frame,
     * [1] its units grayed, [2] nothing.
     */
    public static final String[] ONION_MODES = {"skeletons", "units", "off"};

    private static final AppSettings sSettings = new AppSettings();

    private Billing mBilling;

    public static class AppSettings {
        /**
         * Interframes per keyframe, from fast to slow. The second entry is the default.
         */
        public final int[] INTERFRAMES_NUMBER = {5, 10, 20};
        /**
         * Names for INTERFRAMES_NUMBER, index by index.
         */
        public String[] mSpeedNames;
        public int mMaxFrames = 1000;
        public int mSkeletonColor = Color.RED;
        public boolean mUseDoubleClick = false;
        public boolean mShowBg = true;
        public boolean mShowGrid = false;
        public boolean mShowCamera = true;
        public boolean mVibrate = true;
        public boolean mBb = false;
        public boolean mFullScreen = true;
        public boolean mHighQualityVideo = false;
        public boolean mKidsMode = false;
        public String mOnion = ONION_MODES[1];
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        StaticContextHolder.mCtx = this;

        initDirs();

        ScrProps.initialize(this);

        Stuff.sGson = sGson;
        Stuff.sPurchasesInterface = what -> DbUtils.isUnlocked(this, what);
        Stuff.sWidgetsInterface = Tutorials::showDialog;

        sAndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        updateSettings();
        createDirs();
        createNotificationChannels();

        Analytics2.init(this, ANALYTICS_KEY);

        // Queued at once; the result is posted as a ManifestUpdateEvent, so nobody subscribes.
        ExternalPack.scheduleUnpacking();
    }

    private void initDirs() {
        File external = getExternalFilesDir(null);
        String internal = getFilesDir().getAbsolutePath();

        APP_DIR = (external != null ? external : getFilesDir()).getAbsolutePath();
        SAVED_DIR = APP_DIR + "/saved";
        CUSTOM_ITEMS_DIR = APP_DIR + "/items";
        CUSTOM_BG_DIR = APP_DIR + "/backgrounds";
        EXTERNAL_UTIL = APP_DIR + "/util";
        EXPORTED_ITEMS = APP_DIR + "/exported_items";
        BACKUP_SAVED_DIR = APP_DIR + "/BACKUP";

        CUSTOM_ITEMS_DIR_RO = internal + "/items_ro";
        CUSTOM_BG_DIR_RO = internal + "/backgrounds_ro";
        PACKS_DIR = internal + "/packs";
        INTERNAL_UTIL_1 = internal + "/util1";
        INTERNAL_UTIL_2 = internal + "/util2";
        INTERNAL_TEMP_GENERATE = internal + "/generate";
        MUSIC = internal + "/music";
        TUTORIAL_DIR = internal + "/tutorials";
        MARKERS = internal + "/markers";
        com.renlario.stickman.editor2.AppStatic.init();
    }

    private void createDirs() {
        String[] dirs = {
                APP_DIR, SAVED_DIR, CUSTOM_ITEMS_DIR, CUSTOM_ITEMS_DIR_RO, CUSTOM_BG_DIR,
                CUSTOM_BG_DIR_RO, PACKS_DIR, EXTERNAL_UTIL, INTERNAL_UTIL_1, INTERNAL_UTIL_2,
                INTERNAL_TEMP_GENERATE, MUSIC, TUTORIAL_DIR, MARKERS, EXPORTED_ITEMS,
                BACKUP_SAVED_DIR
        };
        for (String dir : dirs) {
            File f = new File(dir);
            if (!f.isDirectory() && !f.mkdirs()) {
                Log.e(TAG, "cannot create " + dir);
            }
        }
    }

    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ONGOING,
                getString(R.string.channel_ongoing), NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_READY,
                getString(R.string.channel_ready), NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static AppSettings getSettings() {
        return sSettings;
    }

    /**
     * Reads the default SharedPreferences, which the settings screen writes, into getSettings().
     */
    public void updateSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppSettings s = sSettings;
        // Settings not in the preferences get their defaults.
        AppSettings d = new AppSettings();

        s.mSpeedNames = new String[]{
                getString(R.string.speed_fast),
                getString(R.string.speed_normal),
                getString(R.string.speed_slow)
        };
        s.mUseDoubleClick = prefs.getBoolean("doubleclickPref", d.mUseDoubleClick);
        s.mShowBg = prefs.getBoolean("showbgPref", d.mShowBg);
        s.mShowGrid = prefs.getBoolean("showGridPref", d.mShowGrid);
        s.mShowCamera = prefs.getBoolean("showCamera", d.mShowCamera);
        s.mHighQualityVideo = prefs.getBoolean("high_video_quality", d.mHighQualityVideo);
        s.mVibrate = prefs.getBoolean("vibroPref", d.mVibrate);
        s.mFullScreen = prefs.getBoolean("fullScreen", d.mFullScreen) && Build.VERSION.SDK_INT >= 19;
        s.mBb = prefs.getBoolean("bbPref", d.mBb);
        s.mOnion = prefs.getString("onion", d.mOnion);

        // Stored as a signed decimal string, e.g. opaque red is "-65536".
        String color = prefs.getString("skeletonPref", null);
        s.mSkeletonColor = d.mSkeletonColor;
        if (!TextUtils.isEmpty(color)) {
            try {
                s.mSkeletonColor = Integer.parseInt(color);
            } catch (NumberFormatException e) {
                Log.e(TAG, "bad skeleton color " + color);
            }
        }
    }

    public static File getCustomItemsDir() {
        return new File(CUSTOM_ITEMS_DIR);
    }

    public static File getCustomROItemsDir() {
        return new File(CUSTOM_ITEMS_DIR_RO);
    }

    /**
     * Takes a scene name with or without ".ats", e.g. "~killed" or "a.ats".
     */
    public static String getSaveArchiveName(String name) {
        return SAVED_DIR + "/" + name + (name.endsWith(".ats") ? "" : ".ats");
    }

    public static String getVideoForName(String name) {
        return APP_DIR + "/" + name + ".mp4";
    }

    public static String getGifForName(String name) {
        return APP_DIR + "/" + name + ".gif";
    }

    /**
     * Copies every file of assets/demos into SAVED_DIR on the first start of each app version,
     * replacing older copies.
     */
    public static void copyDemosIfNeeded() throws IOException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sInstance);
        int version = EnvUtils.getVersionCode();
        if (prefs.getInt(PREF_DEMOS_VERSION, 0) == version) {
            return;
        }
        for (String demo : sInstance.getAssets().list(DEMOS_ASSETS)) {
            IOUtils.copyFromAssets(sInstance.getAssets(), DEMOS_ASSETS + "/" + demo, SAVED_DIR + "/" + demo);
        }
        prefs.edit().putInt(PREF_DEMOS_VERSION, version).apply();
    }

    /**
     * File names of the demos, e.g. "~white.ats", the same as in SAVED_DIR.
     */
    public static Set<String> getDemos() {
        try {
            return new HashSet<>(Arrays.asList(sInstance.getAssets().list(DEMOS_ASSETS)));
        } catch (IOException e) {
            e.printStackTrace();
            return new HashSet<>();
        }
    }

    public static void vibrate(int ms) {
        Vibrator vibrator = (Vibrator) sInstance.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(ms);
        }
    }

    /**
     * There is no crash reporting, so the consent changes nothing.
     */
    public void setCrashReporting(boolean enabled) {
    }

    /**
     * Analytics sends nothing, so the consent changes nothing.
     */
    public void setAnalytics(boolean enabled) {
    }

    public synchronized Billing getBilling() {
        if (mBilling == null) {
            mBilling = new Billing(this, new Billing.DefaultConfiguration() {
                @Override
                public String getPublicKey() {
                    return BILLING_PUBLIC_KEY;
                }
            });
        }
        return mBilling;
    }
}
