/*
 * Keeps one process-wide current scene together with its copy-paste buffer, restore state and
 * scene loader, and offers the save, autosave, load and movie steps that act on it. Static methods
 * build RxJava streams of background names from bundled asset packs, user zip files and external
 * packs. Saves go through SceneHelper.performSave with a thumbnail and an icon bitmap, and a save
 * under a temporary tilde name feeds makeConvertingIntent, which builds the intent for
 * FramesGeneratorService. autosave and prepareCurrentMovieAsync run on other threads and read the
 * mCurrentScene field when their task runs, not when they are called.
 */
package com.renlario.stickman;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.events.CommittedOperationEvent;
import com.renlario.stickman.events.FailedOperationEvent;
import com.renlario.stickman.features.editor.widgets.StickmanViewUtils;
import com.renlario.stickman.features.share.FramesGeneratorService;
import com.renlario.stickman.state.RestoreScene;
import com.renlario.stickman.units.MovieGenerator;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneHelper;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.utils.RxUtils;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.FileUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;

public class SceneManager {


    public static final String ITEMS_DIR = "items";
    public static final String SCENES_DIR = "scenes";
    private static final String TAG = "SceneManager";
    /**
     * Created when the class loads, so getInstance returns the same object every time and never
     * builds one.
     */
    private static SceneManager sInstance = new SceneManager();

    @Nullable
    private Scene mCurrentScene;

    private RestoreScene mRestoreScene = new RestoreScene(this);
    private ExecutorService mMovieGenExecutor;

    public CopyPasteBuffer mCPBuffer = new CopyPasteBuffer();
    public SceneLoader mSceneLoader = new SceneLoader(this);

    public static synchronized SceneManager getInstance() {
        return sInstance;
    }

