/*
 * Builds and holds the sorted entry list the item chooser shows, from search results, from the
 * packs matching a query, or from one directory in the current list. Each of these clears the
 * list, adds the content entries, appends navigation or service entries and sorts. The last query
 * is stored so requery and fromLastQuery can rebuild the query view after a search or directory
 * view. Query loading finishes later on the main thread, so callers learn it is done through the
 * optional finalize callback.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser.itemsadapter;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.units.manifest.Query;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Goods {
    private static final String TAG = "goods";

    private List<ListElement> mElements = new LinkedList<>();
    /**
     * Query last passed to fromQuery; null before any query and after fromSearch.
     */
    private Query mLastQuery;

    void fromSearch(Collection<Manifest.Item> items) {
        mLastQuery = null;
        mElements.clear();

        // Search results are wrapped without the visibility filter used for queries. With no
        // scheduler in the chain, it runs to the end inside subscribe, before dispose is called.
        Observable.fromIterable(items)
            .map(ElemItem::new)
            .collectInto(mElements, List::add)
            .subscribe(list -> {
                list.add(new Navigate(true));
                list.add(new EditorAd());
                list.add(new Search());

                Collections.sort(list);
            })
            .dispose();
    }

    Goods fromLastQuery(@Nullable Runnable finalize) {
        mElements.clear();

        // With no stored query the list stays empty, but finalize still runs so the caller is not
        // left waiting.
        if (mLastQuery == null) {
            if (finalize != null) finalize.run();
            return this;
        }

        return fromQuery(mLastQuery, finalize);
    }

    Goods fromQuery(Query query, @Nullable Runnable finalize) {
        // Stored before loading, so requery and fromLastQuery can repeat this query.
        mLastQuery = new Query(query);

        // Results are delivered on the main thread after this method returns, so the returned
        // object may still be empty. Clearing again on success drops entries from an earlier load,
        // since requery does not clear first.
        Manifest.getInstance()
            .queryPacks(query)

            .observeOn(AndroidSchedulers.mainThread())

            .doOnSuccess(lss -> mElements.clear())

            .flattenAsObservable(lss -> lss)

            .flatMap(pack -> Observable.fromIterable(pack.mContent))

            .filter(item -> visible(item))

            .map(this::wrap)

            .filter(this::nonNull)

            .collectInto(mElements, List::add)

            .subscribe(e -> {
                // Service entries are added and the list sorted only after all pack content has
                // been collected, and finalize runs last.
                addServiceElements(e, query);
                Collections.sort(e);

                if (finalize != null) finalize.run();
            });

        return this;
    }

    /**
     * Navigate, Search and ElemConfig are always added; a user-defined pack query stops there, and
     * any other query also gets EditorAd plus an AuthorAd when it contains either of two keys.
     */
    private void addServiceElements(List<ListElement> elements, Query query) {
        elements.add(new Navigate(true));
        elements.add(new Search());
        elements.add(new ElemConfig());

        if (query.isUserDefinedPack()) return;

        elements.add(new EditorAd());

        if (shouldShowAuthorAds(query)) {
            elements.add(new AuthorAd(Uri.parse("https://author-page.example/")));
        }
    }

    private boolean shouldShowAuthorAds(Query query) {
        return query.contains("vk.gr1") || query.contains("vk.gr2");
    }

    /**
     * Replaces the list with the contents of every ElemDir named name in the current list, plus a
     * Navigate(false) entry. The stored query is kept, so requery can return to the query view; if
     * no directory matches, only the Navigate entry remains.
     */
    public void dir(@NonNull String name, @Nullable Runnable finalize) {
        List<ListElement> preconds = new LinkedList<>(mElements);
        mElements.clear();

        mElements.addAll(

            FluentIterable.from(preconds)
                .filter(e -> e instanceof ElemDir)
                .transform(e -> ((ElemDir) e).mDir)
                .filter(dir -> name.equals(dir.mDirName))

                .transformAndConcat(dir -> FluentIterable.from(dir.mItems))
                .filter(item -> visible(item))
                .transform(item -> wrap(item))
                .filter(e -> nonNull(e))

                .append(new Navigate(false))
                .toList());

        // Sorting puts subdirectories, items and the Navigate entry in the order their compareTo
        // rules set.
        Collections.sort(mElements);

        if (finalize != null) finalize.run();
    }

    /**
     * Directories and other non-item entries always pass; items pass only when neither read-only
     * nor hidden.
     */
    private boolean visible(Manifest.IItem item) {
        if (!(item instanceof Manifest.Item)) return true;
        Manifest.Item i = (Manifest.Item) item;
        return !i.mReadOnly && !i.mHidden;
    }

    /**
     * Directories become ElemDir, visible items ElemItem, hidden or read-only items null, and any
     * other type throws IllegalArgumentException.
     */
    private ListElement wrap(Manifest.IItem item) {
        if (item instanceof Manifest.Dir) {
            return new ElemDir((Manifest.Dir) item);
        }

        if (item instanceof Manifest.Item) {
            Manifest.Item i = (Manifest.Item) item;
            return i.mReadOnly || i.mHidden ? null : new ElemItem(i);
        }

        throw new IllegalArgumentException(item.toString());
    }

    private boolean nonNull(Object item) {
        return item != null;
    }

    public int size() {
        return mElements.size();
    }

    public ListElement get(int position) {
        return mElements.get(position);
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller alter this object's
     * contents.
     */
    public List<ListElement> getElements() {
        return mElements;
    }

    /**
     * Returns false without loading when no query is stored or the stored one is empty; otherwise
     * starts a reload and returns true before it finishes.
     */
    boolean requery(@Nullable Runnable finalize) {
        if (mLastQuery == null || mLastQuery.isEmpty()) return false;

        fromQuery(mLastQuery, finalize);

        return true;
    }

    Query getLastQuery() {
        return mLastQuery;
    }

    /**
     * Returns the first Navigate entry in the list, or null when there is none.
     */
    Navigate findNavigationButton() {
        return Iterables.tryFind(getElements(), e -> e instanceof Navigate)
            .transform(e -> (Navigate) e)
            .orNull();
    }
}
