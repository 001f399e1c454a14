/*
 * Turns export broadcasts into analytics. onReceive reads the "what" extra: for "gif" it calls
 * Analytics2.userData().addGif(), for "video" it passes the "value" extra to addVideoMsec, and
 * each case then logs its export event.
 */
package com.renlario.stickman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lansatro.commons.utils.analytics2.Analytics2;

/**
 * Receives broadcasts about finished GIF and video exports and reports them to analytics
 */
public class AnalyticsReceiver extends BroadcastReceiver {

    public static final String ACTION = "ru.jecklandin.stickman.analytics";

    public static final String EXTRA_WHAT = "what";
    public static final String EXTRA_VALUE= "value";
    public static final String GIF = "gif";
    public static final String VIDEO = "video";

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Comparing from the constant side handles a missing "what" extra, and any value other
        // than the two constants is ignored.
        if (GIF.equals(intent.getStringExtra(EXTRA_WHAT))) {
            Analytics2.userData().addGif();
            Analytics2.event("gif_export", true);
        } else if (VIDEO.equals(intent.getStringExtra(EXTRA_WHAT))) {
            // A missing value extra reads as 0L, which is still passed on, and the event is still
            // logged.
            long v = intent.getLongExtra(EXTRA_VALUE, 0L);
            Analytics2.userData().addVideoMsec(v);
            Analytics2.event("video_export", true);
        }
    }
}