    private SceneManager() {
        // One thread and a SynchronousQueue that holds no tasks: while a movie is being generated,
        // a second submit has nowhere to go and throws RejectedExecutionException.
        mMovieGenExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new SynchronousQueue<>());
    }

    /**
     * Accepts null, in which case the next getCurrentScene call makes a fresh one-frame scene; the
     * copy buffer and restore state are emptied on every call, even when the same scene is set
     * again.
     */
    public void setCurrentScene(@Nullable Scene scene) {
        mCurrentScene = scene;
        mCPBuffer.clear();
        mRestoreScene.clear();
    }

    /**
     * Never returns null. A one-frame scene is created on first use; it leaves the restore state
     * alone, so a scene kept by onAppExit can still be restored into it.
     */
    @Nonnull
    public Scene getCurrentScene() {
        if (mCurrentScene == null) {
            mCurrentScene = SceneLoader.createOneFrameScene();
        }
        return mCurrentScene;
    }

    public static Observable<String> getNativePacks() {
        return Observable.just("christmas", "jungle", "newstickman", "puppet", "common", "stickman");
    }

    // gets all bg packs from ExternalPack, just names
    private static Observable<String> getPacksBackgrounds() {
        return Observable
                .fromIterable(ExternalPack.getPacks())
                .flatMap(s -> Observable.fromIterable(ExternalPack.getPackBgs(s)));
    }

    public static Observable<String> getAllBackgrounds() {
        // Bundled packs give names like "pack:file" and user zips give "usermade:name"; an
        // IOException thrown while listing assets for a pack reaches subscribers as onError.
        return getNativePacks()
                .flatMap(SceneManager::getNativeBgs)
                .mergeWith(getUserBackgrounds())
                .mergeWith(getPacksBackgrounds());
    }

    // gets user backgrounds, just names
    private static Observable<String> getUserBackgrounds() {
        File dir = new File(StickmanApp.CUSTOM_BG_DIR);
        FilenameFilter filter = (dir1, filename) -> filename.endsWith(".zip");
        // File.list returns null when the path is not a listable directory, so its result is
        // wrapped as a nullable Maybe; only a trailing ".zip" is removed, so "beach.zip" becomes
        // "usermade:beach".
        return !dir.exists() ? Observable.empty() :
                RxUtils.maybeOfNullable(new File(StickmanApp.CUSTOM_BG_DIR).list(filter))
                        .flattenAsObservable(Arrays::asList)
                        .map(s -> "usermade:" + s.replaceAll("\\.zip$",""));
    }

    // gets given native background, just names
    private static Observable<String> getNativeBgs(String pack) throws IOException {
        AssetManager am = StickmanApp.sInstance.getAssets();

        // A pack is used only if it is a folder under assets/bgs, and each file in it becomes
        // "pack:file", for example "jungle:tree.png".
        if (am.list("bgs") != null && Arrays.asList(am.list("bgs")).contains(pack)) {
            return Observable.fromArray(am.list("bgs/" + pack))
                    .map(s -> pack + ":" + s);
        } else {
            return Observable.empty();
        }
    }

    @NonNull
    private static String doSave(String userDefinedName, @Nullable Context ctx) throws Exception {
         return doSave(getInstance().getCurrentScene(), userDefinedName, ctx);
    }

    @Deprecated @NonNull
    public static String doSave(Scene scene, String userDefinedName, @Nullable Context ctx) throws Exception {
        Bitmap thumb, icon;
        // With no Context to render the scene, empty RGB_565 bitmaps of 80x80 and 100x150 are
        // saved as thumbnail and icon.
        if (ctx == null) {
            thumb = Bitmap.createBitmap(80, 80, Bitmap.Config.RGB_565);
            icon = Bitmap.createBitmap(100, 150, Bitmap.Config.RGB_565);
        } else {
            thumb = StickmanViewUtils.makeThumb(ctx, scene, 80, scene.currentFrame());
            icon = StickmanViewUtils.makeBigIcon(ctx, scene,
                    (int) ctx.getResources().getDimension(R.dimen.saved_scene_thumb_width),
                    (int) ctx.getResources().getDimension(R.dimen.saved_scene_thumb_height));
        }

        // Spaces become underscores, so "My cartoon 42" is saved as "My_cartoon_42"; the false
        // flag differs from the true that autosave passes.
        return SceneHelper.performSave(userDefinedName.replace(' ', '_'), thumb, icon, scene, false);
    }

    public static String doSave(Scene scene, String sceneUname, Bitmap thumb, Bitmap icon) throws Exception {
        return SceneHelper.performSave(sceneUname.replace(' ', '_'), thumb, icon, scene, false);
    }

    @NonNull
    public static String generateSaveName() {
        // The suffix is the clock in milliseconds modulo 1000, without padding: 123456 gives 456
        // and 123007 gives 7, so names repeat.
        return StickmanApp.sInstance.getString(R.string.my_cartoon) + " " + System.currentTimeMillis() % 1000;
    }

    public static Intent makeConvertingIntent() throws Exception {
        String name;
        // pick a temporary name that has no saved archive yet
        while (new File(StickmanApp.getSaveArchiveName((name = "~" + FileUtils.cleanFilename(generateSaveName())))).exists()) {
        }

        // A null Context saves the current scene with blank bitmaps, and the returned path becomes
        // the "path" extra.
        return makeConvertingIntent(doSave(name, null), name);
    }

    public static Intent makeConvertingIntent(String path, String originalName) throws Exception {
        Intent intent = new Intent(StickmanApp.sInstance, FramesGeneratorService.class);
        intent.putExtra("path", path);
        // Every tilde is removed, not only the leading one, so the service gets the name without
        // the temporary prefix.
        intent.putExtra("name", originalName.replace("~", ""));

        Bundle params = new Bundle();
        params.putString("share.service.destination", "sdcard");
        intent.putExtra("share_data", params);

        return intent;
    }

    public Disposable autosave(boolean killed) {
        // An empty scene is not saved; the already-completed empty subscription still gives
        // callers a Disposable.
        if (getCurrentScene().isEmpty()) { // do not save empty scene
            Log.e("killing", "autosave: empty");
            return Observable.empty().subscribe();
        }

        return Manifest.getInstance().schedule(() -> {
            // Both names start with prefixes that Scenes.SavedFilenameFilter treats as not
            // shareable.
            String name = killed ? "~killed" : "aaa_autosaved";
            // Reads mCurrentScene when the scheduled task runs, so a scene set in between is the
            // one saved; one-pixel bitmaps are used as thumbnail and icon.
            SceneHelper.performSave(name, BitmapUtils.sOnePixel, BitmapUtils.sOnePixel, mCurrentScene, true);

            // notify others about saved
            LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(new Intent("action_saved"));

            return name;
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(saveName -> {
                    EventBus.getDefault().post(new CommittedOperationEvent(saveName));
                }, ex -> {
                            // Any exception from the save or the broadcast lands here on the main
                            // thread, where the Toast can be shown.
                            ex.printStackTrace();
                            EventBus.getDefault().post(new FailedOperationEvent("Autosaving failed"));
                            Toast.makeText(StickmanApp.sInstance, "Autosaving failed", Toast.LENGTH_SHORT).show();
                        }
                );
    }

    public Future<Scene> prepareCurrentMovieAsync(int maxWidth, int maxHeight, @Nullable Handler handler) throws RejectedExecutionException {
        // The Future yields the generated Scene, or get rethrows generate's exception wrapped in
        // ExecutionException.
        return mMovieGenExecutor.submit(() -> {
            try {
                return MovieGenerator.generate(mCurrentScene, maxWidth, maxHeight, true, handler);
            } finally {
                if (handler != null) {
                    // In finally, so the handler receives SIGNAL_GENERATOR_IS_DONE whether
                    // generate returns or throws.
                    handler.obtainMessage(MovieGenerator.SIGNAL_GENERATOR_IS_DONE).sendToTarget();
                }
            }
        });
    }

    public Single<Scene> loadSceneAsync(String path) {
        return mSceneLoader.loadFromPathAsync(path);
    }

    public Scene loadScene(String path) throws Exception{
        return mSceneLoader.loadFromPath(path);
    }

    public void onAppExit() {
        mRestoreScene.onAppExit();
    }

    public void onEditorOpened() {
        if (mRestoreScene.loadIfNeeded()) {
        }
    }

}
