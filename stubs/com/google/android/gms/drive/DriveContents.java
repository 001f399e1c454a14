// Stand-in for the Google Play services Drive API, keeping files in a local folder: new contents
// are written to a temp file there; opened contents are read from the file itself.
package com.google.android.gms.drive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveContents {
  /** The temp file behind new contents, or null. */
  final File temp;
  final OutputStream out;
  final InputStream in;

  DriveContents(File temp, OutputStream out, InputStream in) {
    this.temp = temp;
    this.out = out;
    this.in = in;
  }

  public OutputStream getOutputStream() {
    if (out == null) {
      throw new IllegalStateException("These contents were opened for reading");
    }
    return out;
  }

  public InputStream getInputStream() {
    if (in == null) {
      throw new IllegalStateException("These contents were opened for writing");
    }
    return in;
  }

  void close() {
    try {
      if (out != null) {
        out.close();
      }
      if (in != null) {
        in.close();
      }
    } catch (IOException ignored) {
      // nothing more to release
    }
  }
}
