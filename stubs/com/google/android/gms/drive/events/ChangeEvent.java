// Stand-in for the Google Play services Drive API, keeping files in a local folder: a change to
// one entry there.
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveId;

public final class ChangeEvent {
  private final DriveId driveId;

  public ChangeEvent(DriveId driveId) {
    this.driveId = driveId;
  }

  public DriveId getDriveId() {
    return driveId;
  }
}
