/*
 * Builds Scene objects and loads them from a path, making a loaded scene current through the
 * owning SceneManager. loadFromPath reads the scene, then compares the pack names its units
 * reference with the installed pack folders. It throws MissingPackException before anything
 * becomes current. loadFromPathAsync hands Manifest.schedule a task that loads via
 * SceneManager.loadScene, followed by a custom-pack reload task.
 */
package com.renlario.stickman;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneHelper;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.units.scene.MissingPackException;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import io.reactivex.Single;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class SceneLoader {
    private SceneManager mSceneManager;

    /**
     * Package-private, so only code in this package can create a loader bound to a SceneManager.
     */
    SceneLoader(SceneManager sm) {
        mSceneManager = sm;
    }

    public void loadEmptyScene() {
        mSceneManager.setCurrentScene(createOneFrameScene());
    }

    /**
     * Loads the scene from the given path and makes it current.
     *
     * @param path
     * @return the loaded scene
     * @throws MissingPackException if the scene uses packs that are not installed
     */
    @SuppressLint("CheckResult")
    public synchronized Scene loadFromPath(String path) throws Exception {
        final Scene scene = getSceneFromPath(path);
        Set<String> missingPacks = checkMissingPacks(scene);
        if (!missingPacks.isEmpty()) {
            // Thrown before setCurrentScene, so the previous current scene stays in place when
            // packs are missing.
            throw new MissingPackException(missingPacks);
        }

        mSceneManager.setCurrentScene(scene);
        final Manifest manifest = Manifest.getInstance();
        manifest.requestReloadCustomPack();
        return scene;
    }

    public static Scene createOneFrameScene() {
        Scene ret = new Scene(StickmanApp.getSettings());
        // Adds one frame, so currentFrame has a frame to place items on, as ItemPreview needs.
        ret.addFrame();
        return ret;
    }

    /**
     * Reads a scene from the given path without making it current.
     *
     * @param path
     * @return
     */
    @NonNull
    public Scene getSceneFromPath(String path) throws Exception {
        Scene scene = new Scene(StickmanApp.getSettings());
        SceneHelper.performLoadingFromPath(scene, path);
        return scene;
    }

    private static Set<String> checkMissingPacks(Scene scene) {
        // Collects a distinct set of scene names from all units in all frames, keeping only
        // non-empty names that contain a dot, the same rule getPacks uses for pack folders.
        Set<String> scenesFullNames = Sets.newHashSet(FluentIterable.from(scene.getFrames())
                .transformAndConcat(Frame::getUnits)
                .transform((Unit input) -> Scene.extractSceneName(input.getName()))
                .filter(input -> !TextUtils.isEmpty(input) && input.contains(".")));
        List<String> packs = ExternalPack.getPacks();


        // Whatever remains is missing; e.g. referenced {"a.pack", "b.pack"} with only "a.pack"
        // installed leaves {"b.pack"}.
        Iterables.removeAll(scenesFullNames, packs);


        return scenesFullNames;
    }

    Single<Scene> loadFromPathAsync(String path) {
        final Manifest manifest = Manifest.getInstance();
        // Hands Manifest.schedule the load task first and the custom-pack reload second.
        return manifest.schedule(new LoadSceneTask(path), new Manifest.ReloadCustomPackTask());
    }

    public static class LoadSceneTask implements Callable<Scene> {
        String mPath;

        public LoadSceneTask(String path) {
            mPath = path;
        }

        @Override
        public Scene call() throws Exception {
            // Goes through the SceneManager singleton rather than this loader's own instance.
            return SceneManager.getInstance().loadScene(mPath);
        }
    }
}
