/*
 * Reads the stored simple_tutorial preference, which is false when unset.
 */
package com.renlario.stickman.utils;

import com.lansatro.commons.utils.PrefUtils;

@Deprecated
public class UserDataOld {

    public static final String SIMPLE_TUTORIAL = "simple_tutorial";

    public static boolean skippedTutorial() {
        return PrefUtils.getBoolean(SIMPLE_TUTORIAL, false);
    }

}
