/*
 * Checks under Robolectric that starting the application registers it as the static instance and
 * static context, creates its storage folders and loads settings. It then checks that
 * updateSettings rereads default shared preferences written after start.
 */
package com.renlario.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.lansatro.commons.utils.StaticContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StickmanAppTest {

    @Test
    public void startCreatesFoldersAndReadsSettings() {
        // Robolectric creates and starts the manifest's application before the test body runs, so
        // the cast holds only while StickmanApp is that class.
        StickmanApp app = (StickmanApp) RuntimeEnvironment.getApplication();
        assertSame(app, StickmanApp.sInstance);
        assertSame(app, StaticContextHolder.mCtx);
        // Each path is the failure message, so a missing folder names itself.
        for (String dir : new String[]{StickmanApp.SAVED_DIR, StickmanApp.PACKS_DIR,
                StickmanApp.CUSTOM_BG_DIR, StickmanApp.MARKERS, StickmanApp.BACKUP_SAVED_DIR}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        assertTrue(StickmanApp.getCustomItemsDir().isDirectory());
        assertTrue(StickmanApp.getCustomROItemsDir().isDirectory());
        assertNotNull(StickmanApp.getSettings().mSpeedNames);

        // commit() writes synchronously, so updateSettings reads the new values at once; the
        // skeleton colour is stored as a signed decimal string, and the assertion below expects it
        // parsed to the int 0xff0000ff.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("showGridPref", true)
                .putString("onion", StickmanApp.ONION_MODES[2])
                .putString("skeletonPref", "-16776961")
                .commit();
        app.updateSettings();

        assertTrue(StickmanApp.getSettings().mShowGrid);
        assertEquals(StickmanApp.ONION_MODES[2], StickmanApp.getSettings().mOnion);
        assertEquals(0xff0000ff, StickmanApp.getSettings().mSkeletonColor);
    }
}
