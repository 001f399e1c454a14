/*
 * List entry carrying a Uri that, when clicked, is passed to onAuthorAdClicked.
 */
package com.renlario.stickman.features.editor.widgets.itemchooser.itemsadapter;

import android.net.Uri;
import android.support.annotation.NonNull;

class AuthorAd extends ListElement {
    Uri mUri;

    AuthorAd(@NonNull Uri uri) {
        this.mWeight = 1;
        this.mUri = uri;
    }
}
