/*
 * Keeps a per-version history of app updates as JSON in preferences, adding the current version
 * each time recordUpdate runs.
 */
package com.renlario.stickman.utils;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.Stuff;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class UpdatesData {

    /**
     * With no stored history a one-element collection is written; otherwise the set is read, the
     * current version added and the set written back.
     */
    public static void recordUpdate() {
        String historyStr = PrefUtils.getString("stickman.updates_history");
        Update update = new Update();
        String json;
        if (TextUtils.isEmpty(historyStr)) {
            json = Stuff.sGson.toJson(Collections.singleton(update), new TypeToken<Collection<Update>>(){}.getType());
        } else {
            Type type = new TypeToken<HashSet<Update>>(){}.getType();
            HashSet<Update> history = Stuff.sGson.fromJson(historyStr, type);
            // Updates are equal by version code, so a version already recorded keeps its first
            // timestamp and the add is ignored.
            history.add(update);
            json = Stuff.sGson.toJson(history, type);
        }

        PrefUtils.writeString("stickman.updates_history", json);
    }

    /**
     * Snapshot of the running version and the time of recording, filled in by the constructor.
     */
    private static class Update {

        int versionCode;
        String versionName;
        long timestamp;

        Update() {
            versionCode = EnvUtils.getVersionCode();
            versionName = EnvUtils.getVersionName();
            timestamp = System.currentTimeMillis();
        }

        @Override
        public int hashCode() {
            return versionCode;
        }

        @Override
        public boolean equals(Object obj) {
            Update other = (Update) obj;
            return versionCode == other.versionCode;
        }
    }
}
