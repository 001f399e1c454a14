package com.renlario.stickman.editor2;

import android.support.v7.app.AppCompatActivity;

import com.renlario.stickman.FeatureFlags;
import com.renlario.stickman.SceneManager;

/**
 * Base of the app's activities.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Keeps the current scene as "~killed" whenever the app may go to the background, so it can be
     * restored if the process is killed there.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (FeatureFlags.AUTOSAVE_ON_EXIT) {
            SceneManager.getInstance().onAppExit();
        }
    }
}
