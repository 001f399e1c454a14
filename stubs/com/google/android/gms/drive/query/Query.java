// Stand-in for the Google Play services Drive API, keeping files in a local folder: an entry
// matches when it passes every filter.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Query {
  private final List<Filter> filters;

  private Query(List<Filter> filters) {
    this.filters = Collections.unmodifiableList(new ArrayList<>(filters));
  }

  /** Used by the local-folder DriveResourceClient. */
  public boolean matches(Metadata metadata) {
    for (Filter f : filters) {
      if (!f.matches(metadata)) {
        return false;
      }
    }
    return true;
  }

  public static final class Builder {
    private final List<Filter> filters = new ArrayList<>();

    public Builder addFilter(Filter filter) {
      filters.add(filter);
      return this;
    }

    public Query build() {
      return new Query(filters);
    }
  }
}
