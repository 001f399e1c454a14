/*
 * Robolectric tests of scene persistence through SceneManager. They save a two-frame scene and
 * load it back, keep a scene at app exit and restore it in a new manager, refuse a scene whose
 * pack was deleted, and list saved archives through Scenes.collect. Scenes are compared as
 * Fixtures.describe text, so each check covers every unit's name, arrangement, flip and scale, and
 * every point's position, rotation limits and kinematic stop. freshProcess builds a second
 * SceneManager through its private constructor. collect idles the main looper until the list
 * callback has delivered its names.
 */
package com.renlario.stickman;

import static com.renlario.stickman.Fixtures.awaitQueue;
import static com.renlario.stickman.Fixtures.describe;
import static com.renlario.stickman.Fixtures.insert;
import static com.renlario.stickman.Fixtures.newScene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.renlario.stickman.artifacts.Scenes;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.units.scene.MissingPackException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Saving, loading, restoring after a kill and listing saved scenes. */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

    /** Two frames with a native and an installed-pack figure, one joint limited and moved. */
    private static Scene sceneToSave() throws Exception {
        Scene scene = newScene();
        insert(scene, "stickman:stickman", 200, 200);
        Unit robot = insert(scene, "sample.pack:robot", 350, 220);
        // Point 3 gets non-default limits and a kinematic stop, so a round trip has to carry those
        // fields as well as positions.
        UPoint elbow = robot.findPointById(3);
        elbow.setConstrained(true);
        elbow.setMinRotation(-0.5f);
        elbow.setMaxRotation(0.25f);
        elbow.mKinematicStop = true;
        // The second frame's stickman is moved and flipped so the two frames differ and both must
        // be stored separately.
        scene.addFrame();
        Unit moved = Fixtures.unit(scene.currentFrame(), "stickman:stickman");
        moved.move(moved.findPointById(4), 120, 260);
        moved.flip();
        return scene;
    }

    private static String save(Scene scene, String name) throws Exception {
        // One 80x80 bitmap serves as both thumbnails passed to doSave.
        Bitmap thumb = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        return SceneManager.doSave(scene, name, thumb, thumb);
    }

    /** A SceneManager as a restarted process has it: no current scene yet. */
    private static SceneManager freshProcess() throws Exception {
        Constructor<SceneManager> c = SceneManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    @Test
    public void savedSceneLoadsBackEqualInFramesAndUnits() throws Exception {
        Scene scene = sceneToSave();
        String path = save(scene, "my scene");
        // The space in "my scene" becomes an underscore in the archive name that doSave returns.
        assertEquals(new File(StickmanApp.getSaveArchiveName("my_scene")).getAbsolutePath(), path);

        Scene loaded = SceneManager.getInstance().loadScene(path);

        // Loading also makes the loaded scene the current one.
        assertSame(loaded, SceneManager.getInstance().getCurrentScene());
        assertEquals(describe(scene), describe(loaded));
        // The edge weight read from the robot's assets has to survive the round trip.
        assertEquals(2, loaded.getEdgeWeight("sample.pack:robot", 0, 1, 0, false));
    }

    @Test
    public void sceneKeptAtExitIsRestoredWhenEditorOpensAfterKill() throws Exception {
        // Waits for the startup work queued by the app before a saved scene is read.
        awaitQueue();
        SceneManager before = freshProcess();
        before.loadScene(StickmanApp.getSaveArchiveName("demo_stickman"));
        // onAppExit writes the current scene to the "~killed" archive. The awaitQueue after it
        // lets queued work finish before the file is checked.
        before.onAppExit();
        awaitQueue();
        File killed = new File(StickmanApp.getSaveArchiveName("~killed"));
        assertTrue(killed.isFile());

        SceneManager after = freshProcess();
        // The new manager's first read of the current scene comes before onEditorOpened, which
        // then replaces it with the kept one.
        after.getCurrentScene();
        after.onEditorOpened();

        assertEquals(describe(before.getCurrentScene()), describe(after.getCurrentScene()));
        assertEquals(2, after.getCurrentScene().getFramesNumber());
        // Restoring consumes the kept archive, so it is not restored a second time.
        assertFalse(killed.exists());
    }

    @Test
    public void loadingSceneWhosePackIsNotInstalledThrowsMissingPack() throws Exception {
        String path = save(sceneToSave(), "uses_robot");
        // A known current scene is set first, so the test can check that a failed load leaves it
        // in place.
        Scene current = SceneLoader.createOneFrameScene();
        SceneManager.getInstance().setCurrentScene(current);
        // The pack is deleted and the catalogue reloaded as one scheduled batch, and the test
        // waits for both.
        Manifest.getInstance().schedule(new Manifest.DeletePackTask("sample.pack"), new Manifest.ReloadAllTask())
                .blockingGet();
        try {
            SceneManager.getInstance().loadScene(path);
            fail("loaded a scene whose pack is gone");
        } catch (MissingPackException e) {
            // The exception lists exactly the packs the scene needs that are not installed.
            assertEquals(Collections.singleton("sample.pack"), e.mMissedPacks);
        }
        assertSame(current, SceneManager.getInstance().getCurrentScene());
    }

    @Test
    public void savedScenesAreListedNewestFirstWithoutHiddenOnes() throws Exception {
        Scene scene = sceneToSave();
        // The times give the order newer (now), demo_stickman (-100 s), older (-200 s),
        // aaa_autosaved (-300 s). This is unlike the alphabetical order, which would put
        // aaa_autosaved first.
        long now = System.currentTimeMillis();
        new File(save(scene, "older")).setLastModified(now - 200_000);
        new File(save(scene, "newer")).setLastModified(now);
        new File(save(scene, "aaa_autosaved")).setLastModified(now - 300_000);
        new File(StickmanApp.getSaveArchiveName("demo_stickman")).setLastModified(now - 100_000);

        assertEquals(Arrays.asList("newer", "demo_stickman", "older", "aaa_autosaved"), collect(false));
        // With shareable set, the list leaves out demo_stickman and aaa_autosaved.
        assertEquals(Arrays.asList("newer", "older"), collect(true));
    }

    private static List<String> collect(boolean shareable) throws Exception {
        // Scenes.collect answers through a callback, so the list is handed back through a
        // reference that the polling loop below watches.
        AtomicReference<List<String>> names = new AtomicReference<>();
        Scenes.collect(shareable, items -> {
            List<String> list = new ArrayList<>();
            for (Scenes.Item item : items) {
                list.add(item.mName);
            }
            names.set(list);
        }, e -> fail(e.toString()));
        // Polls up to 500 x 10 ms, idling the main looper each time. If the callback never runs,
        // null is returned and the caller's assertEquals fails.
        for (int i = 0; i < 500 && names.get() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return names.get();
    }
}
