/*
 * Values that makeArchive serializes to JSON and passes to the zip call.
 */
package com.renlario.stickman.features.packcreator;

import com.lansatro.commons.utils.EnvUtils;

public class EncPackMeta {
    /**
     * Filled with the running app's version code when the object is created. deviceId stays empty
     * until makeArchive sets it.
     */
    int appVersion = EnvUtils.getVersionCode();
    String deviceId = "";
}
