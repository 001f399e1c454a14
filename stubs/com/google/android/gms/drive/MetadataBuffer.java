// Stand-in for the Google Play services Drive API, keeping files in a local folder: the entries a
// query found.
package com.google.android.gms.drive;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class MetadataBuffer implements Iterable<Metadata> {
  private final List<Metadata> items;

  MetadataBuffer(List<Metadata> items) {
    this.items = Collections.unmodifiableList(items);
  }

  public int getCount() {
    return items.size();
  }

  @Override
  public Iterator<Metadata> iterator() {
    return items.iterator();
  }
}
