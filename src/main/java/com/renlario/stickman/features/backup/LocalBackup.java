/*
 * Writes the user's saved scenes, custom items and custom backgrounds into one zip archive, and
 * unpacks scenes and items from such an archive back into their directories. Archiving merges
 * three directory listings into one stream, writes each file as an entry on the io scheduler, and
 * forwards each file to the caller's observer on the main thread. Restoring returns a cold
 * observable that walks the entries and emits a fresh BackupInfo snapshot after each file it
 * unpacks. BackupInfo carries the running counts in both directions.
 */
package com.renlario.stickman.features.backup;

import android.support.annotation.NonNull;

import com.renlario.stickman.StickmanApp;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class LocalBackup {

    public final static String TAG = "stickman.backup";

    /**
     * Thrown by doArchiveBackup when throwIfExists is set and the target already exists.
     */
    static class TooFrequentException extends Exception {}

    public static class BackupInfo {
        public String name;
        public int scenes;
        public int items;
        public int bgs;

        @Override
        public String toString() {
            // Serialised as JSON through the app's shared Gson instance.
            return StickmanApp.sGson.toJson(this);
        }

        public boolean isEmpty() {
            return scenes == 0 && items == 0 && bgs == 0;
        }

        public boolean isMany() {
            // Sums all three counts: 4 scenes, 3 items and 3 backgrounds give 10, which counts as
            // many.
            return (scenes + items + bgs) >= 10;
        }

        /**
         * Gives subscribers a snapshot that later increments of the original do not change.
         */
        BackupInfo copy() {
            BackupInfo res = new BackupInfo();
            res.set(this);
            return res;
        }

        public void set(BackupInfo backupInfo) {
            this.name = backupInfo.name;
            this.scenes = backupInfo.scenes;
            this.items = backupInfo.items;
            this.bgs = backupInfo.bgs;
        }
    }

    static void doArchiveBackup(final File dstArch, final boolean throwIfExists, Observer<File> consumer) throws IOException, TooFrequentException {
        if(throwIfExists && dstArch.exists()) throw new TooFrequentException();

        // Deleting first means createNewFile fails only if the file cannot be created, not because
        // it already exists.
        dstArch.delete();
        if(!dstArch.createNewFile()) throw new IOException();
        final ZipOutputStream os = new ZipOutputStream(new FileOutputStream(dstArch));

        makeBackupInfoObservable().subscribeOn(Schedulers.io())
                .doOnNext((file) -> {
                    // Backgrounds are stored under a .atb entry name, so forest.zip becomes the
                    // entry forest.atb; the other extensions stay as they are.
                    String name = file.getName().replace(".zip", ".atb");
                    os.putNextEntry(new ZipEntry(name));
                    // This step runs before observeOn, so each entry is fully written on the io
                    // thread before the caller's onNext sees the file.
                    try (FileInputStream is = new FileInputStream(file)) {
                        IOUtils.copyLarge(is, os);
                    }
                    os.closeEntry();
                })
                .doOnError((e) -> {
                    // On failure the stream is closed and the partial archive removed.
                    IOUtils.closeQuietly(os);
                    dstArch.delete();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(()-> IOUtils.closeQuietly(os))
                .subscribe(consumer);
    }

    private static Observable<File> makeBackupInfoObservable() {
        // Scenes whose names start with demo_ or ~ are left out of the archive.
        final FilenameFilter justAts = (dir, name) -> name.endsWith(".ats") && !name.startsWith("demo_") && !name.startsWith("~");
        Observable<File> src_ats = Observable.fromArray(new File(StickmanApp.SAVED_DIR).listFiles(justAts));
        Observable<File> src_ati = Observable.fromArray(new File(StickmanApp.CUSTOM_ITEMS_DIR).listFiles((dir, name) -> name.endsWith(".ati")));
        Observable<File> src_atb = Observable.fromArray(new File(StickmanApp.CUSTOM_BG_DIR).listFiles((dir, name) -> name.endsWith(".zip")));
        return Observable.mergeArray(src_ats, src_ati, src_atb);
    }

    static Observable<BackupInfo> restoreBackupTask(@NonNull final File arch) {
        // Checked at call time, before any subscription, and fails with IllegalStateException.
        Preconditions.checkState(arch.exists() && arch.isFile());

        // One counter for the whole walk; each emission sends a copy of it.
        final BackupInfo backupInfo = new BackupInfo();

        return Observable.create((emitter) -> {
            try (final ZipFile zipFile = new ZipFile(arch)) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry zipEntry = entries.nextElement();
                    // only flat entry names, so nothing is written outside the target directories
                    if (zipEntry.getName().contains("/") || zipEntry.getName().contains("\\")) continue;
                    if (zipEntry.getName().endsWith(".ats") && !zipEntry.getName().startsWith("~")) {
                        // Files already present are never overwritten and are not counted, so the
                        // totals report only newly restored files.
                        if (!new File(StickmanApp.SAVED_DIR, zipEntry.getName()).exists()) {
                            ZipUtils.unpack(arch.getAbsolutePath(), zipEntry.getName(), StickmanApp.SAVED_DIR);
                            backupInfo.scenes++;
                            emitter.onNext(backupInfo.copy());
                        }
                    } else if (zipEntry.getName().endsWith(".ati")) {
                        if (!new File(StickmanApp.CUSTOM_ITEMS_DIR, zipEntry.getName()).exists()) {
                            ZipUtils.unpack(arch.getAbsolutePath(), zipEntry.getName(), StickmanApp.CUSTOM_ITEMS_DIR);
                            backupInfo.items++;
                            emitter.onNext(backupInfo.copy());
                        }
                    }
                }
                emitter.onComplete();
            } catch (Exception ex) {
                // tryOnError does not rethrow when the subscriber has already been disposed.
                emitter.tryOnError(ex);
            }
        });
    }
}
