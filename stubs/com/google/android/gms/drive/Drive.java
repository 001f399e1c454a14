// Stand-in for the Google Play services Drive API and its sign-in, keeping files in a local
// folder. The folder is the path stored under the key "folder" in the app's SharedPreferences
// file "local_drive"; without it, the app's external files dir "drive" (or, with no external
// storage, files/drive). Sign-in asks no account: it succeeds once that folder exists.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;

public final class Drive {
  /** The SharedPreferences file holding the folder setting. */
  public static final String PREFS_NAME = "local_drive";
  /** The key of the folder's absolute path in {@link #PREFS_NAME}. */
  public static final String KEY_FOLDER = "folder";

  private Drive() {
  }

  /**
   * Signs in: the task makes the folder if needed, then gives a client over it; its listeners run
   * on the main looper. It fails only if the folder cannot be made.
   */
  public static Task<DriveResourceClient> signIn(Context context) {
    Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    return Tasks.call(DriveResourceClient.IO, () -> {
      File folder = folder(app);
      if (!folder.isDirectory() && !folder.mkdirs()) {
        throw new IOException("Cannot create the Drive folder " + folder);
      }
      return new DriveResourceClient(folder);
    });
  }

  static File folder(Context context) {
    String path = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getString(KEY_FOLDER, null);
    if (path != null && !path.isEmpty()) {
      return new File(path);
    }
    File external = context.getExternalFilesDir("drive");
    return external != null ? external : new File(context.getFilesDir(), "drive");
  }
}
