/*
 * Base row of the items list; rows compare by mWeight ascending, so lower weights sort first and
 * the default weight is 0.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser.itemsadapter;

import android.support.annotation.NonNull;

public abstract class ListElement implements Comparable<ListElement> {
    int mWeight = 0;

    @Override
    public int compareTo(@NonNull ListElement that) {
        return Integer.compare(this.mWeight, that.mWeight);
    }
}
