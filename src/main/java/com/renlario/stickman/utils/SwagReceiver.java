/*
 * Broadcast receiver whose constants name two swag broadcast actions, item and background, and
 * their string extra key; onReceive leaves intents untouched.
 */
package com.renlario.stickman.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SwagReceiver extends BroadcastReceiver {

    // ACTION constant
    public static final String ACTION_SWAG_ITEM = "ru.sampledev.stickman.swag.item";
    // ACTION constant
    public static final String ACTION_SWAG_BG = "ru.sampledev.stickman.swag.bg";
    // String extra key
    public static final String EXTRA_SWAG = "swag";

    @Override
    public void onReceive(Context context, Intent intent) {

    }

}
