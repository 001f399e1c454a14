package com.lansatro.commons.utils;

import android.app.Activity;

/**
 * The interstitial hooks of a build without an ad network: nothing is ever loaded, so nothing is
 * shown. Apps extend this class and call the hooks through their subclass.
 */
public class EmptyInterstitialCallback {

    public static void init(Activity activity) {
    }

    public static void doLoadInterstitial(Activity activity) {
    }

    public static boolean isInterstitialLoaded() {
        return false;
    }

    public static void showInterstitial(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
