/*
 * Wraps a manifest item as a list entry with weight 2 and orders items first by whether they have
 * a full name, then by system name.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser.itemsadapter;

import android.support.annotation.NonNull;

import com.renlario.stickman.units.manifest.Manifest;

class ElemItem extends ListElement {
    Manifest.Item mItem;

    ElemItem(@NonNull Manifest.Item item) {
        this.mWeight = 2;
        mItem = item;
    }

    @Override
    public int compareTo(@NonNull ListElement another) {

        if (another instanceof ElemItem) {
            Manifest.Item item = ((ElemItem) another).mItem;

            /* Items without a full name go after those that have one. */
            if (mItem.mFullName == null && item.mFullName != null) return 1;
            if (item.mFullName == null && mItem.mFullName != null) return -1;

            // When both or neither have a full name, ascending system name decides, so "arm"
            // precedes "leg".
            return mItem.mSystemName.compareTo(item.mSystemName);
        }

        return super.compareTo(another);
    }
}
