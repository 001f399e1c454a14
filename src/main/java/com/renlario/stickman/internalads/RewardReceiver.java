/*
 * Broadcast receiver that logs each delivery and then requires a non-empty "reward" string extra.
 * checkArgument throws IllegalArgumentException when the extra is missing or empty, and the value
 * is not otherwise used.
 */
package com.renlario.stickman.internalads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.inject.internal.Preconditions;

public class RewardReceiver extends BroadcastReceiver {

    private static final String ACTION = "lansatro.reward";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(ACTION, "onReceive: got");
        Preconditions.checkArgument(!TextUtils.isEmpty(intent.getStringExtra("reward")));
    }
}
