// Stand-in for the Google Play services Drive API, keeping files in a local folder: an entry is
// named by its path relative to that folder.
package com.google.android.gms.drive;

import java.io.File;

public final class DriveId {
  final File root;
  /** Relative path with '/' separators; "" is the root folder. */
  final String path;

  DriveId(File root, String path) {
    this.root = root;
    this.path = path;
  }

  File file() {
    return path.isEmpty() ? root : new File(root, path);
  }

  DriveId child(String name) {
    return new DriveId(root, path.isEmpty() ? name : path + "/" + name);
  }

  public DriveFile asDriveFile() {
    return new Ref(this);
  }

  public DriveFolder asDriveFolder() {
    return new Ref(this);
  }

  public String encodeToString() {
    return "DriveId:" + path;
  }

  /** The relative path: stable and never null. */
  public String getResourceId() {
    return path;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DriveId && ((DriveId) o).root.equals(root) && ((DriveId) o).path.equals(path);
  }

  @Override
  public int hashCode() {
    return root.hashCode() * 31 + path.hashCode();
  }

  @Override
  public String toString() {
    return encodeToString();
  }

  private static final class Ref implements DriveFile, DriveFolder {
    private final DriveId id;

    Ref(DriveId id) {
      this.id = id;
    }

    @Override
    public DriveId getDriveId() {
      return id;
    }
  }
}
