// Stand-in for the Google Play services Drive API, keeping files in a local folder (see Drive for
// where it is). A folder is a directory, a title is a file name, and the MIME types of files are
// kept in the hidden file ".drive-meta.properties" at the folder's top. The work runs on one
// background thread; the tasks post their callbacks on the main looper.
package com.google.android.gms.drive;

import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.OnChangeListener;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DriveResourceClient {
  /** Entries whose names start with this are the stand-in's own and never listed. */
  private static final String HIDDEN_PREFIX = ".drive-";
  private static final String META_FILE = ".drive-meta.properties";
  private static final String TEMP_DIR = ".drive-tmp";
  private static final String DEFAULT_MIME = "application/octet-stream";

  /** The one background thread all the work runs on (sign-in too). */
  static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "local-drive");
    t.setDaemon(true);
    return t;
  });
  /** Runs on the calling thread, for the calls that must be done when they return. */
  private static final Executor NOW = Runnable::run;
  private static final Object META_LOCK = new Object();

  private final File root;

  DriveResourceClient(File root) {
    this.root = root;
  }

  public Task<DriveFolder> getRootFolder() {
    return Tasks.call(IO, () -> {
      mkdirs(root);
      return new DriveId(root, "").asDriveFolder();
    });
  }

  /** New contents write to a temp file in the folder until createFile moves it into place. */
  public Task<DriveContents> createContents() {
    return Tasks.call(IO, () -> {
      File dir = new File(root, TEMP_DIR);
      mkdirs(dir);
      File temp = File.createTempFile("contents", ".tmp", dir);
      return new DriveContents(temp, new FileOutputStream(temp), null);
    });
  }

  /**
   * Closes the contents' stream (the caller does not) and moves the data to parent/title,
   * replacing a file of that name.
   */
  public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet,
      DriveContents contents) {
    return Tasks.call(IO, () -> {
      contents.close();
      if (contents.temp == null) {
        throw new IllegalArgumentException("Contents were not made by createContents()");
      }
      DriveId id = parent.getDriveId().child(checkTitle(changeSet.title));
      File target = id.file();
      if (!parent.getDriveId().file().isDirectory()) {
        throw new FileNotFoundException("No folder " + parent.getDriveId().file());
      }
      if (target.isDirectory()) {
        throw new IOException("A folder is named " + target);
      }
      if (target.exists() && !target.delete()) {
        throw new IOException("Cannot replace " + target);
      }
      if (!contents.temp.renameTo(target)) {
        copy(contents.temp, target);
        contents.temp.delete();
      }
      String mime = changeSet.mimeType != null ? changeSet.mimeType : DEFAULT_MIME;
      synchronized (META_LOCK) {
        Properties meta = loadMeta();
        meta.setProperty(id.path, mime);
        storeMeta(meta);
      }
      return id.asDriveFile();
    });
  }

  public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changeSet) {
    return Tasks.call(IO, () -> {
      DriveId id = parent.getDriveId().child(checkTitle(changeSet.title));
      mkdirs(id.file());
      return id.asDriveFolder();
    });
  }

  /** Every entry under the folder, at any depth, that matches. */
  public Task<MetadataBuffer> query(Query query) {
    return Tasks.call(IO, () -> {
      List<Metadata> found = new ArrayList<>();
      collect(new DriveId(root, ""), query, true, found);
      return new MetadataBuffer(found);
    });
  }

  /** The folder's own entries that match. */
  public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
    return Tasks.call(IO, () -> {
      List<Metadata> found = new ArrayList<>();
      collect(folder.getDriveId(), query, false, found);
      return new MetadataBuffer(found);
    });
  }

  /** Only MODE_READ_ONLY is offered. */
  public Task<DriveContents> openFile(DriveFile file, int mode) {
    return Tasks.call(IO, () -> {
      if (mode != DriveFile.MODE_READ_ONLY) {
        throw new UnsupportedOperationException("Only MODE_READ_ONLY is supported");
      }
      return new DriveContents(null, null, new FileInputStream(file.getDriveId().file()));
    });
  }

  /** Closes the contents' streams and drops unsaved data. Done when it returns. */
  public Task<Void> discardContents(DriveContents contents) {
    return Tasks.call(NOW, () -> {
      contents.close();
      if (contents.temp != null) {
        contents.temp.delete();
      }
      return null;
    });
  }

  /** Removes the entry (a folder with all it holds). Done when it returns. */
  public Task<Void> delete(DriveResource resource) {
    return Tasks.call(NOW, () -> {
      DriveId id = resource.getDriveId();
      if (id.path.isEmpty()) {
        throw new IllegalArgumentException("The root folder cannot be deleted");
      }
      File file = id.file();
      if (!file.exists()) {
        throw new FileNotFoundException("No entry " + file);
      }
      deleteTree(file);
      synchronized (META_LOCK) {
        Properties meta = loadMeta();
        for (String key : meta.stringPropertyNames()) {
          if (key.equals(id.path) || key.startsWith(id.path + "/")) {
            meta.remove(key);
          }
        }
        storeMeta(meta);
      }
      return null;
    });
  }

  /**
   * A local entry is in sync as soon as it is written, so the listener hears one change event,
   * posted on the main looper right after it is added.
   */
  public Task<Void> addChangeListener(DriveResource resource, OnChangeListener listener) {
    DriveId id = resource.getDriveId();
    return Tasks.call(() -> {
      listener.onChange(new ChangeEvent(id));
      return null;
    });
  }

  // ---- the folder ----

  private void collect(DriveId dir, Query query, boolean deep, List<Metadata> found) {
    String[] names = dir.file().list();
    if (names == null) {
      return;
    }
    Arrays.sort(names);
    Properties meta;
    synchronized (META_LOCK) {
      meta = loadMeta();
    }
    for (String name : names) {
      if (name.startsWith(HIDDEN_PREFIX)) {
        continue;
      }
      DriveId id = dir.child(name);
      boolean isDir = id.file().isDirectory();
      String mime = isDir ? DriveFolder.MIME_TYPE : meta.getProperty(id.path, DEFAULT_MIME);
      Metadata metadata = new Metadata(id, name, mime);
      if (query.matches(metadata)) {
        found.add(metadata);
      }
      if (deep && isDir) {
        collect(id, query, true, found);
      }
    }
  }

  private static String checkTitle(String title) {
    if (title == null || title.isEmpty() || title.equals(".") || title.equals("..")
        || title.indexOf('/') >= 0 || title.startsWith(HIDDEN_PREFIX)) {
      throw new IllegalArgumentException("Not a usable title: " + title);
    }
    return title;
  }

  private Properties loadMeta() {
    Properties meta = new Properties();
    File file = new File(root, META_FILE);
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        meta.load(in);
      } catch (IOException e) {
        // an unreadable index leaves every file with the default type
      }
    }
    return meta;
  }

  private void storeMeta(Properties meta) throws IOException {
    try (OutputStream out = new FileOutputStream(new File(root, META_FILE))) {
      meta.store(out, "MIME types of the files in this folder");
    }
  }

  private static void mkdirs(File dir) throws IOException {
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Cannot create folder " + dir);
    }
  }

  private static void copy(File from, File to) throws IOException {
    try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
      byte[] buf = new byte[64 * 1024];
      int n;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
    }
  }

  private static void deleteTree(File file) throws IOException {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    if (!file.delete()) {
      throw new IOException("Cannot delete " + file);
    }
  }
}
