/*
 * Answers a broadcast by reading all purchase ids from the purchase database and broadcasting them
 * back under the answer action, with the ids as a string array extra.
 */
package com.renlario.stickman.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

public class IAPReceiver extends BroadcastReceiver {

    public static final String TAG = "stickman:IAPReceiver";

    public static final String EXTRA_IAP_ANSWER = "ru.jecklandin.stickman.iap.answer";
    public static final String EXTRA_IAP_REQUEST = "ru.jecklandin.stickman.iap.request";

    public static final String EXTRA_IAPS = "iaps";

    /**
     * Set on each onReceive so the helper method can reach the database through the receiving
     * context.
     */
    private Context mCtx;

    @Override
    public void onReceive(Context context, Intent intent) {

        mCtx = context;

        HashSet<String> iaps = new HashSet<>();
        getPurchasesFromDb(iaps);

        ArrayList<String> iapList = new ArrayList<>();
        for (String s: iaps) {
            iapList.add(s);
        }

        sendIAPInfo(mCtx, iapList.toArray(new String[0]));
    }

    private void getPurchasesFromDb(HashSet<String> iaps) {
        iaps.addAll(DbUtils.getPurchases(mCtx));
    }

    /**
     * The ids extra is left out when the array is null or empty, so receivers then see no extra at
     * all rather than an empty array.
     */
    public static void sendIAPInfo(Context ctx, String[] iaps) {
        Intent answer = new Intent(EXTRA_IAP_ANSWER);
        if (iaps != null && iaps.length != 0 ) {
            answer.putExtra(EXTRA_IAPS, iaps);
        }
        Log.e(TAG, "Sending back " + (iaps == null ? "null" : iaps.length));
        ctx.sendBroadcast(answer);
    }
}
