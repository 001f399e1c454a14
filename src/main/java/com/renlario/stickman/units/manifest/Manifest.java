/*
 * Holds the in-memory index of loaded packs and their items. It also serialises every load, query,
 * search and delete through one worker thread, so tasks run one at a time in submission order.
 * Callers get Singles that wait for the queued result on a second thread. A full reload collects
 * external, native and custom packs, swaps them into mPacks under the Manifest monitor, applies
 * unlocks and rebuilds mAllItems keyed by full name. Custom items come from .ati files in a
 * writable and a read-only directory.
 */
package com.renlario.stickman.units.manifest;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.ExternalPack;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.units.SceneHelper;
import com.renlario.stickman.units.manifest.pack.Pack;
import com.renlario.stickman.units.manifest.pack.UserDefinedPack;
import com.renlario.stickman.utils.DbUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton, provides interface to get {@link Pack}s
 * All operations with {@link Pack}s held here, each method dispatch it's task to a queue.
 * <p>
 * Custom (User Defined) items and packs locates in special directories,
 * with a special file format ('.ati' Zipped).
 * <p>
 * See {@link Pack}, {@link Item}.
 */
public class Manifest {
    public static final String PACK_COMMON = "common";

    /**
     * Name of the pack that holds custom items. It is also the prefix of every CUSTOM item's full
     * name, e.g. "@:robot".
     */
    public static final String PACK_CUSTOM_ITEMS = "@";
    public static final String PACK_USER_DEFINED = "~userpack";

    /**
     * Read from app resources when the class loads, so StickmanApp.sInstance must exist before
     * Manifest is first touched.
     */
    public static String CUSTOM_DIR_NAME = StickmanApp.sInstance.getString(R.string.custom);
    public static final String QUEUE_TAG = "manif_queue";

    static final String TAG = "Stickman.Manif";

    private static Manifest sInstance = new Manifest();
    /**
     * The single worker: every task passed to schedule runs here, one after another, so reloads,
     * queries and deletes never overlap and finish in the order they were submitted.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * The returned Singles block on Future.get on this thread, so waiting occupies neither the
     * worker nor the subscriber's thread.
     */
    public Scheduler mWaiter = Schedulers.from(Executors.newSingleThreadExecutor());

    /**
     * Keyed by pack mName.
     */
    public Map<String, Pack> mPacks = new HashMap<>();
    /**
     * Keyed by Item.makeFullName; read by findItemByFullName under the Manifest monitor.
     */
    public Map<String, Item> mAllItems = new HashMap<>();

    public static synchronized Manifest getInstance() {
        return sInstance;
    }

    private Manifest() {
    }

    /**
     * Emits the number of packs in mPacks after the reload.
     */
    public Single<Integer> requestReload() {
        return schedule(new ReloadAllTask());
    }

    public Single<Pack> requestReloadCustomPack() {
        return schedule(new ReloadCustomPackTask());
    }

    /**
     * Removes or moves the item's file, then queues a custom-pack refresh; the Boolean is emitted
     * only after that refresh has also run.
     */
    public Single<Boolean> requestDeletingItem(Item item, boolean itemInUse) {
        return schedule(new DeleteItemTask(item, itemInUse), new ReloadCustomPackTask());
    }

    public Single<Collection<Pack>> queryPacks(Query query) {
        return schedule(new QueryTask(query));
    }

    public Single<Collection<Item>> search(String searchString) {
        return schedule(new SearchTask(searchString));
    }

    /**
     * The task is submitted at once, so it runs even if the Single is never subscribed;
     * subscribing only waits for it. A task's exception reaches the subscriber wrapped in
     * ExecutionException.
     */
    public synchronized <T> Single<T> schedule(Callable<T> task) {
        Future<T> future = mExecutor.submit(task);
        return Single.fromCallable(future::get).subscribeOn(mWaiter);
    }

