/*
 * Drives the item list of the item chooser by keeping a Goods model that turns a Query, a
 * directory or a search result into ListElement rows. After each change it tells both the chooser
 * presenter and the attached view to redraw. Queries and directory changes go through mGoods with
 * updateView as the completion callback. Deletion and search run as Manifest streams observed on
 * the main thread and held in mDisposables. View clicks are either forwarded to
 * ItemChooserContract.Presenter (pack list, dialogs, adding items to frames) or handled here by
 * re-querying, and every call into the view checks for null, so the presenter works before
 * setView.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser.itemsadapter;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.renlario.stickman.SceneManager;
import com.renlario.stickman.features.editor.widgets.itemchooser.ItemChooserContract;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.units.manifest.Query;
import com.renlario.stickman.units.manifest.pack.UserDefinedPack;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Collection;

public class ItemsAdapterPresenter {
    private static final String TAG = "ItemsAdapterPresenter";
    private       Goods                      mGoods        = new Goods();
    private       CompositeDisposable        mDisposables  = new CompositeDisposable();
    private       ItemChooserContract.Presenter mChooserPresenter;
    private       ItemsAdapterContract.View  mView;

    public ItemsAdapterPresenter(ItemChooserContract.Presenter chooserPresenter) {
        mChooserPresenter = chooserPresenter;
    }

    public void setView(ItemsAdapterContract.View view) {
        mView = view;
    }

    /**
     * Runs the query and redraws through updateView once mGoods reports completion; the
     * two-argument overload hands completion to the caller instead, so nothing is redrawn unless
     * that callback does it.
     */
    public void query(Query query) {
        mGoods.fromQuery(query, this::updateView);
    }

    public void query(Query query, Runnable callback) {
        mGoods.fromQuery(query, callback);
    }

    private void setSearchResult(Collection<Manifest.Item> items) {
        mGoods.fromSearch(items);

        updateView();
    }

    /**
     * The directory is opened only inside the callback of reapplying the last query, so the two
     * steps run in that order and the redraw comes last.
     */
    void setDir(String dirName) {
        mGoods.fromLastQuery(() -> mGoods.dir(dirName, this::updateView));
    }

    int size() {
        return mGoods.size();
    }

    ListElement get(int i) {
        return mGoods.get(i);
    }

    /**
     * Whether the current scene uses the item is computed first and passed to Manifest with the
     * request; on success the list is re-queried and redrawn, and on failure only a log line is
     * written and the list is left as it was.
     */
    void onDeleteItemRequested(Manifest.Item item) {
        boolean inUse = SceneManager.getInstance().getCurrentScene().isItemUsed(item.getFullName());
        mDisposables.add(Manifest
                .getInstance()
                .requestDeletingItem(item, inUse)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleted -> mGoods.requery(this::updateView),
                        e -> Log.e(TAG, "Cannot delete " + item.makeFullName())));
    }

    @SuppressWarnings("UnusedParameters")
    public void onApplyClipClicked(Manifest.Item item) {

    }

    void onAddOnRangeClicked(Manifest.Item item) {
        mChooserPresenter.onAddItemOnRangeClicked(item);
    }

    void onItemClicked(Manifest.Item item) {
        mChooserPresenter.addItemOnCurrentFrame(item);
    }

    void onDirClicked(Manifest.Dir dir) {
        setDir(dir.mDirName);
    }

    void onEditorAdClicked() {
        if(mView != null)
            mView.launchItemEditor();
    }

    void onConfigClicked() {
        mChooserPresenter.onConfigDialogRequired();
    }

    /**
     * A navigation row either leaves for the pack list or, when it does not lead back to packs,
     * re-queries and redraws the current list.
     */
    void onNavigateClicked(Navigate navigate) {
        if (navigate.mBackToPacks) {
            mChooserPresenter.onPackListRequired();
        } else {
            requery();
            updateView();
        }
    }

    void onSearchClicked() {
        mChooserPresenter.onSearchDialogRequired();
    }

    void onAuthorAdClicked(Uri uri) {
        if (mView != null) mView.launchAuthorAd(uri);
    }

    void onAddToUDFClicked(Manifest.Item item) {
        UserDefinedPack.addItemToUDF(item.makeFullName());
    }

    /**
     * Re-queries the user-defined pack ("~userpack") so the list is rebuilt without the removed
     * item.
     */
    void onRemoveFromUDFClicked(Manifest.Item item) {
        UserDefinedPack.removeItemFromUDF(item.makeFullName());

        query(new Query("~userpack"));
    }

    /**
     * Returns true on every path: with a navigation row that does not lead to packs it steps back
     * within the list, and with no such row, or one leading to packs, it switches to the pack
     * list.
     */
    public boolean onBackPressed() {
        final Navigate nav = mGoods.findNavigationButton();
        if (nav != null && !nav.mBackToPacks) {
            requery();
            updateView();
        } else
            mChooserPresenter.onPackListRequired();

        return true;
    }

    /**
     * The chooser presenter is notified even when no view is attached.
     */
    private void updateView() {
        mChooserPresenter.onUpdateView();

        if (mView != null)
            mView.notifyDataChanged();
    }

    /**
     * A blank or whitespace-only string, e.g. "  ", restores the last query instead of searching;
     * otherwise the results replace the list through setSearchResult on the main thread.
     */
    public void onSearchQuery(String s) {
        if (TextUtils.isEmpty(s.trim()))
            requery();
        else
            mDisposables.add(Manifest
                    .getInstance()
                    .search(s)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::setSearchResult,
                            e -> Log.e(TAG, "Search failed for " + s)));
    }

    public boolean update() {
        return requery();
    }

    public void onUpdateRequested() {
        update();
    }

    /**
     * Returns whatever mGoods.requery reports, which update passes on to its callers.
     */
    private boolean requery() {
        return mGoods.requery(this::updateView);
    }

    public Query getLastQuery() {
        return mGoods.getLastQuery();
    }
}
