// Stand-in for the Google Play services Drive API, keeping files in a local folder: a file or a
// folder there.
package com.google.android.gms.drive;

public interface DriveResource {
  DriveId getDriveId();
}
