// Stand-in for the Google Play services Drive API, keeping files in a local folder.
package com.google.android.gms.drive.query;

public final class Filters {
  private Filters() {
  }

  public static <T> Filter eq(SearchableField<T> field, T value) {
    return metadata -> {
      T actual = field.valueOf(metadata);
      return actual == null ? value == null : actual.equals(value);
    };
  }

  public static Filter not(Filter filter) {
    return metadata -> !filter.matches(metadata);
  }
}
