package com.renlario.stickman.editor2;

import com.renlario.stickman.StickmanApp;

/**
 * The editor's folders, the same ones StickmanApp sets up; read only after the app's onCreate.
 */
public class AppStatic {

    public static final String CUSTOM_ITEMS_DIR = StickmanApp.CUSTOM_ITEMS_DIR;
    public static final String CUSTOM_ITEMS_DIR_RO = StickmanApp.getCustomROItemsDir().getAbsolutePath();
    public static final String TEMPLATES_DIR = StickmanApp.APP_DIR + "/templates";
    public static final String EXTERNAL_UTIL_DIR = StickmanApp.EXTERNAL_UTIL;
}
