/*
 * Describes a saved scene (name, versions, creation time, author) and converts it to and from JSON
 * through the app's shared Gson instance, including reading it out of a scene archive.
 */
package com.renlario.stickman.units;

import android.content.pm.PackageManager;

import com.renlario.stickman.StickmanApp;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SceneMetadata {
    /**
     * Scene name
     */
    public String mName;
    public int mContentVersion;
    public long mCreatedAt;
    public String mAppName;
    public String mAppVersion;
    public String mAuthor;

    @Override
    public String toString() {
        return StickmanApp.sGson.toJson(this);
    }

    public static SceneMetadata create(String jsonStr) {
        return StickmanApp.sGson.fromJson(jsonStr, SceneMetadata.class);
    }

    public static SceneMetadata loadFromFile(String path) throws IOException {
        // Reads the 'metadata.txt' entry of the archive at path; a missing or empty entry yields
        // null.
        ByteArrayOutputStream bytes = ZipUtils.fetchFileAsByteArray(path, "metadata.txt");
        if (bytes != null && bytes.size() != 0) {
            String json = new String(bytes.toByteArray());
            return StickmanApp.sGson.fromJson(json, SceneMetadata.class);
        } else {
            return null;
        }
    }

    public void update(Scene s) {
        // Writes into the given scene's metadata, not necessarily this object; a failed package
        // lookup leaves mAppVersion unchanged.
        s.mMetadata.mCreatedAt = System.currentTimeMillis();
        s.mMetadata.mAppName = StickmanApp.sInstance.getPackageName();
        try {
            s.mMetadata.mAppVersion = StickmanApp.sInstance.getPackageManager().getPackageInfo(s.mMetadata.mAppName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
