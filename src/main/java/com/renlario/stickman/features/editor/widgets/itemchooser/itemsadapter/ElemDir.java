/*
 * Wraps a manifest directory as a list entry with weight 0 and orders directories among themselves
 * by name, with the custom directory first.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser.itemsadapter;

import android.support.annotation.NonNull;

import com.renlario.stickman.units.manifest.Manifest;

class ElemDir extends ListElement {
    Manifest.Dir mDir;

    ElemDir(Manifest.Dir dir) {
        this.mWeight = 0;
        mDir = dir;
    }

    @Override
    public int compareTo(@NonNull ListElement another) {
        if (another instanceof ElemDir) {
            ElemDir elemDir = (ElemDir) another;
            Manifest.Dir dir = elemDir.mDir;

            // When this entry is the custom directory it sorts first, tying at 0 only with another
            // custom directory.
            if (mDir.mDirName.equals(Manifest.CUSTOM_DIR_NAME))
                return dir.mDirName.equals(Manifest.CUSTOM_DIR_NAME) ? 0 : -1;

            /* The custom dir sorts ahead of this one. */
            if (dir.mDirName.equals(Manifest.CUSTOM_DIR_NAME)) return 1;

            // Other names sort in descending order because the argument's name is compared against
            // this one, so "b" comes before "a".
            return dir.mDirName.compareTo(mDir.mDirName);
        }

        // Entries of other kinds are ordered by the base class.
        return super.compareTo(another);
    }
}
