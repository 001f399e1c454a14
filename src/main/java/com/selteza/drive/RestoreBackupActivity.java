/*
 * Restores a backup from one of three sources: the single fixed local archive, a file picked from
 * external storage, or the Drive backup folder. In single-local mode, onCreate restores BACKUP.zip
 * at once and never inflates the list layout. Otherwise it shows the list and a button that opens
 * the file picker. When cloud use is requested, onStart signs in, and onDriveClientReady queries
 * the backup folder and its children into a ResultsAdapter. Tapping a list item restores it, and a
 * long press deletes it. A Drive restore first downloads into Backup's temp file on a worker
 * thread, then uses the same restoreLocalBackup as the local path.
 */
package com.selteza.drive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.backup.Backup;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.utils.DialogUtils;
import com.renlario.stickman.utils.filepicker.ExFilePickerActivity;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.lansatro.commons.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RestoreBackupActivity extends BaseDriveActivity {

    public static final String EXTRA_USE_CLOUD = "use_cloud";
    /**
     * When true, only the fixed local archive is restored, and onStart does not sign in.
     */
    public static final String EXTRA_SINGLE_LOCAL_BACKUP = "single_local_only";

    /**
     * Receives the folder query result first and then the backup files; it is cleared in onStop.
     */
    private ResultsAdapter mResultsAdapter;
    private ListView mListView;
    private View mEmptyView;

    private static final String TAG = "stickman.backup";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This mode returns before setContentView, and onStart skips sign-in in this mode, so the
        // list views are never looked up here.
        if (getIntent().getBooleanExtra(EXTRA_SINGLE_LOCAL_BACKUP, false)) {
            File input = new File(StickmanApp.EXTERNAL_UTIL, CreateBackupActivity.SINGLE_LOCAL_BACKUP_FNAME);
            if (!input.exists()) {
                // DISPLAY_PATH is only the path shown to the user; the file itself is read from
                // StickmanApp.EXTERNAL_UTIL.
                String msg = String.format(getString(R.string.file_not_found), CreateBackupActivity.DISPLAY_PATH + input.getName());
                Log.e(TAG, msg);
                showGeneralErrorDialog(this, msg, null, true);
            } else {
                // false marks the source as local. The restore runs on a worker thread, and both
                // of its dialogs finish this activity.
                restoreLocalBackup(this, input, false);
            }

            return;
        }

        setContentView(R.layout.list_of_backups);
        final Activity sourceActivity = this;

        Button selectFromSd = (Button) findViewById(R.id.find_backups_on_sd_card);
        // Opens the file picker limited to .zip and .backup files, and finishes this screen right
        // after starting it.
        selectFromSd.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(StickmanApp.sInstance, ExFilePickerActivity.class);
            intent.putExtra("pick_item_action", "zip");
            String[] extensions = new String[2];
            extensions[0] = ".zip";
            extensions[1] = ".backup";
            intent.putExtra("extensions", extensions);
            sourceActivity.startActivity(intent);
            sourceActivity.finish();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen signs in again. It is skipped in
        // single-local mode, which has no list layout.
        boolean hasDrive = getIntent().getBooleanExtra(EXTRA_USE_CLOUD, false);
        if (!getIntent().getBooleanExtra(EXTRA_SINGLE_LOCAL_BACKUP, false) && hasDrive) {
            signIn();
        }
    }

    @Override
    protected void onDriveClientReady() {
        // The query's continuation is posted to the main thread. It therefore runs after this
        // method has created the adapter and found the views that the continuation uses.
        queryFiles();

        toggleDriveList(true);

        mResultsAdapter = new ResultsAdapter(this);
        mListView = (ListView) findViewById(R.id.retrieve_backups_list);
        mEmptyView = findViewById(R.id.retrieve_backups_empty);

        mListView.setAdapter(mResultsAdapter);
        final RestoreBackupActivity activity = this;
        // Folder entries, including the backup folder from the first query, are ignored; only file
        // entries open the confirmation dialogs.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            Metadata metadata = (Metadata) parent.getAdapter().getItem(position);
            if (!metadata.isFolder()) {
                activity.askForRestoreConfirmation(metadata.getTitle(), metadata.getDriveId().asDriveFile());
            }
        });

        mListView.setOnItemLongClickListener((parent, view, position, id) -> {
            Metadata metadata = (Metadata) parent.getAdapter().getItem(position);
            if (!metadata.isFolder()) {
                activity.askForDeleteConfirmation(metadata.getTitle(), metadata.getDriveId().asDriveFile());
            }
            // Returning true consumes the long press, so the click listener does not also fire.
            return true;
        });

        // A Drive resource id passed in the intent; the adapter paints the matching row green.
        mResultsAdapter.mHightlight = getIntent().getStringExtra("highlight");
    }

    /**
     * The file is deleted only after OK is pressed. Closing the dialog any other way leaves the
     * file alone.
     */
    private void askForDeleteConfirmation(String fileName, DriveFile driveFile) {
        String content = String.format(getString(R.string.restore_backup_delete), fileName);
        final RestoreBackupActivity account = this;

        new MaterialDialog.Builder(this)
                .title(R.string.delete)
                .content(content)
                .iconRes(android.R.drawable.stat_sys_warning)
                .canceledOnTouchOutside(false)
                .backgroundColor(getResources().getColor(com.lansatro.fingerpaint.R.color.red))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(Color.WHITE)
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> {
                    account.deleteBackup(driveFile);
                })
                .show();
    }

    /**
     * On OK, the chosen file is downloaded and then restored.
     */
    private void askForRestoreConfirmation(String fileName, DriveFile driveFile) {
        String content = String.format(getString(R.string.restore_backup_confirm), fileName);
        final RestoreBackupActivity account = this;

        new MaterialDialog.Builder(this)
                .content(content)
                .canceledOnTouchOutside(false)
                .backgroundColor(getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(getResources().getColor(R.color.bright_blue))
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> {
                    account.downloadBackup(driveFile);
                })
                .show();
    }

    /**
     * Without Drive access the list section is hidden, but the local picker button stays usable.
     */
    @Override
    protected void onUserCancel() {
        toggleDriveList(false);
    }

    @Override
    protected void onSignInError() {
        toggleDriveList(false);
    }

    /**
     * Shows or hides both the list label and the list container together.
     */
    private void toggleDriveList(boolean show) {
        findViewById(R.id.retrieve_backups_label).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.retrieve_backups_cont).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A two-step lookup: first find folders titled FOLDER_NAME, then list the backup files in the
     * first one. Both results are appended to the same adapter, so the list holds the folder entry
     * followed by the files; getView draws folder entries as empty views. A failure in either step
     * shows a toast and finishes the activity.
     */
    private void queryFiles() {
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE))
                .addFilter(Filters.eq(SearchableField.TITLE, CreateBackupActivity.FOLDER_NAME))
                .build();

        final RestoreBackupActivity account = this;

        getDriveResourceClient()
                .query(query)
                .continueWithTask(task -> {
                    mResultsAdapter.append(task.getResult());

                    // If several folders match, only the files of the first one are listed.
                    if (account.mResultsAdapter.getCount() > 0) {
                        Log.e(TAG, "Backup folder exists");
                        return listFilesInFolder(account.mResultsAdapter.getItem(0).getDriveId().asDriveFolder());
                    }

                    Log.e(TAG, "Backup folder not found");
                    return null;
                })
                .addOnSuccessListener(this,
                        metadataBuffer -> {
                            if (metadataBuffer != null) {
                                account.mResultsAdapter.append(metadataBuffer);

                                for (Metadata md : metadataBuffer) {
                                    Log.e("??", md.getDriveId().getResourceId() + " !");
                                }

                                // The empty view depends only on the file count from the second
                                // query, because the folder entry is also in the adapter.
                                boolean hasBackups = metadataBuffer.getCount() > 0;
                                account.mEmptyView.setVisibility(hasBackups ? View.GONE : View.VISIBLE);
                                account.mListView.setVisibility(hasBackups ? View.VISIBLE : View.GONE);
                            } else {
                                account.mEmptyView.setVisibility(View.VISIBLE);
                                account.mListView.setVisibility(View.GONE);
                            }
                        })
                .addOnFailureListener(this, e -> {
                    Toast.makeText(account, R.string.error, Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Error retrieving files", e);
                    account.finish();
                });
    }

    @Override
    protected void onStop() {
        // Clears the Drive buffers the adapter holds when the screen stops; the adapter can be
        // null if the Drive client never became ready.
        super.onStop();
        if (mResultsAdapter != null)
            mResultsAdapter.clear();
    }

    /**
     * Searches only the direct children of the given folder. It keeps files with the backup MIME
     * type and leaves out anything titled like the folder.
     */
    private Task<MetadataBuffer> listFilesInFolder(final DriveFolder parentFolder) {
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, CreateBackupActivity.BACKUP_MIME))
                .addFilter(Filters.not(Filters.eq(SearchableField.TITLE, CreateBackupActivity.FOLDER_NAME)))
                .build();

        return getDriveResourceClient().queryChildren(parentFolder, query);
    }

    private void deleteBackup(DriveFile file) {
        Log.e(TAG, "deleting backup");
        // recreate runs once the delete task succeeds, then rebuilds the screen and queries again.
        getDriveResourceClient().delete(file)
                .addOnSuccessListener(this, aVoid -> recreate())
                .addOnFailureListener(this, e -> {
                    Log.e(TAG, "Error deleting backup", e);
                    Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Static so that restoreLocalBackup can use it with any activity; the callback finishes that
     * activity.
     */
    private static void showGeneralErrorDialog(Activity dialogContext, String title, @Nullable String details, boolean stopAfterDismiss) {
        DialogUtils.showGeneralErrorDialog(dialogContext, title, details, () -> dialogContext.finish(), stopAfterDismiss);
    }

    @SuppressWarnings("ConstantConditions")
    private static void showSuccessDialog(Activity dialogContext, String backupName) {
        // A backup named exactly temp_backup appears in the success message with an empty name.
        // Any other file name is shown as it is.
        String preciousBackupName = "temp_backup".equals(backupName) ? "" : backupName;
        String content = String.format(dialogContext.getString(R.string.backup_dialog_msg_restored), preciousBackupName);

        new MaterialDialog.Builder(dialogContext)
                .title(R.string.success)
                .content(content)
                .canceledOnTouchOutside(false)
                .backgroundColor(dialogContext.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(dialogContext.getResources().getColor(R.color.bright_blue))
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> dialog.dismiss())
                .dismissListener(dialog -> dialogContext.finish())
                .show();
    }

    /**
     * Hiding the list first keeps other items from being tapped while the download runs.
     */
    private void downloadBackup(DriveFile driveFile) {
        Log.e(TAG, "selected backup. dl..");
        toggleDriveList(false);

        ExecutorService pool = Executors.newSingleThreadExecutor();
        final RestoreBackupActivity account = this;

        getDriveResourceClient().openFile(driveFile, DriveFile.MODE_READ_ONLY)
                .continueWith(pool, task -> {
                    DriveContents contents = task.getResult();

                    Backup.deleteTempFile();

                    File output = Backup.ensureTempFile();
                    FileOutputStream outs = new FileOutputStream(output);
                    // finally closes the output even when the copy throws, and that exception then
                    // fails this task.
                    try {
                        IOUtils.copy(contents.getInputStream(), outs);
                    } finally {
                        outs.close();
                    }

                    account.getDriveResourceClient().discardContents(contents);

                    return output;

                })
                .continueWithTask(task -> {
                    // This continuation runs on the main thread after the pool's only job has
                    // finished, so the pool is shut down here on both paths.
                    pool.shutdown();
                    // A failed open or copy shows the error dialog, which finishes the activity.
                    // The chain then ends with a null result and no restore.
                    if (!task.isSuccessful()) {
                        Log.e(TAG, "Error downloading backup", task.getException());
                        showGeneralErrorDialog(account, account.getString(R.string.error_unknown), null, true);
                        return Tasks.forResult(null);
                    }
                    File output = task.getResult();
                    // The downloaded temp file goes through the same restore as a local archive.
                    return restoreLocalBackup(account, output, true);
                });
    }

    /**
     * Restores from the archive on a worker thread. It then asks the manifest to reload and sends
     * a local action_saved broadcast so that other parts of the app can refresh. The listeners are
     * tied to ctx, and both dialogs finish ctx when closed. The success message names the zip
     * file.
     */
    public static Task<Backup.BackupInfo> restoreLocalBackup(Activity ctx, File zip, boolean isFromDrive) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Task<Backup.BackupInfo> task = Tasks.call(executor, () -> {
            Backup.BackupInfo bi = Backup.restoreFromBackup(zip);
            Manifest.getInstance().requestReload();
            Intent i = new Intent("action_saved");
            LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(i);

            return bi;
        });
        // Shutting down after submitting lets the one restore finish and then stops the thread.
        executor.shutdown();

        return task
                .addOnFailureListener(ctx, e -> {
                    e.printStackTrace();
                    showGeneralErrorDialog(ctx, ctx.getString(R.string.error_unknown), null, true);
                })
                .addOnSuccessListener(ctx, backupInfo -> showSuccessDialog(ctx, zip.getName()));
    }
}
