/*
 * Holds the set of requested pack names. A non-empty list given to setPacks replaces the set and
 * also adds the common and custom packs, unless the list names the user pack.
 */
package com.renlario.stickman.units.manifest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Query {
    private Set<String> mRequestedPacks = new HashSet<>();

    public Query(Query q) {
        mRequestedPacks.addAll(q.mRequestedPacks);
    }

    public Query(String... packs) {
        setPacks(packs);
    }

    /**
     * The varargs constructor gets zero names here, and setPacks skips all additions in that case,
     * so the set stays empty.
     */
    public static Query empty() {
        return new Query();
    }

    public void clear() {
        mRequestedPacks.clear();
    }

    public boolean contains(String packName) {
        return mRequestedPacks.contains(packName);
    }

    public boolean isEmpty() {
        return mRequestedPacks.isEmpty();
    }

    public void setPacks(String... packs) {
        clear();
        if (packs.length > 0) {
            mRequestedPacks.addAll(Arrays.asList(packs));
            // For example, setPacks("a") yields {a, common, @}, while setPacks("~userpack") stays
            // {~userpack}.
            if (!isUserDefinedPack()) {
                mRequestedPacks.add("common");
                mRequestedPacks.add("@");
            }
        }
    }

    public boolean isUserDefinedPack() {
        return mRequestedPacks.contains("~userpack");
    }

    /**
     * Returns the backing set itself, so changes made through it alter this query.
     */
    public Set<String> getRequestedPacks() {
        return mRequestedPacks;
    }
}
