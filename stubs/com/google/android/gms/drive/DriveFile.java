// Stand-in for the Google Play services Drive API, keeping files in a local folder: a file there.
package com.google.android.gms.drive;

public interface DriveFile extends DriveResource {
  int MODE_READ_ONLY = 268435456;
}
