/*
 * Callbacks that PacksAdapterPresenter uses to make its view redraw, show a pack's info text, or
 * report a deleted pack.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser.packsadapter;

public class PacksAdapterContract {

    public interface View {
        void notifyDataChanged();
        void showPackInfo(String s);
        void onPackDeleted(String name, int version);
    }
}
