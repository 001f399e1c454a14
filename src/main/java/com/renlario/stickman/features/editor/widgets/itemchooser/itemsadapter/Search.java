/*
 * Search row with weight 5, which sorts after default weight-0 rows.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser.itemsadapter;

class Search extends ListElement {
    Search() {
        mWeight = 5;
    }
}
