/*
 * Packs the user's saved scenes and custom items into a zip file, unpacks them back, and counts
 * what it handles in a BackupInfo. archiveBackup calls collectBackupInfo to pick and count files,
 * then writes each into a flat zip under its bare file name. restoreFromBackup and
 * createBackupObservable walk a zip's entries and unpack an entry only if it has the expected
 * extension, resolves inside the target folder and does not already exist there.
 * restoreLocalBackup3 runs the observable on an IO thread and reports the outcome on the main
 * thread through dialogs, analytics events and a local broadcast. The class also builds the
 * restore notification and the success dialog, and manages a fixed-name temp file.
 */
package com.renlario.stickman.backup;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.utils.DialogUtils;
import com.selteza.drive.RestoreBackupActivity;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Backup {

    public static final String TAG = "stickman.backup";

    /**
     * Fixed name of the temp file handled by ensureTempFile and deleteTempFile; showSuccessDialog
     * shows this name as an empty string.
     */
    public static final String TEMP_BACKUP_NAME = "temp_backup";

    public static final String BACKUP_SAVED_DIR = StickmanApp.APP_DIR + "/BACKUP";


    /**
     * Writes the zip to EXTERNAL_UTIL under the given name and returns the counts together with
     * that file. For a free backup, an existing file of that name causes TooFrequentException.
     * Otherwise any old file is deleted and a new empty one is created, and an IOException is
     * thrown if creation fails.
     */
    @WorkerThread
    public static Pair<BackupInfo, File> archiveBackup(String name, boolean isFreeBackup) throws Exception {
        File tempBackup = new File(StickmanApp.EXTERNAL_UTIL, name);
        if (isFreeBackup && tempBackup.exists()) {
            throw new TooFrequentException();
        }

        // The delete result is ignored because a missing file is fine here; createNewFile then
        // reports whether a fresh file could be made.
        tempBackup.delete();
        if (!tempBackup.createNewFile()) throw new IOException();

        BackupInfo info = new BackupInfo();
        info.name = name;
        Set<File> filesToCompress = collectBackupInfo(info);
        // The empty check runs after the temp file has been created, so that file is deleted
        // before this exception is thrown.
        if (info.isEmpty()) {
            tempBackup.delete();
            throw new NothingToBackupException();
        }

        // Entries use only the file name, so a scene and an item with the same name would produce
        // a duplicate entry name, which ZipOutputStream rejects with a ZipException. The stream is
        // closed in finally even when copying fails.
        ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(tempBackup));
        try {
            for (File file : filesToCompress) {
                ZipEntry entry = new ZipEntry(file.getName());
                zipOut.putNextEntry(entry);
                try (FileInputStream in = new FileInputStream(file)) {
                    IOUtils.copyLarge(in, zipOut);
                }
                zipOut.closeEntry();
            }
        } finally {
            IOUtils.closeQuietly(zipOut);
        }

        return new Pair<>(info, tempBackup);
    }

    /**
     * Adds to the counts already in info instead of resetting them, so callers pass a fresh
     * BackupInfo. A scene is an .ats file in SAVED_DIR whose name does not start with demo_ or ~.
     * Every file in CUSTOM_ITEMS_DIR counts as an item, whatever its extension. Example: a.ats,
     * demo_b.ats, ~c.ats and notes.txt in SAVED_DIR give one scene. A missing folder makes
     * listFiles return null and adds nothing.
     */
    public static Set<File> collectBackupInfo(BackupInfo info) {
        Set<File> filesToCompress = new HashSet<>();
        File savedDir = new File(StickmanApp.SAVED_DIR);
        File[] files = savedDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".ats") && !file.getName().startsWith("demo_") && !file.getName().startsWith("~")) {
                    filesToCompress.add(file);
                    info.scenes++;
                }
            }
        }
        files = new File(StickmanApp.CUSTOM_ITEMS_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                filesToCompress.add(file);
                info.items++;
            }
        }
        return filesToCompress;
    }

    /**
     * The precondition is checked when the observable is built, but unpacking starts only on
     * subscription. Because info is created once outside the emitter, a second subscription keeps
     * counting from where the first stopped. Example: for a zip holding new x.ats and y.ati, it
     * emits scenes=1 items=0, then scenes=1 items=1, and then completes.
     */
    public static Observable<BackupInfo> createBackupObservable(@NonNull File backupFile) {
        Preconditions.checkState(backupFile.exists() && backupFile.isFile());
        final BackupInfo info = new BackupInfo();
        return Observable.create(emitter -> {
            try (ZipFile zipFile = new ZipFile(backupFile)) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Unlike restoreFromBackup, this path also skips scene entries whose names
                    // begin with ~.
                    if (entry.getName().endsWith(".ats") && !entry.getName().startsWith("~")) {
                        // Existing files are left alone, so a restore only adds scenes, and the
                        // counts include only files that were actually unpacked.
                        if (isWithinDir(StickmanApp.SAVED_DIR, entry.getName())
                                && !new File(StickmanApp.SAVED_DIR, entry.getName()).exists()) {
                            ZipUtils.unpack(backupFile.getAbsolutePath(), entry.getName(), StickmanApp.SAVED_DIR);
                            info.scenes++;
                            // Emitting a copy keeps each delivered snapshot unchanged when later
                            // entries increase the shared counters.
                            emitter.onNext(info.copy());
                        }
                    } else if (entry.getName().endsWith(".ati")) {
                        if (isWithinDir(StickmanApp.CUSTOM_ITEMS_DIR, entry.getName())
                                && !new File(StickmanApp.CUSTOM_ITEMS_DIR, entry.getName()).exists()) {
                            ZipUtils.unpack(backupFile.getAbsolutePath(), entry.getName(), StickmanApp.CUSTOM_ITEMS_DIR);
                            info.items++;
                            emitter.onNext(info.copy());
                        }

                    }
                }

                emitter.onComplete();
            } catch (Exception e) {
                // tryOnError does not deliver the error if the subscriber has already disposed,
                // and it does not pass the error to the global RxJava handler either.
                emitter.tryOnError(e);
            }
        });
    }

    /**
     * Blocking form of the same walk, without progress updates and without the ~ filter. Errors
     * from opening the zip, from canonical path resolution or from unpacking propagate to the
     * caller. It returns the number of newly unpacked scenes and items.
     */
    @WorkerThread
    public static BackupInfo restoreFromBackup(@NonNull File backupFile) throws IOException {
        BackupInfo info = new BackupInfo();
        try (ZipFile zipFile = new ZipFile(backupFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().endsWith(".ats")) {
                    if (isWithinDir(StickmanApp.SAVED_DIR, entry.getName())
                            && !new File(StickmanApp.SAVED_DIR, entry.getName()).exists()) {
                        ZipUtils.unpack(backupFile.getAbsolutePath(), entry.getName(), StickmanApp.SAVED_DIR);
                        info.scenes++;
                    }
                } else if (entry.getName().endsWith(".ati")) {
                    if (isWithinDir(StickmanApp.CUSTOM_ITEMS_DIR, entry.getName())
                            && !new File(StickmanApp.CUSTOM_ITEMS_DIR, entry.getName()).exists()) {
                        ZipUtils.unpack(backupFile.getAbsolutePath(), entry.getName(), StickmanApp.CUSTOM_ITEMS_DIR);
                        info.items++;
                    }

                }
            }
        }
        return info;
    }

    /**
     * Resolves both paths canonically, so ".." and symlinks are followed before the comparison.
     * Example: with base /d/saved, "a.ats" gives /d/saved/a.ats and returns true, while "../a.ats"
     * gives /d/a.ats and returns false.
     */
    private static boolean isWithinDir(String baseDir, String entryName) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        // The appended separator stops a sibling such as /d/savedX from matching the base
        // /d/saved, and an entry that resolves to the base folder itself also fails.
        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    /**
     * Posts a notification that opens RestoreBackupActivity with the given highlight and use_cloud
     * set to true. It takes its context from StickmanApp.sInstance, so that field must already be
     * set.
     */
    public static void showBackupNotification(String highlight) {
        Context context = StickmanApp.sInstance;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, RestoreBackupActivity.class);
        intent.putExtra("highlight", highlight);
        intent.putExtra("use_cloud", true);
        // A random request code keeps each PendingIntent distinct, so its "highlight" extra is
        // not replaced by one created earlier for an equal intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, new Random().nextInt(), intent, 0);
        // A random notification id makes each call add a separate notification instead of
        // replacing the previous one, and auto-cancel removes it once it is tapped.
        notificationManager.notify(new Random().nextInt(),
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon_gray_small)
                        .setContentTitle(context.getString(R.string.appname))
                        .setContentText(context.getString(R.string.backup_is_on_drive))
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131558400"))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_gray))
                        .build());
    }

    /**
     * Thrown by archiveBackup when collectBackupInfo finds no scenes and no items.
     */
    public static class NothingToBackupException extends Exception {}
    /**
     * Thrown by archiveBackup for a free backup when a zip of the same name already exists.
     */
    public static class TooFrequentException extends Exception {}

    /**
     * Counters for one backup or restore. bgs takes part in isEmpty and isMany, but no code in
     * this class increases it.
     */
    public static class BackupInfo {

        public String name;
        public int scenes;
        public int items;
        public int bgs;

        @Override
        public String toString() {
            // Serialises through the app's shared Gson instance; restoreLocalBackup3 uses this for
            // its log line.
            return StickmanApp.sGson.toJson(this);
        }

        public boolean isEmpty() {
            return scenes == 0 && items == 0 && bgs == 0;
        }

        /**
         * Example: 7 scenes plus 3 items is 10, so this returns true; 9 in total returns false.
         */
        public boolean isMany() {
            return scenes + items + bgs >= 10;
        }

        BackupInfo copy() {
            BackupInfo info = new BackupInfo();
            info.name = name;
            info.scenes = scenes;
            info.items = items;
            info.bgs = bgs;
            return info;
        }
    }


    /**
     * Returns the fixed temp path and creates an empty file only when none exists, so an existing
     * file keeps its contents.
     */
    public static File ensureTempFile() throws IOException {
        File file = new File(StickmanApp.EXTERNAL_UTIL, TEMP_BACKUP_NAME);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    public static void deleteTempFile() {
        File file = new File(StickmanApp.EXTERNAL_UTIL, TEMP_BACKUP_NAME);
        file.delete();
    }



    /**
     * Hands the restore to RestoreBackupActivity, passing false as its third argument.
     */
    public static void restoreLocalBackup(final Activity activity, final File file) {
        RestoreBackupActivity.restoreLocalBackup(activity, file, false);
    }

    /**
     * Each progress snapshot is only logged. An error shows a general error dialog whose action
     * finishes the activity, and records a failure event. Completion shows the success dialog,
     * records analytics and sends action_saved through LocalBroadcastManager.
     */
    public static void restoreLocalBackup3(final Activity activity, final File backupFile) {
        Consumer<BackupInfo> onBackup = backupInfo -> Log.d(TAG, "accept: " + backupInfo.toString());

        Consumer<Throwable> onError = e -> {
            Log.e(TAG, "backup error ", e);

            DialogUtils.showGeneralErrorDialog(activity,
                    activity.getString(R.string.error_unknown),
                    null, activity::finish, true);
            Analytics2.event("backup_restore_local_fail");
        };


        Action onComplete = () -> {

            showSuccessDialog(activity, backupFile.getName());
            Analytics2.userData().addLocalBackupRestored();
            Analytics2.event("backup_restore_local_success", true);

            Intent intent = new Intent("action_saved");
            LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(intent);
        };

        createBackupObservable(backupFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onBackup, onError, onComplete);

    }

    /**
     * Formats the backup name into the restored message, using an empty string for the temp
     * backup. Dismissing the dialog in any way finishes the activity.
     */
    public static void showSuccessDialog(Activity activity, String backupName) {
        String fileName = backupName;
        if (TEMP_BACKUP_NAME.equals(backupName)) fileName = "";
        new MaterialDialog.Builder(activity)
                .title(R.string.success)
                .content(String.format(activity.getString(R.string.backup_dialog_msg_restored), fileName))
                .canceledOnTouchOutside(false)
                .backgroundColor(activity.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(activity.getResources().getColor(R.color.bright_blue))
                .positiveText(android.R.string.ok)
                .onPositive((dialog1, which) -> dialog1.dismiss())
                .dismissListener(dialog1 -> activity.finish()).show();
    }

}
