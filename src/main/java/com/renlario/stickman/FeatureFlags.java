/*
 * Compile-time feature switches. Some are fixed constants; others are computed once, when the
 * interface initialises, from the build type or the device's features.
 */
package com.renlario.stickman;

import android.content.pm.PackageManager;

import com.lansatro.commons.utils.BuildType;

public interface FeatureFlags {

    boolean USE_FEATURE_RECORD_VOICE = true;
    boolean USE_AUDIO = !BuildType.isAmazon();
    boolean USE_FEATURE_SHARE = BuildType.isGplayFree() || BuildType.isGPlayPaid();
    boolean USE_FIREBASE_CHANNELS = BuildType.isGplayFree() || BuildType.isGPlayPaid();
    boolean USE_FIREBASE_EXPANSION = false;
    boolean USE_EXPANSION = false;

    boolean AUTOSAVE_ON_EXIT = true;

    boolean USE_CLOUD_BACKUP = false;

    boolean PREFER_64BIT_LIBS = false;

    /**
     * Reads StickmanApp.sInstance during interface initialisation, so the app instance must exist
     * first; the flag is true only on devices that report a microphone.
     */
    boolean USE_VOICE_REC = StickmanApp.sInstance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);

    boolean REWARDED_VIDEO_OFFER = false;
}
