/*
 * Broadcast receiver that asks the Manifest singleton to reload on each delivered broadcast,
 * whichever action it was registered for.
 */
package com.renlario.stickman.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlario.stickman.units.manifest.Manifest;

public class LocaleChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getResources().getConfiguration().locale.getLanguage();

        Manifest.getInstance().requestReload();
    }
}
