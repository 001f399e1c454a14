/*
 * Pack metadata, read as JSON through the app's Gson, either from a meta.txt entry inside a zip or
 * from a plain file.
 */
package com.renlario.stickman.units.manifest.pack;

import android.support.annotation.Keep;

import com.renlario.stickman.StickmanApp;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.IOException;

@Keep
public class PackMeta {
    private static final String META_FILE_NAME = "meta.txt";
    public String mHumanName;
    public String mSysName;
    public String mAuthor;
    public int version;

    /**
     * A zip without the meta entry raises IllegalStateException rather than IOException.
     */
    public static PackMeta extractFromPack(String packPath) throws IOException {
        if (ZipUtils.hasFile(packPath, META_FILE_NAME)) {
            return StickmanApp.sGson.fromJson(ZipUtils.entryAsString(packPath, META_FILE_NAME), PackMeta.class);
        } else {
            throw new IllegalStateException("No meta in pack " + packPath);
        }
    }

    public static PackMeta getFromFile(String path) {
        return StickmanApp.sGson.fromJson(IOUtils.getFileAsString(path), PackMeta.class);
    }
}
