// Stand-in for the Google Play services Drive API, keeping files in a local folder: the entry
// fields a query can test.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public abstract class SearchableField<T> {
  public static final SearchableField<String> TITLE = new SearchableField<String>() {
    @Override
    String valueOf(Metadata metadata) {
      return metadata.getTitle();
    }
  };

  public static final SearchableField<String> MIME_TYPE = new SearchableField<String>() {
    @Override
    String valueOf(Metadata metadata) {
      return metadata.getMimeType();
    }
  };

  private SearchableField() {
  }

  abstract T valueOf(Metadata metadata);
}
