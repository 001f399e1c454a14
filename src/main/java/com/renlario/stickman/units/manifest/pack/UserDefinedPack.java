/*
 * Keeps the user's own pack as a set of full item names in preferences and builds a Pack from it
 * on demand. The add, remove and check helpers each read the whole set and write it back. make
 * resolves the stored names against the manifest.
 */
package com.renlario.stickman.units.manifest.pack;

import com.renlario.stickman.units.manifest.Manifest;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.lansatro.commons.utils.PrefUtils;

import java.util.Set;

public class UserDefinedPack {
    private static final String UDF_PREF = "user_defined_pack";

    public static void addItemToUDF(String name) {
        Set<String> items = PrefUtils.getStringSet(UDF_PREF);
        // Adding a name already present changes nothing, since the stored value is a set.
        items.add(name);
        PrefUtils.writeStringSet(UDF_PREF, items);
    }

    public static void removeItemFromUDF(String name) {
        Set<String> items = PrefUtils.getStringSet(UDF_PREF);
        items.remove(name);
        PrefUtils.writeStringSet(UDF_PREF, items);
    }

    public static boolean isItemInUDF(String name) {
        Set<String> items = PrefUtils.getStringSet(UDF_PREF);
        return items.contains(name);
    }

    public static Pack make() {
        Set<String> prefItems = PrefUtils.getStringSet(UDF_PREF);
        // The lookup below dereferences every result, so names the manifest cannot resolve are
        // dropped first.
        Iterables.removeIf(prefItems, item -> Manifest.getInstance().findItemByFullName(item) == null);

        // Uses the same reserved name that makes a Query skip the common and custom packs.
        Pack pack = new Pack("~userpack", true);
        Manifest.Item[] items = FluentIterable.from(prefItems)
                .transform(Manifest.getInstance()::findItemByFullName)
                .filter(it -> !it.mReadOnly)
                .toArray(Manifest.Item.class);
        pack.add(items);
        return pack;
    }
}
