// Stand-in for the Google Play services Drive API, keeping files in a local folder: a file or a
// folder there.
package com.selteza.android.gms.drive;

public interface DriveResource {
  DriveId getDriveId();
}
