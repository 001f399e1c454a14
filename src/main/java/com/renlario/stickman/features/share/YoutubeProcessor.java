package com.renlario.stickman.features.share;

import android.content.Context;

/**
 * Stand-in for the YouTube upload: nothing is uploaded, and no account is authorised. It only
 * forgets the account chosen for uploads.
 */
public class YoutubeProcessor {

    /**
     * Forgets the stored upload account.
     */
    public static void revokeYTToken(Context context) {
        ShareFragment.prefs().edit().remove("account_name").apply();
    }
}
