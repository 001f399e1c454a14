/*
 * Decides when ads appear by comparing the current time with millisecond timestamps kept in the
 * default shared preferences. hideAds combines an unlock check, a grace window started by
 * grantGrace and the build type. shouldLoadInterstitial adds a minimum gap between interstitials,
 * and onInterstitialShown resets that gap by recording when each one was shown.
 */
package com.renlario.stickman.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renlario.stickman.StickmanApp;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.PrefUtils;

public class AdsUtils {

    private static final String TAG = "AdUtils";

    /**
     * In seconds, compared against whole seconds elapsed since the last recorded interstitial.
     */
    private static final long PERIOD_BETWEEN_INTERSTITIALS = 210;

    /**
     * Seven minutes in seconds, counted from the moment grantGrace last ran.
     */
    private static final long INITIAL_GRACE_ADS_PERIOD = 60 * 7;

    /**
     * Thirty minutes in seconds, measured from the first-install timestamp.
     */
    private static final long TIMEOUT_BEFORE_TRIAL_OFFER = 30 * 60;

    private static final String INTERST_TIMESTAMP = "interstitial";

    private static final String ADS_GRACE = "ads_grace";

    /**
     * @return Whether to hide ads
     */
    public static boolean hideAds() {
        return DbUtils.isUnlocked(StickmanApp.sInstance, "") || isGracePeriod() || BuildType.isAmazon();
    }

    public static boolean shouldLoadInterstitial() {
        if (hideAds())
            return false;

        long last = prefs().getLong(INTERST_TIMESTAMP, 0);
        // With no stored timestamp last is 0, so passed is the whole epoch in seconds and the
        // check passes. For example, 100 s after the last ad this logs 110 and returns false.
        long passed = (System.currentTimeMillis() - last) / 1000;

        Log.d(TAG, "" + (PERIOD_BETWEEN_INTERSTITIALS - passed));
        return passed > PERIOD_BETWEEN_INTERSTITIALS;
    }

    /*
     * Call when interstitial is shown
     */
    public static void onInterstitialShown(boolean noGracePeriod) {
        prefs().edit().putLong(INTERST_TIMESTAMP, System.currentTimeMillis()).apply();

        if(noGracePeriod) {
            Analytics.event("ad3", "on_interstitial", "");
        }
    }

    private static boolean isGracePeriod() {
        // This is 0 when grantGrace never ran, which makes gracePassed huge and ends the grace at
        // once.
        long firstInstalled = prefs().getLong(ADS_GRACE, 0);

        long gracePassed = (System.currentTimeMillis() - firstInstalled) / 1000;
        long gracePeriod = INITIAL_GRACE_ADS_PERIOD;

        long gracePeriodLeft = gracePeriod - gracePassed;
        if (gracePeriodLeft > 0) {
            Log.d(TAG, "grace left sec: " + gracePeriodLeft);
            return true;
        } else {
            Log.d(TAG, "isGracePeriod: ended");
            return false;
        }
    }

    public static void grantGrace() {
        prefs().edit().putLong(ADS_GRACE, System.currentTimeMillis()).apply();
    }

    public static boolean shouldAdvertizeTrial() {
        return ((System.currentTimeMillis() - PrefUtils.getFirstInstalledTimestamp()) / 1000 > TIMEOUT_BEFORE_TRIAL_OFFER);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);
    }

}
