// Stand-in for the Google Play services Drive API, keeping files in a local folder: a directory
// there.
package com.google.android.gms.drive;

public interface DriveFolder extends DriveResource {
  String MIME_TYPE = "application/vnd.google-apps.folder";
}