    // both tasks go to the queue; the result of the first is emitted once the second is done
    public synchronized <T, E> Single<T> schedule(Callable<T> task, Callable<E> afterTask) {
        // Both submissions happen inside one synchronized call, so no other schedule call can
        // queue a task between them.
        Future<T> future = mExecutor.submit(task);
        Future<E> afterFuture = mExecutor.submit(afterTask);
        return Single.fromCallable(() -> {
            // Waiting on the later task first means the result is emitted only after the follow-up
            // task's work is in place; because the queue is ordered, the first future is already
            // done by then.
            afterFuture.get();
            return future.get();
        }).subscribeOn(mWaiter);
    }

    /**
     * Setting mFullName is what makes isAvailable true for items whose manifest entry had no
     * fullname attribute.
     */
    private void doUnlockPack(String packname) {
        Pack pack = getPack(packname);
        for (Item item : pack.items()) {
            item.setFullName();
        }
    }

    /**
     * Names with no loaded pack are dropped. The result is a set, so a repeated name yields one
     * pack.
     */
    private Set<Pack> getPacks(Collection<String> packNames) {
        return FluentIterable.from(packNames).transform(mPacks::get).filter(Manifest::nonNull).toSet();
    }

    /**
     * Case-insensitive prefix match on either the system or the human name: "ro" matches "Robot"
     * but not "Hero". The text is quoted, so regex characters match literally. Blank input gives
     * an empty list, and hidden or read-only items are never returned.
     */
    private static List<Item> doSearch(String csequence) {
        if (TextUtils.isEmpty(csequence.trim())) return Collections.emptyList();

        Predicate<Item> predicate = item -> {
            Pattern pattern = Pattern.compile(Pattern.quote(csequence.toLowerCase().trim()) + ".*");
            return pattern.matcher(item.mSystemName.toLowerCase()).matches()
                    || pattern.matcher(item.mHumanName.toLowerCase()).matches();
        };

        return FluentIterable.from(Manifest.getInstance().allItems())
                .filter(item -> !item.mHidden)
                .filter(item -> !item.mReadOnly)
                .filter(predicate).toList();
    }

    /**
     * Flattens every pack's items into one set. Item equality is by full name, so items with the
     * same full name in different packs collapse into one.
     */
    private Iterable<Item> allItems() {
        return FluentIterable.from(mPacks.entrySet()).transform(Map.Entry::getValue)
                .filter(Manifest::nonNull).transformAndConcat(Pack::items).toSet();
    }

    public Pack getPack(String packname) {
        return mPacks.get(packname);
    }

    /**
     * Builds the new pack map separately, then swaps it in under the Manifest monitor, so
     * findItemByFullName never sees a half-filled map. Packs are collected external, then native,
     * then custom, keyed by mName, so a later pack with the same name replaces an earlier one. If
     * any source fails, the error is only logged and mPacks keeps its old contents.
     */
    private int doReload() {
        Observable<Pack> extpacks = Observable.fromIterable(ExternalPack.getPacks())
                .map(ManifestHelper::obtainExternalPack);
        Observable<Pack> nativepacks = SceneManager.getNativePacks()
                .map(ManifestHelper::obtainNativePack);
        // Observable.just evaluates its argument right away, so the custom directories are
        // scanned, and their items put into mAllItems, before the other sources are read.
        Observable<Pack> custompack = Observable.just(obtainCustomPack());

        Manifest manifest = this;
        extpacks
                .concatWith(nativepacks)
                .concatWith(custompack)
                .collectInto(new HashMap<String, Pack>(), (ret, value) -> ret.put(value.mName, value))
                .subscribe(map -> {
                    synchronized (manifest) {
                        manifest.mPacks.clear();
                        manifest.mPacks.putAll(map);
                        for (Pack pack : manifest.mPacks.values()) {
                            // Unlocking only fills mFullName; the rebuild below keys by
                            // makeFullName, so it does not depend on unlock state.
                            unlockIfNeeded(pack);
                        }

                        // Keys are recomputed from type, pack and system name rather than read
                        // from mFullName, which stays null for locked items with no fullname
                        // attribute.
                        manifest.mAllItems.clear();
                        for (Item item : manifest.allItems()) {
                            manifest.mAllItems.put(item.makeFullName(), item);
                        }
                    }
                }, e -> Log.e(TAG, "manifest", e))
                .dispose();

        // Read after the swap, so after a failed load this is the previous pack count.
        return mPacks.size();
    }

