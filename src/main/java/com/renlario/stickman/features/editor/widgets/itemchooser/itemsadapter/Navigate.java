/*
 * Navigation row with weight -5, so it sorts before default rows; mBackToPacks chooses between the
 * pack list and stepping back within the list.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser.itemsadapter;

class Navigate extends ListElement {
    boolean mBackToPacks;

    Navigate(boolean backToPacks) {
        mWeight = -5;
        mBackToPacks = backToPacks;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Navigate;
    }

    @Override
    public int hashCode() {
        return mWeight;
    }
}
