/*
 * Lists saved .ats scenes in StickmanApp.SAVED_DIR, newest first, as name and file pairs.
 * makeScenesObservable filters names with SavedFilenameFilter and sorts them by modification time.
 * collect copies the result into the shared mScenes list for its caller, while checkForShareable
 * only records in hasShareable whether any shareable scene exists.
 */
package com.renlario.stickman.artifacts;

import android.support.annotation.NonNull;
import android.util.Log;

import com.renlario.stickman.StickmanApp;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class Scenes {
    /**
     * Refilled by collect on the main thread, and its success callback receives this same list
     * instance.
     */
    public static final List<Item> mScenes = new LinkedList<>();
    private static String TAG = "scenesArtifact";
    /**
     * Set from an io thread by checkForShareable, and false until its first result arrives.
     */
    public static AtomicBoolean hasShareable = new AtomicBoolean(false);

    public static class Item {
        public String mName;
        public File mFile;

        public Item(File file, String name) {
            mFile = file;
            mName = name;
        }
    }

    private static Single<List<Item>> makeScenesObservable(boolean shareable) {
        // The directory is listed and the filter built here, on the calling thread, as the chain
        // is assembled; subscribeOn in the callers moves only the mapping, sorting and collecting.
        // "hero.ats" becomes an Item named "hero".
        return
                Observable.fromArray(new File(StickmanApp.SAVED_DIR).list(new SavedFilenameFilter(shareable)))
                        .map(sceneName -> new Item(new File(StickmanApp.SAVED_DIR, sceneName), sceneName.replace(".ats", "")))
                        .sorted(new LastModifiedComparator())
                        .collect(LinkedList::new, List::add);
    }

    public static Disposable collect(
            boolean shareable,
            @NonNull Consumer<List<Item>> onSuccess,
            @NonNull Consumer<Throwable> onFailure) {
        // Errors from the listing chain or from the copy reach onFailure on the main thread, and
        // disposing the result stops delivery.
        return makeScenesObservable(shareable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(items -> {
                    mScenes.clear();
                    mScenes.addAll(items);
                    return mScenes;
                })
                .subscribe(onSuccess, onFailure);
    }

    /**
     * Recollects the shareable scenes in the background on every call and updates hasShareable.
     */
    public static void checkForShareable() {
        // The Disposable is not kept, so the check cannot be cancelled; errors are only logged and
        // leave hasShareable as it was.
        makeScenesObservable(true)
                .subscribeOn(Schedulers.io())
                .subscribe(scenes -> {
                    hasShareable.set(scenes.size() != 0);
                }, e -> Log.e(TAG, "collecting ", e));
    }

    private static class SavedFilenameFilter implements FilenameFilter {
        private Set<String> mDemos;
        private boolean mOnlyShareable;

        SavedFilenameFilter(boolean onlyShareable) {
            mOnlyShareable = onlyShareable;
            // Demo names are loaded only for the shareable filter, the only mode in which accept
            // reads them.
            if (mOnlyShareable) mDemos = StickmanApp.getDemos();
        }

        @Override
        public boolean accept(File dir, String name) {
            // For example "~tmp.ats", "best_run.ats" and "notes.txt" are all rejected in both
            // modes.
            boolean thisIsForeign = name.startsWith("~")
                    || name.startsWith("best_")
                    || !name.endsWith(".ats");

            if (!mOnlyShareable) {
                return !thisIsForeign;
            }

            boolean namesNotDemo = !(name.startsWith("~killed")
                    || name.startsWith("aaa_autosaved") || mDemos.contains(name));

            return !thisIsForeign && namesNotDemo;
        }
    }

    private static class LastModifiedComparator implements Comparator<Item> {
        @Override
        public int compare(Item a, Item b) {
            // The arguments are swapped to sort newest first: with b modified at 2000 and a at
            // 1000 the result is positive, so a goes after b.
            return Long.compare(b.mFile.lastModified(), a.mFile.lastModified());
        }
    }
}
