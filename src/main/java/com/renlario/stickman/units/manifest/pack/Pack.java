/*
 * Holds a named pack's manifest entries, either loose items or directory entries whose own lists
 * hold nested items. A Translator built in the constructor supplies localized names. fold rebuilds
 * the content from a flat item list, items and itemsObservable flatten directories back out one
 * level, and toString and isLocked walk that flattened stream.
 */
package com.renlario.stickman.units.manifest.pack;

import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.units.manifest.Manifest;
import com.google.common.collect.FluentIterable;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Pack {
    private static final String TAG = "stickmanpack";

    /**
     * Mixes plain items with Dir entries; only the flattening methods reach the items nested
     * inside a Dir.
     */
    public final Set<Manifest.IItem> mContent = new HashSet<>();

    public String mName;

    public float mDefScale = 1f;
    private Translator mTranslator;

    public boolean mUseCommonBg = true;

    public Pack(String name, boolean external) {
        mName = name;
        mTranslator = new Translator(mName, external);
    }

    public void fold(List<Manifest.Item> content, Map<String, Manifest.Dir> dirs) {
        clear();
        // Observable.fromIterable emits on the calling thread, so all the grouping runs inside
        // subscribe before dispose is reached.
        Observable.fromIterable(content)
                .groupBy(o -> o.mDir)
                .concatMapSingle(Observable::toList)
                .subscribe(listObservables -> {
                    // Items whose directory is not a key in dirs go straight into the content; the
                    // rest join that Dir's item list.
                    Manifest.Dir dir = dirs.get(listObservables.get(0).mDir);
                    if (dir == null) {
                        mContent.addAll(listObservables);
                    } else {
                        dir.mItems.addAll(listObservables);
                    }
                    // Runs once per group, but mContent is a set, so each Dir object is kept once;
                    // every Dir in the map is added, even one with no items. With empty content no
                    // group is emitted and no Dir is added.
                    mContent.addAll(dirs.values());
                })
                .dispose();
    }

    /**
     * The reserved names always resolve, because the Translator overlays the common table for
     * them; other packs use the pack_name key and fall back to mName.
     */
    public String translatePackName() {
        if ("@".equals(mName))
            return mTranslator.translate("@");

        if ("~userpack".equals(mName))
            return mTranslator.translate("~userpack");

        String packName = mTranslator.translate(Translator.KEY_PACK_NAME);
        return packName == null ? mName : packName;
    }

    /**
     * Falls back to the key itself when the pack has no translation.
     */
    public String translate(String s) {
        String val = mTranslator.translate(s);
        return val != null ? val : s;
    }

    public void clear() {
        mContent.clear();
    }

    public void add(Manifest.Item... items) {
        mContent.addAll(Arrays.asList(items));
    }

    public Observable<Manifest.Item> itemsObservable() {
        return Observable.fromIterable(mContent)
                .flatMap(o -> o instanceof Manifest.Dir ? Observable.fromIterable(((Manifest.Dir) o).mItems) : Observable.just((Manifest.Item) o));
    }

    public Iterable<Manifest.Item> items() {
        return FluentIterable.from(mContent).transformAndConcat(item -> {
            if (item instanceof Manifest.Dir) {
                return FluentIterable.from(((Manifest.Dir) item).mItems);
            }
            return FluentIterable.of((Manifest.Item) item);
        });
    }

    /**
     * Counts top-level entries, so a Dir counts as one however many items it holds.
     */
    public int size() {
        return mContent.size();
    }

    @Override
    public String toString() {
        // Builds a JSON array of the flattened items' system names, blocking until the stream
        // completes.
        return itemsObservable()
                .map(item -> item.mSystemName)
                .collectInto(new ArrayList<String>(16), List::add)
                .map(list -> list.toArray(new String[0]))
                .map(list -> StickmanApp.sGson.toJson(list, String[].class))
                .blockingGet();
    }

    public boolean isLocked() {
        // True if any flattened item is unavailable; an empty pack gives false.
        return itemsObservable().any(item -> !item.isAvailable()).blockingGet();
    }
}
