/*
 * Lets a component add its own context-menu entries and handle their selection.
 */
package com.renlario.stickman;

import android.view.ContextMenu;
import android.view.MenuItem;

public interface IContextMenuCallback {
    void addMenuItems(ContextMenu menu);
    void onContextItemSelected(final MenuItem menuItem);
}
