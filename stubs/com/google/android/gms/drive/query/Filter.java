// Stand-in for the Google Play services Drive API, keeping files in a local folder: a test on one
// entry.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {
  boolean matches(Metadata metadata);
}