    private void unlockIfNeeded(Pack pack) {
        boolean unlocked = DbUtils.isUnlocked(StickmanApp.sInstance, pack.mName);
        if (unlocked) {
            doUnlockPack(pack.mName);
        }
    }

    public long countItems() {
        Iterable<Item> iter = allItems();
        return FluentIterable.from(iter).size();
    }

    /**
     * Builds a fresh custom pack for a full reload; the no-argument updateCustomPack instead
     * refills the pack already held in mPacks.
     */
    private Pack obtainCustomPack() {
        // query custom
        Pack customPack = new Pack(PACK_CUSTOM_ITEMS, true);
        updateCustomPack(customPack);

        return customPack;
    }

    /**
     * Needs a finished full reload, since getPack returns null until the custom pack is in mPacks.
     */
    private Pack updateCustomPack() {
        Pack customPack = getPack(PACK_CUSTOM_ITEMS);
        updateCustomPack(customPack);

        return customPack;
    }

    /**
     * Each .ati file in the writable custom dir, then in the read-only one, becomes a CUSTOM item.
     * All of them are folded into the given pack under one directory and added to mAllItems. A
     * file present in both dirs yields two equal items, and the read-only one is put into
     * mAllItems last.
     */
    private void updateCustomPack(Pack customPack) {
        List<Item> customItems = new LinkedList<>();

        // e.g. "hero.ati" passes; "~hero.ati" and "hero.zip" are skipped.
        FilenameFilter zipsFilter = (dir, name) -> name.endsWith(".ati") && !name.startsWith("~");
        Observable.fromArray(StickmanApp.getCustomItemsDir().list(zipsFilter))
                .concatWith(Observable.fromArray(StickmanApp.getCustomROItemsDir().list(zipsFilter)))
                .map(name -> makeCustomItemByName(name.replace(".ati", "")))
                .subscribe(customItems::add, Throwable::printStackTrace)
                .dispose();

        HashMap<String, Dir> dirs = new HashMap<>();
        // Matches the mDir that makeCustomItemByName gives every custom item.
        dirs.put(CUSTOM_DIR_NAME, new Dir(CUSTOM_DIR_NAME));

        customPack.fold(customItems, dirs);

        // Same monitor that findItemByFullName and doReload use for mAllItems.
        synchronized (this) {
            for (Item item : customItems) {
                mAllItems.put(item.makeFullName(), item);
            }
        }
    }

    /**
     * Order matters. Type and pack must be set before setFullName and updateReadOnlyStatus, which
     * read them, and before readMeta, which opens the file at getFullPath. readMeta may then
     * replace the human name with the name stored in the file's metadata.
     */
    @NonNull
    public static Item makeCustomItemByName(String name) {
        Item item = new Item();
        item.mType = Item.TYPE.CUSTOM;
        item.mPackName = PACK_CUSTOM_ITEMS;
        item.mDir = CUSTOM_DIR_NAME;

        item.mSystemName = name;
        item.mHumanName = item.mSystemName;
        item.setFullName();
        item.updateReadOnlyStatus();
        ManifestHelper.readMeta(item);
        return item;
    }

    /**
     * The name goes through SceneHelper.removeNumber before lookup, so a name carrying a number
     * resolves to the same item; null when nothing matches.
     */
    public synchronized Item findItemByFullName(String fullName) {
        return mAllItems.get(SceneHelper.removeNumber(fullName));
    }


    private static boolean nonNull(Object obj) {
        return obj != null;
    }

