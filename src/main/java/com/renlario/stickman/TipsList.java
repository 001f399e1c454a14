/*
 * Records in default SharedPreferences which numbered tips were shown and whether tips are turned
 * off, and logs both through Analytics.
 */
package com.renlario.stickman;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lansatro.commons.utils.Analytics;

public class TipsList {
    public static final int MAIN_NEXT_FRAME = 1001;
    public static final int MAIN_PLAY = 1002;
    public static final int MAIN_INSERT = 1003;
    public static final int MAIN_PROPS = 1004;
    public static final int WATCH_ATTENTION = 1005;
    public static final int WATCH_VK_2 = 1006;
    public static final int BG_ADD = 1007;
    public static final int BG_DUAL_FRAMEBAR = 1008;
    public static final int CAMERA_TWEEN = 1009;

    private static final String TIP_PREF = "tips_shown_";
    /**
     * Built when the class is first used, so StickmanApp.sInstance must be set by then.
     */
    private static SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);

    private static final String TURN_OFF = "mo_more_tips";

    public static boolean shouldShow(int id) {
        // Only the presence of a key counts, not its stored boolean: after onShown(1002) the key
        // "tips_shown_1002" exists and MAIN_PLAY stops showing, while turnOff hides every tip.
        return !sPrefs.contains(TURN_OFF) && !sPrefs.contains(TIP_PREF + id);
    }

    public static void onShown(int TIP) {
        sPrefs.edit().putBoolean(TIP_PREF + TIP, true).apply();
        Analytics.event("tips", "shown", TIP + "");
    }

    public static void turnOff() {
        sPrefs.edit().putBoolean(TURN_OFF, true).apply();
        Analytics.event("tips", "turn_off", "");
    }
}
