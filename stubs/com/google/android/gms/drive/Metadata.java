// Stand-in for the Google Play services Drive API, keeping files in a local folder: what is known
// about one entry there.
package com.google.android.gms.drive;

public final class Metadata {
  private final DriveId driveId;
  private final String title;
  private final String mimeType;

  Metadata(DriveId driveId, String title, String mimeType) {
    this.driveId = driveId;
    this.title = title;
    this.mimeType = mimeType;
  }

  public DriveId getDriveId() {
    return driveId;
  }

  /** The file name. */
  public String getTitle() {
    return title;
  }

  public String getMimeType() {
    return mimeType;
  }

  public boolean isFolder() {
    return DriveFolder.MIME_TYPE.equals(mimeType);
  }
}
