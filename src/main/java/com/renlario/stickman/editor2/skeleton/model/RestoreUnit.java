/*
 * Autosaves the scene's unit to a fixed file on app exit and restores it once into an empty scene.
 * onAppExit writes only when more than 30 seconds have passed since this object's last save.
 * Loading copies the autosave to a working file and loads from that, and the autosave is then
 * deleted whether loading worked or not.
 */
package com.renlario.stickman.editor2.skeleton.model;

import android.graphics.Bitmap;
import android.util.Log;

import com.renlario.stickman.editor2.AppStatic;
import com.lansatro.commons.utils.FileUtils;

import java.io.File;

public class RestoreUnit {

    private static final String TAG = "restoreUnit";
    private static final long TIMEOUT = 30 * 1000; // 30 seconds in millis

    private File mAutosavedUnitFile = new File(new File(AppStatic.CUSTOM_ITEMS_DIR), "~autosave.ati");
    private File mAutosavedWorkingCopy = new File(new File(AppStatic.CUSTOM_ITEMS_DIR), "~autosave_copy.ati");
    private UnitDrawingScene mScene;
    /**
     * Starts at zero, so the first onAppExit always attempts a save.
     */
    private long mLastSavedTimestamp;

    public RestoreUnit(UnitDrawingScene scene) {
        mScene = scene;
    }

    public void onAppExit() {
        if (System.currentTimeMillis() - mLastSavedTimestamp > TIMEOUT) {
            autosave();
            // The timestamp advances even when autosave skipped an empty scene or caught an error,
            // because autosave reports neither back.
            mLastSavedTimestamp = System.currentTimeMillis();
            Log.d(TAG, "autosaving completed");
        }
    }

    private boolean hasToRestore() {
        return mAutosavedUnitFile.exists();
    }

    private File file() {
        return mAutosavedUnitFile;
    }

    public void clear() {
        mAutosavedUnitFile.delete();
    }

    private void autosave() {
        // Reads the scene through the singleton rather than through mScene.
        if (UnitDrawingScene.getInstance().isEmpty())
            return;
        try {
            CustomUnitIO.save(UnitDrawingScene.getInstance(), file().getAbsolutePath(), "~preview", "@", Bitmap.createBitmap(90, 90, Bitmap.Config.RGB_565), true);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    boolean autoload() {
        try {
            if (mScene.isEmpty() && hasToRestore()) {
                Log.d(TAG, "loading");
                FileUtils.copyFile(mAutosavedUnitFile, mAutosavedWorkingCopy, true);
                mScene.doLoad(mAutosavedWorkingCopy.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return false;
        } finally {
            // Runs even when nothing was loaded, so an autosave found while the scene is not empty
            // is deleted.
            clear();
        }
        // Also returns true when there was nothing to restore.
        return true;
    }
}
