/*
 * Keeps the sorted list of background names shown by the chooser and turns a chosen background
 * into a usermade archive sized to the current scene. Work runs on RxJava's io scheduler, and
 * results reach Contract.View on the main thread. The view is attached in onResume, which reloads
 * the list, and detached in onPause, which also cancels a running reload. Every callback checks
 * for a null view because work started earlier can finish while the view is detached.
 */
package com.renlario.stickman.features.background.chooser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.renlario.stickman.SceneManager;
import com.renlario.stickman.features.background.BackgroundBitmapsHeap;
import com.renlario.stickman.features.background.BackgroundUtils;
import com.renlario.stickman.units.BackgroundData;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneSize;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.ZipUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Presenter {

    private static final String TAG = "bg_presenter";
    private Contract.View mView;
    /**
     * Replaced only on the main thread by updateList; the adapter reads it there through size and
     * getItem.
     */
    private List<String> mBgs = new LinkedList<>();
    /**
     * Holds the subscriptions this presenter starts for user actions.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * The running list reload, if any. It is cancelled on pause and started again on resume.
     */
    private Disposable mListDisposable;

    public void onResume(Contract.View view) {
        mView = view;
        updateList();
    }

    public void onPause() {
        mView = null;
        if (mListDisposable != null) {
            mListDisposable.dispose();
        }
    }

    /**
     * Saves the picked image off the main thread and then reloads the list; errors are only
     * logged, so the view gets no message.
     */
    void onImagePicked(Uri uri) {
        mDisposables.add(Single.just(uri)
                .subscribeOn(Schedulers.io())
                .map(u -> savePickedImageAsBg(u))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> updateList(), throwable -> Log.e(TAG, "bg", throwable)));
    }

    void onUserDrawn(Intent data) {
        boolean good = false;
        String name = null;
        // The drawing is accepted only when the "path" extra names an existing file and "name" is
        // non-empty; otherwise the result is dropped with a log line.
        if (data.hasExtra("path") && new File(data.getStringExtra("path")).exists()) {
            name = data.getStringExtra("name");
            if (!TextUtils.isEmpty(name)) {
                good = true;
            }
        }
        if (!good) {
            Log.d(TAG, "extras error");
            return;
        }
        String bgName = "usermade:" + name;
        BackgroundUtils.sAsyncThumbsCache.remove(bgName); // remove from here to regenerate
        // doOnSuccess comes before observeOn, so updateList is called on the io thread, though its
        // own observeOn still applies the new list on the main thread. A null from processUsermade
        // makes map signal an error, which arrives here as onError.
        mDisposables.add(processBackground(bgName)
                .doOnSuccess(s -> updateList())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    if (mView != null) {
                        mView.onBgCreated(s);
                    }
                }, throwable -> {
                    if (mView != null) {
                        mView.onError("Error");
                    }
                }));
    }

    private void updateList() {
        // Cancels the previous reload, so an older, slower result cannot overwrite a newer one.
        if (mListDisposable != null) {
            mListDisposable.dispose();
        }
        mListDisposable = SceneManager.getAllBackgrounds()
                .collectInto(new LinkedList<String>(), (strings, s) -> strings.add(s))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(strings -> {
                    // Clear, fill and sort happen together on the main thread, so the adapter
                    // never sees a partly filled list.
                    mBgs.clear();
                    mBgs.addAll(strings);
                    Collections.sort(mBgs, new BackgroundUtils.BgComparator());
                    if (mView != null) {
                        mView.updateUI();
                    }
                }, (e) -> Log.e(TAG, "bgs", e));
    }

    void onBgClicked(String bgName) {
        if (mView != null) {
            // Progress is turned off on both success and error; if the view has been detached by
            // then, neither callback touches it.
            mView.toggleProgress(true);
        }
        mDisposables.add(processBackground(bgName)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> {
                    if (mView != null) {
                        mView.onBgSelected(t);
                        mView.toggleProgress(false);
                    }
                },
                    throwable -> {
                        if (mView != null) {
                            mView.onError("Cannot process the background " + bgName);
                            mView.toggleProgress(false);
                        }
                    }
                ));
    }

    void delete(String s) {
        // Removes the archive file and reloads the list, so the grid drops the entry.
        new File(BackgroundData.makePathToUsermade(s)).delete();
        updateList();
        Log.d(TAG, "Deleted " + s);
    }

    void info(String s) {
        BackgroundUtils.BgMeta meta = BackgroundUtils.getMeta(s);
        StringBuilder builder = new StringBuilder();
        // A missing meta record shows "No data" instead of an author.
        if (meta == null) {
            builder.append("No data");
        } else {
            builder.append(meta.author);
        }
        if (mView != null) {
            mView.showBgInfo(builder.toString());
        }
    }

    private Single<String> processBackground(String bgString) {
        return Single.just(bgString)
                .subscribeOn(Schedulers.io())
                .map(s -> {
                    // The scene size is read when the Single runs on the io thread, not when it is
                    // built.
                    SceneSize ss = SceneManager.getInstance().getCurrentScene().mSize;
                    switch (BackgroundData.getBgType(s)) {
                        case BG_EMBEDDED:
                            return processEmbeddedBg(s, ss.w, ss.h);
                        case BG_PACK:
                            return processPackBg(s, ss.w, ss.h);
                        case BG_USER_MADE:
                            return processUsermade(s, ss.w, ss.h);
                        // Any other type throws, and the subscriber receives that as an error.
                        default:
                            throw new IllegalArgumentException();
                    }
                });
    }

    /**
     * Returns the input name unchanged when the archive has no bg.svg. Otherwise it renders the
     * SVG at the scene size and stores it under a size name, for example "forest" at 1280x720
     * becomes "forest_1280x720", and returns the name given back by wrapBitmapIntoArchive. Any
     * failure is printed and yields null.
     */
    private static String processUsermade(String intentBg, int width, int height) {
        try {
            String bgName = Scene.extractOwnName(intentBg);
            String pathToUsermade = BackgroundData.makePathToUsermade(bgName);
            if (!ZipUtils.hasFile(pathToUsermade, "bg.svg")) return intentBg; // only vector backgrounds are rasterized
            String sizeName = bgName + "_" + width + "x" + height;
            String svgDataString = ZipUtils.fetchFileAsByteArray(pathToUsermade, "bg.svg").toString("UTF-8");
            Bitmap bitmap = BitmapUtils.rasterizeSvgFromString(svgDataString, width, height, -1);
            String resultBgString = BackgroundUtils.wrapBitmapIntoArchive(bitmap, null, sizeName, true, Bitmap.CompressFormat.PNG);
            // Evicts the thumbnail and bitmap cached under the result name, so an older render at
            // the same size is not shown in place of the new one.
            BackgroundUtils.sAsyncThumbsCache.remove(resultBgString);
            BackgroundBitmapsHeap.getInstance().remove(resultBgString);
            return resultBgString;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Example: scene "city" and background "night" at 800x600 give "usermade:city_night_800x600".
     * The pack archive is copied only when that size is not cached yet, so later picks reuse the
     * copy.
     */
    private static String processPackBg(String bgName, int width, int height) {
        // usermade:sceneName_bgName_WxH
        String sceneName = Scene.extractSceneName(bgName);
        String bg = Scene.extractOwnName(bgName);
        String sizeName = sceneName + "_" + bg + "_" + width + "x" + height;
        String sizeBgName = "usermade:" + sizeName;
        if (!BackgroundUtils.isCached(sizeName)) { // extract bg to customs if needed
            BackgroundUtils.copyArchiveToCustomsDir(BackgroundData.pathToExternalPackZip(bgName), sizeName, true);
        }
        return sizeBgName;
    }

    /**
     * Renders an embedded background at the given size and stores it as a usermade one.
     * @return the usermade name of the sized background
     */
    public static String processEmbeddedBg(String intentBgName, int w, int h) throws IOException {
        String sceneName = Scene.extractSceneName(intentBgName);
        String bg = Scene.extractOwnName(intentBgName);
        // Example: scene "common" and background "sky" at 800x600 give
        // "usermade:common_sky_800x600".
        String sizeName = sceneName + "_" + bg + "_" + w + "x" + h;
        String resultBgName = "usermade:" + sizeName;
        if (BackgroundUtils.isCached(sizeName)) {
            // already populated
            return resultBgName;
        }

        String pathToOwn = BackgroundData.makePathToOwn(sceneName, bg);
        Bitmap b = null;

        // common backgrounds are vector, the others are raster images
        if ("common".equals(Scene.extractSceneName(intentBgName))) {
            b = BitmapUtils.rasterizeSvgFromAssets(pathToOwn + "/bg.svg", w, h, -1);
        } else {
            // Non-common backgrounds are tried as bg.png first and fall back to bg.jpg when the
            // png is not found.
            try {
                b = BitmapUtils.getReasonableBitmapFromAssets(pathToOwn +
                        "/bg.png", w, h, Bitmap.Config.ARGB_8888);
            } catch (FileNotFoundException e) {
                b = BitmapUtils.getReasonableBitmapFromAssets(pathToOwn +
                        "/bg.jpg", w, h, Bitmap.Config.ARGB_8888);
            }
        }

        // The original embedded background's thumbnail is stored with the rendered bitmap; the
        // returned name is built locally rather than taken from this call.
        BackgroundUtils.wrapBitmapIntoArchive(b, BackgroundData.getThumb(intentBgName, null), sizeName, true, Bitmap.CompressFormat.PNG);
        return resultBgName;
    }

    /**
     * Scales the picked image to the scene size and stores it as a background.
     */
    private String savePickedImageAsBg(Uri uri) {
        int w = SceneManager.getInstance().getCurrentScene().mSize.w;
        int h = SceneManager.getInstance().getCurrentScene().mSize.h;
        Bitmap picked = BitmapUtils.getReasonableBitmap(uri, w, h, Bitmap.Config.ARGB_8888);
        // The current time in milliseconds names the new background, so separate picks get
        // distinct names unless two happen within the same millisecond.
        String bgName = "" + System.currentTimeMillis();
        return BackgroundUtils.wrapBitmapIntoArchive(picked, null, bgName, false, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Read by the adapter on the main thread.
     */
    public int size() {
        return this.mBgs.size();
    }

    public String getItem(int pos) {
        return mBgs.get(pos);
    }
}
