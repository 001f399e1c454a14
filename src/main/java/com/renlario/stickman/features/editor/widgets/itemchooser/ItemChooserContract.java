/*
 * Defines the two sides of the item chooser. The Presenter receives user requests (pack clicks,
 * list switches, dialogs, adding an item to the current frame or a frame range) and exposes the
 * scene and the items and packs child presenters. The View is driven by the presenter to show
 * lists, dialogs and the purchase flow, and is told through onItemAdded and update when something
 * changed.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser;

import com.renlario.stickman.features.editor.widgets.itemchooser.itemsadapter.ItemsAdapterPresenter;
import com.renlario.stickman.features.editor.widgets.itemchooser.packsadapter.PacksAdapterPresenter;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.manifest.Manifest;

public class ItemChooserContract {

    public interface Presenter {

        Scene getScene();

        View getView();

        ItemsAdapterPresenter getItemsPresenter();

        PacksAdapterPresenter getPacksPresenter();

        void onStart();

        void onPackClicked(String packName);

        void onPackListRequired();

        void onItemListRequired();

        void onSearchDialogRequired();

        void onConfigDialogRequired();

        void onAddItemOnRangeClicked(Manifest.Item item);

        void addItemOnCurrentFrame(Manifest.Item item);

        void update();

        void onUpdateView();
    }

    public interface View {

        void showPacksList();

        void showItemsList();

        void showConfigDialog();

        void showSearchDialog();

        void showAddItemOnRangeDialog(Manifest.Item item);

        void purchase();

        void onItemAdded(Manifest.Item item);

        void update();
    }
}