    private void print() {
        for (String packname : mPacks.keySet()) {
            Pack pack = mPacks.get(packname);
            Log.d(TAG, " -------- PACK " + pack);
            for (IItem item : pack.mContent) {
                Log.d(TAG, "item " + item.toString());
            }
        }
    }

    public interface IItem {
    }

    /**
     * Equality and hash use only the directory name, so Dirs collected in maps or sets merge by
     * name.
     */
    public static class Dir implements IItem {
        public List<Item> mItems = new LinkedList<>();
        public String mDirName;

        public Dir(String dirName) {
            mDirName = dirName;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Dir) {
                return mDirName.equals(((Dir) obj).mDirName);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return mDirName.hashCode();
        }
    }


    /**
     * Identity is the full name from makeFullName, so two items that derive the same full name are
     * equal wherever they were loaded from.
     */
    public static class Item implements IItem {

        public enum TYPE {
            OWN,
            COMMON,
            CUSTOM,
            EXTERNAL
        }

        public String mSystemName;
        public String mHumanName;
        /**
         * Null until setFullName runs or the manifest's fullname attribute supplies it;
         * isAvailable treats null as not available.
         */
        public String mFullName;
        public String mAuthor;
        public String mPackName;
        public TYPE mType = TYPE.OWN;
        public boolean mIsFaceable = false;
        public boolean mMultiframed = false;
        public boolean mDefaultKinematics = false;
        public String mDir = "";
        public float mScale = 1.0f;
        /**
         * Replaced by readMeta only when the metadata holds a positive face length.
         */
        public int mFaceLength = 100;
        public boolean mHidden = false;
        public boolean mReadOnly = false;

        Item() {
        }

        @Override
        public int hashCode() {
            return makeFullName().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Item) {
                return makeFullName().equals(((Item) obj).makeFullName());
            } else {
                return false;
            }
        }

        public String getFullName() {
            return mFullName;
        }

        public boolean isAvailable() {
            return getFullName() != null;
        }

        void setFullName() {
            mFullName = makeFullName();
        }

        /**
         * Examples: COMMON "tree" gives "tree"; OWN or EXTERNAL "tree" in pack "city" gives
         * "city:tree"; CUSTOM always gives "@:tree", whatever mPackName holds.
         */
        @NonNull
        public String makeFullName() {
            switch (mType) {
                case COMMON:
                    return mSystemName;
                case OWN:
                case EXTERNAL:
                    return mPackName + ":" + mSystemName;
                case CUSTOM:
                    return PACK_CUSTOM_ITEMS + ":" + mSystemName;
                default:
                    throw new IllegalStateException();
            }
        }

        /**
         * COMMON and OWN give asset paths with the number removed and no extension; EXTERNAL and
         * CUSTOM give file paths ending in .ati. For CUSTOM the writable copy wins when it exists;
         * otherwise the read-only path is returned whether or not a file is there.
         */
        @NonNull
        public String getFullPath() {
            switch (mType) {
                case COMMON:
                    return "items/" + SceneHelper.removeNumber(mSystemName);
                case OWN:
                    return "scenes/" + mPackName + "/" + SceneHelper.removeNumber(mSystemName);
                case EXTERNAL:
                    return ExternalPack.getPath(mPackName, ExternalPack.ASSET.ITEMS) + "/" + mSystemName + ".ati";
                case CUSTOM:
                    File file = new File(StickmanApp.getCustomItemsDir() + "/" + mSystemName + ".ati");
                    return file.exists() ? file.getAbsolutePath() : StickmanApp.getCustomROItemsDir() + "/" + mSystemName + ".ati";
                default:
                    throw new IllegalStateException();
            }
        }

        /**
         * Read-only only when the writable file is missing and the read-only one exists; if both
         * exist the item stays writable, matching the choice in getFullPath.
         */
        void updateReadOnlyStatus() {
            if (mType != TYPE.CUSTOM) return;
            File writable = new File(StickmanApp.getCustomItemsDir() + "/" + mSystemName + ".ati");
            File readonly = new File(StickmanApp.getCustomROItemsDir() + "/" + mSystemName + ".ati");
            mReadOnly = !writable.exists() && readonly.exists();
        }

