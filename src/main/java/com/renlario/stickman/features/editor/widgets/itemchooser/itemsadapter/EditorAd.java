/*
 * List entry with no data and weight 6; clicking it calls onEditorAdClicked.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser.itemsadapter;

class EditorAd extends ListElement {

    EditorAd() {
        this.mWeight = 6;
    }
}
