/*
 * Keeps a recovery path for the scene across app exits. onAppExit asks the SceneManager to
 * autosave at most once per 30 seconds. On the next start, loadIfNeeded reloads the save archive
 * named "~killed" only when the current scene is empty. The archive is deleted after each load
 * attempt and whenever loading is skipped.
 */
package com.renlario.stickman.state;

import android.util.Log;

import com.renlario.stickman.SceneManager;
import com.renlario.stickman.StickmanApp;

import java.io.File;

public class RestoreScene {

    public static final String TAG = "restoreScene";
    private static final long TIMEOUT = 30000L;

    /**
     * Zero until the first autosave, so the first onAppExit always passes the timeout check.
     */
    private long mLastSavedTimestamp;

    private File mFile = new File(StickmanApp.getSaveArchiveName("~killed"));
    private SceneManager mSceneManager;

    public RestoreScene(SceneManager sceneManager) {
        this.mSceneManager = sceneManager;
    }

    private boolean hasCached() {
        return file().exists();
    }

    private File file() {
        return mFile;
    }

    public void clear() {
        file().delete();
    }

    public void load() {
        if (hasCached()) {
            try {
                // Failures are only printed. The finally block deletes the file even when loading
                // throws, so a bad archive is not tried again.
                mSceneManager.mSceneLoader.loadFromPath(file().getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                clear();
            }
        }
    }

    public void onAppExit() {
        if (System.currentTimeMillis() - mLastSavedTimestamp > TIMEOUT) {
            boolean TAKE_THUMB = true;

            // true requests that a thumbnail be taken with the save.
            mSceneManager.autosave(TAKE_THUMB);
            mLastSavedTimestamp = System.currentTimeMillis();
            Log.d(TAG, "autosaving launched");
        } else {
            Log.d(TAG, "timeout hasn't expired yet");
        }
    }

    public boolean loadIfNeeded() {
        boolean needed = mSceneManager.getCurrentScene().isEmpty() && hasCached();
        if (needed) {
            Log.d(TAG, "loading");
            load();
            return true;
        } else {
            // When the scene already has content, the cached archive is discarded rather than kept
            // for later.
            clear();
            return false;
        }
    }
}