        @Override
        public String toString() {
            return makeFullName();
        }
    }


    private class QueryTask implements Callable<Collection<Pack>> {
        private final String TAG = "queryTask";
        Query mQuery;

        QueryTask(Query query) {
            mQuery = query;
        }

        @Override
        public Collection<Pack> call() {
            // Returns a copy of the map's values, so a later reload does not change its
            // contents.
            if (mQuery.isEmpty()) return new LinkedList<>(mPacks.values());

            // A user-defined pack query is answered with a pack built by UserDefinedPack.make, not
            // one looked up in mPacks.
            if (mQuery.isUserDefinedPack()) {
                return Collections.singleton(UserDefinedPack.make());
            } else {
                return getPacks(mQuery.getRequestedPacks());
            }
        }

        @Override
        public String toString() {
            return TAG;
        }
    }

    private static class SearchTask implements Callable<Collection<Item>> {
        String mSearchString;

        SearchTask(String searchString) {
            mSearchString = searchString;
        }

        @Override
        public Collection<Item> call() {
            return Manifest.doSearch(mSearchString);
        }
    }

    /**
     * Asynchronous manifest reloader.
     * {@link ReloadAllTask#toString()} returns a tag of the task.
     */
    public static class ReloadAllTask implements Callable<Integer> {
        private final String TAG = "reloadAllTask";

        @Override
        public Integer call() {
            long start = System.currentTimeMillis();
            int numpacks = Manifest.getInstance().doReload();
            // Posted from the worker thread after doReload returns, including when loading failed
            // and only an error was logged.
            EventBus.getDefault().post(new ManifestUpdateEvent());
            return numpacks;
        }

        @Override
        public String toString() {
            return TAG;
        }
    }

    /**
     * Asynchronous manifest reloader (custom packs only).
     * {@link ReloadCustomPackTask#toString()} returns a tag of the task.
     */
    public static class ReloadCustomPackTask implements Callable<Pack> {
        private final String TAG = "reloadCustomTask";

        @Override
        public Pack call() {
            long start = System.currentTimeMillis();
            // Refills the existing custom pack; unlike a full reload, it posts no
            // ManifestUpdateEvent.
            return Manifest.getInstance().updateCustomPack();
        }

        @Override
        public String toString() {
            return TAG;
        }
    }

    public static class DummyTask implements Callable<Integer> {
        @Override
        public Integer call() throws Exception {
            return 0;
        }
    }

    /**
     * Task.call() returns 0.
     */
    public static class DeletePackTask implements Callable<Integer> {
        private String mPackName;

        public DeletePackTask(String packName) {

            mPackName = packName;
        }

        @Override
        public Integer call() throws Exception {
            ExternalPack.doDeletePack(mPackName);
            return 0;
        }
    }

    public static class DeleteItemTask implements Callable<Boolean> {
        private final String TAG = "deleteTask";
        Item mItem;
        boolean mInUse;

        DeleteItemTask(Item item, boolean inUse) {
            mItem = item;
            mInUse = inUse;
        }

        @Override
        public Boolean call() throws Exception {
            // An item still in use is moved to the read-only dir rather than deleted, so it keeps
            // resolving through getFullPath's fallback and is then marked read-only.
            if (mInUse) {
                ManifestHelper.makeItemReadOnly(mItem);
            } else {
                ManifestHelper.deleteItem(mItem);
            }

            // Refreshes before posting so listeners see the new state; requestDeletingItem then
            // queues one more custom-pack refresh.
            getInstance().updateCustomPack();
            EventBus.getDefault().post(new ManifestUpdateEvent());
            return true;
        }

        @Override
        public String toString() {
            return TAG;
        }
    }

}
