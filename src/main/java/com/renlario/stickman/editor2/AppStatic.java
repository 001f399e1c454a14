package com.renlario.stickman.editor2;

import com.renlario.stickman.StickmanApp;

/**
 * The editor's folders, the same ones StickmanApp sets up; StickmanApp sets them through init()
 * whenever it sets its own, so read them only after the app's onCreate.
 */
public class AppStatic {

    public static String CUSTOM_ITEMS_DIR;
    public static String CUSTOM_ITEMS_DIR_RO;
    public static String TEMPLATES_DIR;
    public static String EXTERNAL_UTIL_DIR;

    public static void init() {
        CUSTOM_ITEMS_DIR = StickmanApp.CUSTOM_ITEMS_DIR;
        CUSTOM_ITEMS_DIR_RO = StickmanApp.getCustomROItemsDir().getAbsolutePath();
        TEMPLATES_DIR = StickmanApp.APP_DIR + "/templates";
        EXTERNAL_UTIL_DIR = StickmanApp.EXTERNAL_UTIL;
    }
}
