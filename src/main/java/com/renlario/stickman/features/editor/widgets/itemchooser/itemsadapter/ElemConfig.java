/*
 * List entry with no data and weight 4; clicking it calls onConfigClicked.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser.itemsadapter;

class ElemConfig extends ListElement {

    ElemConfig() {
        this.mWeight = 4;
    }
}
