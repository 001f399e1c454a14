/*
 * Keeps the names of items unlocked as rewards in the default shared preferences, stored as a JSON
 * string array. getRewardItems decodes the array, and rewardWithItem appends a name to it and
 * writes it back.
 */
package com.renlario.stickman.units.manifest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.renlario.stickman.StickmanApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManifestUtils {
    private static final String PREF_REWARD_ITEMS = "reward_items";
    private static final String TAG = "ManifestUtils";

    private static final SharedPreferences sPrefs =
            PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);

    public static void rewardWithItem(String itemName) {
        ArrayList<String> unlocked = getRewardItems();
        // Names already present are ignored, so each is stored at most once. commit writes the
        // preference synchronously before returning.
        if (unlocked.contains(itemName)) return;

        unlocked.add(itemName);
        String json = StickmanApp.sGson.toJson(unlocked.toArray(new String[unlocked.size()]), String[].class);
        sPrefs.edit().putString(PREF_REWARD_ITEMS, json).commit();
        Log.d(TAG, json);
    }

    public static ArrayList<String> getRewardItems() {
        ArrayList<String> ret = new ArrayList<>();
        // With no stored value, the result is an empty list.
        String json = sPrefs.getString(PREF_REWARD_ITEMS, "");
        if (!TextUtils.isEmpty(json)) {
            String[] unlocked = StickmanApp.sGson.fromJson(json, String[].class);
            Collections.addAll(ret, unlocked);
        }

        return ret;
    }

    public static void showUnlockedItemsMessage(Context context, List<Manifest.Item> items) {
    }
}
