/*
 * Declares the view side that the items presenter drives: full refresh, opening the item editor
 * and opening a Uri.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser.itemsadapter;

import android.net.Uri;

public class ItemsAdapterContract {

    public interface View {
        void notifyDataChanged();

        void launchItemEditor();

        void launchAuthorAd(Uri uri);
    }
}
