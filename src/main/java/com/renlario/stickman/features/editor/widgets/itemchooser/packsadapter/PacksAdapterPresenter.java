/*
 * Loads the names of the packs to show in the chooser, orders them and serves them to PacksAdapter
 * by position. update queries all packs from Manifest and filters out hidden and internal ones. It
 * then sorts them by a fixed weight table on the main thread and appends "~userpack"; the
 * constructor runs it once. Deletion and info requests from the adapter's menu come back here, and
 * results go to the view when one is attached.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser.packsadapter;

import android.util.Log;

import com.renlario.stickman.ExternalPack;
import com.renlario.stickman.features.editor.widgets.itemchooser.ItemChooserContract;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.units.manifest.Query;
import com.renlario.stickman.units.manifest.pack.PackMeta;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PacksAdapterPresenter {
    private final List<String> mPacks = new LinkedList<>();
    /**
     * Fixed ordering weights, where higher comes first. The overridden get returns 0 for unknown
     * names, but the sort in update checks containsKey first and gives unknown names the lowest
     * weight.
     */
    private final HashMap<String, Integer> mPacksWeights = new HashMap<String, Integer>() {{
        put("jungle",         20);
        put("lansatro.farm",   19);
        put("newstickman",    18);
        put("vk.gr1",         17);
        put("vk.gr2",         16);
        put("sample.artist",  15);
        put("other.things",   14);
        put("puppet",         13);
        put("christmas",      12);
        put("lansatro.vio",    11);
        put("lansatro.space1", 10);

        put("~userpack", -1);
    }

    @Override
    public Integer get(Object key) {
        return containsKey(key) ? super.get(key) : 0;
    }};

    private PacksAdapterContract.View mView;
    private ItemChooserContract.Presenter mChooserPresenter;

    public PacksAdapterPresenter(ItemChooserContract.Presenter chooserPresenter) {
        mChooserPresenter = chooserPresenter;

        update();
    }

    public void setView(PacksAdapterContract.View view) {
        mView = view;
    }

    public Disposable update() {
        return getPacks()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sortedPacks -> {
                    mPacks.clear();
                    mPacks.addAll(sortedPacks);

                    // Sorts by descending weight: compare(b, a) puts jungle (20) before puppet
                    // (13), and a name absent from the table gets Integer.MIN_VALUE, so it lands
                    // after all listed ones. Collections.sort is stable, so unlisted names keep
                    // the order the query returned.
                    Collections.sort(mPacks, (a, b) -> Integer.compare(mPacksWeights.containsKey(b) ? mPacksWeights.get(b) :  Integer.MIN_VALUE, mPacksWeights.containsKey(a) ? mPacksWeights.get(a) : Integer.MIN_VALUE));

                    // Appended after sorting, so the user pack is the last row.
                    mPacks.add("~userpack");

                    if (mView != null) mView.notifyDataChanged();
                }, e -> {});
    }

    /**
     * Keeps only names that are not in ExternalPack.sHiddenPacks and are not "common" or "@",
     * collected in query order.
     */
    public Single<List<String>> getPacks() {
        return Manifest.getInstance().queryPacks(Query.empty())
                .flattenAsObservable(x -> x)
                .filter(pack -> !ExternalPack.sHiddenPacks.contains(pack.mName))
                .filter(pack -> !"common".equals(pack.mName))
                .filter(pack -> !"@".equals(pack.mName))
                .map(pack -> pack.mName)
                .collectInto(new LinkedList<String>(), List::add);
    }

    int size() {
        return mPacks.size();
    }

    String get(int i) {
        return mPacks.get(i);
    }

    void onDeletePackRequested(PackMeta meta) {
        // Deletion and a full reload are scheduled together; once a result code arrives, the list
        // is loaded again and the view is told which pack name and version were removed.
        Manifest.getInstance()
                .schedule(new Manifest.DeletePackTask(meta.mSysName), new Manifest.ReloadAllTask())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(code -> {
                    update();
                    if (mView != null) {
                        mView.notifyDataChanged();
                        mView.onPackDeleted(meta.mSysName, meta.version);
                    }
                }, e-> Log.e("pack_presenter", "", e));
    }

    void onPackInfoRequested(PackMeta meta) {
        if (mView != null) {
            // Example: a pack "jungle" at version 3 gives "Name: jungle, version 3".
            String info = String.format(Locale.getDefault(), "Name: %s, version %d", meta.mSysName, meta.version);
            mView.showPackInfo(info);
        }
    }

    PackMeta getMeta(String packName) {
        // Reads the pack's meta file from its external path; PacksAdapter treats a null result as
        // meaning no menu is shown.
        return PackMeta.getFromFile(ExternalPack.getPath(packName, ExternalPack.ASSET.META));
    }

    void onPackClicked(String packName) {
        mChooserPresenter.onPackClicked(packName);
    }
}
