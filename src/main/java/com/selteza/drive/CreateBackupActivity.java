/*
 * Makes a backup archive on local storage, then may upload it to a fixed Google Drive folder, and
 * reports the outcome in a dialog that closes the screen. onCreate builds the archive on a
 * background thread. Its success handler stores the result in mLocalBackup and then either shows
 * the local result or calls signIn. The onDriveClientReady override creates the results adapter
 * and runs cloudBackup. The upload waits for two Drive tasks (finding or creating the backup
 * folder, and creating empty contents), copies the archive into the contents and creates the file
 * in that folder. mLocalBackup is read by every later step, so it is set before signIn is called.
 */
package com.selteza.drive;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.backup.Backup;
import com.renlario.stickman.utils.Crash;
import com.renlario.stickman.utils.DialogUtils;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.widget.DataBufferAdapter;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 1) archive backup to the tmp location
 * 2) query dir on gdrive, if does not exist - create one
 * 3) create file on gdrive
 * 4) insert everything into created file
 */
public class CreateBackupActivity extends BaseDriveActivity {

    /**
     * Use Google Drive if available
     */
    public static final String EXTRA_USE_CLOUD = "use_cloud";
    /**
     * When true, the archive gets the fixed name SINGLE_LOCAL_BACKUP_FNAME instead of a generated
     * one, and no Drive upload happens even if EXTRA_USE_CLOUD is set.
     */
    public static final String EXTRA_SINGLE_LOCAL_BACKUP = "single_local_only";

    /**
     * Package-visible so that RestoreBackupActivity can look for the same file name when it
     * restores a single local backup.
     */
    static final String SINGLE_LOCAL_BACKUP_FNAME = "BACKUP.zip";

    /**
     * Title of the Drive folder that holds the uploads. Both the upload here and the listing in
     * RestoreBackupActivity find the folder by this title plus the folder MIME type.
     */
    public static final String FOLDER_NAME = "DC2_BACKUP";
    /**
     * MIME type set on each uploaded file; RestoreBackupActivity lists only the folder children
     * that have this type.
     */
    public static final String BACKUP_MIME = "application/vnd.lansatro.backup";
    /**
     * Joined with the file name in RestoreBackupActivity's file-not-found message.
     */
    public static final String DISPLAY_PATH = "AnimatingTouch/util/";

    private ProgressBar mProgress;
    private static final String TAG = "stickman.backup";
    /**
     * Archive info and file produced by the local step. It is null until that step succeeds, and
     * it is read by the upload and by every dialog that names the backup.
     */
    private Pair<Backup.BackupInfo, File> mLocalBackup;
    /**
     * Holds the results of the backup folder query. It is created in onDriveClientReady, which
     * must run before createDirIfNeededTask appends to it.
     */
    private DataBufferAdapter<Metadata> mResultsAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.empty_progress);
        mProgress = (ProgressBar) findViewById(R.id.progress);

        final boolean useCloud     = getIntent().getBooleanExtra(EXTRA_USE_CLOUD, false);
        final boolean singleBackup = getIntent().getBooleanExtra(EXTRA_SINGLE_LOCAL_BACKUP, false);
        final CreateBackupActivity activity = this;

        // A null name makes createLocalBackupTask generate a timestamped temporary name. The
        // single-backup case uses the fixed name so that RestoreBackupActivity can find the file
        // under that name.
        Task<Pair<Backup.BackupInfo, File>> localBackupTask = createLocalBackupTask(singleBackup ? SINGLE_LOCAL_BACKUP_FNAME : null);
        localBackupTask.addOnSuccessListener(this, pair -> {
            activity.mLocalBackup = pair;

            // The upload happens only when the single flag is off and the cloud flag is on.
            // Otherwise the archive stays local, and the success dialog finishes the activity when
            // it is dismissed.
            if (!singleBackup && useCloud) {
                activity.signIn();
            } else {
                showLocalSuccessDialog(mLocalBackup.first.name);
            }
        });

        localBackupTask.addOnFailureListener(this, e -> {
            String errorMsg;

            // The two known backup exceptions get a short message. Any other exception is reported
            // through Crash and shown with the generic string. Every branch ends in the error
            // dialog, which finishes the activity.
            if (e instanceof Backup.TooFrequentException) {
                errorMsg = "File is still waiting to be uploaded";
            } else if (e instanceof Backup.NothingToBackupException) {
                errorMsg = "Nothing to backup";
            } else {
                e.printStackTrace();
                Crash.report(e);
                errorMsg = getString(R.string.error_unknown);
            }

            showGeneralErrorDialog(errorMsg);
        });
    }

    @Override
    protected void onDriveClientReady() {
        // The adapter must exist before cloudBackup runs, because the folder lookup appends its
        // query results to it.
        mResultsAdapter = new ResultsAdapter(this);

        cloudBackup();
    }

    private void cloudBackup() {
        final Task<DriveFolder> createFolderTask  = createDirIfNeededTask();
        final Task<DriveContents> createContentsTask = getDriveResourceClient().createContents();

        // whenAll completes once both tasks finish, whether or not they succeed. If either one
        // failed, its getResult below throws and the chain goes to the failure listener.
        Tasks.whenAll(createContentsTask, createFolderTask).continueWithTask(task -> {
            // Stops the upload if the local archive is missing. A failed check also ends in the
            // failure listener.
            Preconditions.checkArgument(mLocalBackup != null);
            Log.e(TAG, "Sending " + mLocalBackup.first.name + " to Drive");

            DriveFolder driveFolder = createFolderTask.getResult();
            DriveContents driveContents = createContentsTask.getResult();
            OutputStream outputStream = driveContents.getOutputStream();

            // Only the file input stream is closed here. The Drive output stream stays with
            // driveContents, which is passed to createFile below.
            try (FileInputStream ins = new FileInputStream(mLocalBackup.second)) {
                IOUtils.copy(ins, outputStream);
            }

            // The title is the local archive name, so Drive shows the same name as the local file.
            // The restore screen filters on the MIME type.
            MetadataChangeSet changeSet =
                    new MetadataChangeSet.Builder()
                            .setTitle(mLocalBackup.first.name)
                            .setMimeType(BACKUP_MIME)
                            .build();

            return getDriveResourceClient().createFile(driveFolder, changeSet, driveContents);

        }).addOnSuccessListener(this, driveFile -> {
            Log.e(TAG, "SUCCESS");

            // show a notification once the file has been synced to Drive
            setupOnUploadListener(driveFile);

            // can show that dialog immediately
            showCloudDialog(mLocalBackup.first.name, true, null);

        }).addOnFailureListener(this, e -> {
            String errorMsg;

            if (e instanceof Backup.NothingToBackupException) {
                errorMsg = "Nothing to backup";
            } else if (e instanceof Backup.TooFrequentException) {
                errorMsg = "Please try once again in a minute";
            } else {
                e.printStackTrace();
                errorMsg = "Some error happened..";
            }

            Log.e(TAG, errorMsg);
            showGeneralErrorDialog(errorMsg);
        });
    }

    /**
     * Looks for folders titled FOLDER_NAME and resolves to the first match. If there is none, it
     * chains to doCreateDriveFolderTask. When several folders share the title, index 0 of the
     * results is used.
     */
    @NonNull
    private Task<DriveFolder> createDirIfNeededTask() {
        Log.d(TAG, "createDirIfNeededTask");

        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE))
                .addFilter(Filters.eq(SearchableField.TITLE, FOLDER_NAME))
                .build();

        CreateBackupActivity activity = this;

        return getDriveResourceClient().query(query).continueWithTask(task -> {
            // The query results go into the shared adapter, and the count and first item below are
            // read from it.
            activity.mResultsAdapter.append(task.getResult());
            for (int i = 0; i < activity.mResultsAdapter.getCount(); i++) {
                Log.e(TAG, "+" + activity.mResultsAdapter.getItem(i).getTitle());
            }

            if (activity.mResultsAdapter.getCount() > 0) {
                Log.e(TAG, "Backup folder exists already");
                final DriveFolder folder = activity.mResultsAdapter.getItem(0).getDriveId().asDriveFolder();
                // Tasks.call without an executor runs the callable on the main thread. Here it
                // only wraps the folder that is already known, so both branches return the same
                // task type.
                return Tasks.call(() -> folder);
            }

            Log.e(TAG, "Backup folder not found. Creating one..");
            return activity.doCreateDriveFolderTask();
        });
    }

    /**
     * Creates FOLDER_NAME under the Drive root. The listeners only log. The addOn listener calls
     * return the same task, so the caller gets the folder creation task itself and sees its
     * failure.
     */
    @NonNull
    private Task<DriveFolder> doCreateDriveFolderTask() {
        Log.d(TAG, "doCreateDriveFolderTask");

        CreateBackupActivity activity = this;
        return getDriveResourceClient()
                .getRootFolder()
                .continueWithTask(task -> {
                    DriveFolder parentFolder = task.getResult();
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(FOLDER_NAME)
                            .setMimeType(DriveFolder.MIME_TYPE)
                            .build();
                    return activity.getDriveResourceClient().createFolder(parentFolder, changeSet);
                })
                .addOnSuccessListener(this, driveFolder -> Log.e(TAG, "create dir task was successful"))
                .addOnFailureListener(this, e -> {
                    Log.e(TAG, "create dir task failed");
                    e.printStackTrace();
                });
    }

    /**
     * Builds the archive off the main thread. An empty or null name leads to a generated name with
     * temp set to true. A given name is used as is, with temp false. Both values go to
     * Backup.archiveBackup.
     */
    private Task<Pair<Backup.BackupInfo, File>> createLocalBackupTask(String fname) {
        Log.d(TAG, "createLocalBackupTask");

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Task<Pair<Backup.BackupInfo, File>> task = Tasks.call(executor, () -> {
            boolean temp = false;
            String backupFname;

            if (TextUtils.isEmpty(fname)) {
                backupFname = makeFilename();
                temp = true;
            } else {
                backupFname = fname;
            }

            Log.d(TAG, "Creating local file: " + backupFname);

            Pair<Backup.BackupInfo, File> p = Backup.archiveBackup(backupFname, temp);
            Log.d(TAG, backupFname + " been created. " + p.first.toString());

            return p;
        });
        // shutdown lets the task already submitted finish and then ends the thread, so each
        // executor lives only for its one task.
        executor.shutdown();
        return task;
    }

    /**
     * Registers a Drive change listener on the new file. Each change event logs and then posts the
     * backup notification with the file's resource id.
     */
    private void setupOnUploadListener(DriveFile driveFile) {
        getDriveResourceClient()
                .addChangeListener(driveFile, event -> {
                    Log.e(TAG, "GDrive sync at " + System.currentTimeMillis() + " - " + driveFile.getDriveId().encodeToString());
                    Backup.showBackupNotification(driveFile.getDriveId().getResourceId());
                });
    }

    /**
     * Builds names of the form 3333(date).backup. The number is the minutes since the epoch, cut
     * to the last four digits. In the locale's date text, spaces become underscores and commas are
     * removed. For 1,700,000,000,000 ms: 1,700,000,000,000 / 60,000 = 28,333,333, and 28,333,333 %
     * 10,000 = 3,333.
     */
    private String makeFilename() {
        String dateFormat = DateUtils.formatDateTime(this, new GregorianCalendar().getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        dateFormat = dateFormat.replace(" ", "_").replace(",", "");
        long val = System.currentTimeMillis();
        val /= 1000 * 60;
        val %= 10000;

        return String.format(Locale.getDefault(), "%1$d(%2$s)%3$s", val, dateFormat, ".backup");
    }

    /**
     * Sign-in is started from the local success handler, which sets mLocalBackup first. The dialog
     * names the local file and reports a failed upload.
     */
    @Override
    protected void onSignInError() {
        showCloudDialog(mLocalBackup.first.name, false, "Sign in failed");
    }

    /**
     * Handled the same way as a sign-in error: the archive stays local and the failure dialog
     * closes the activity.
     */
    @Override
    protected void onUserCancel() {
        showCloudDialog(mLocalBackup.first.name, false, "Sign in failed");
    }

    /**
     * Hides the spinner and shows the shared error dialog, whose callback finishes this activity.
     */
    private void showGeneralErrorDialog(String message) {
        mProgress.setVisibility(View.GONE);
        DialogUtils.showGeneralErrorDialog(this, message, null, new Runnable() {
            @Override
            public void run() {
                CreateBackupActivity.this.finish();
            }
        }, true);
    }

    /**
     * On success, the message is the local location text followed by the uploading notice. On
     * failure, errorMsg is appended only when it is not empty. The dismiss listener finishes the
     * activity, so any way of closing the dialog ends the screen.
     */
    private void showCloudDialog(String fileName, boolean success, String errorMsg) {
        mProgress.setVisibility(View.GONE);

        int titleRes = success ?
                R.string.backup_dialog_title_uploading_success :
                R.string.backup_dialog_title_uploading_fail;
        int iconRes = success ? R.drawable.drive_icon_big : android.R.drawable.stat_notify_error;
        // The trailing newline separates the local location text from the upload status appended
        // below.
        String content = String.format(getString(R.string.backup_dialog_msg_local), fileName, "AnimatingTouch/util") + "\n";
        String extraContent = success ? getString(R.string.backup_dialog_msg_uploading) : errorMsg;

        if (success) {
            content += extraContent;
        } else if (!TextUtils.isEmpty(extraContent)) {
            content += extraContent;
        }

        final CreateBackupActivity activity = this;

        new MaterialDialog.Builder(this)
                .title(titleRes)
                .content(content)
                .iconRes(iconRes)
                .canceledOnTouchOutside(false)
                .backgroundColor(getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(getResources().getColor(success ? R.color.bright_blue : com.lansatro.fingerpaint.R.color.red))
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> dialog.dismiss())
                .dismissListener(dialog -> activity.finish())
                .show();
    }

    /**
     * Shown when no upload takes place; dismissing it finishes the activity.
     */
    private void showLocalSuccessDialog(String filename) {
        mProgress.setVisibility(View.GONE);

        String content = String.format(getString(R.string.backup_dialog_msg_local), filename, "AnimatingTouch/util");
        final CreateBackupActivity dialogContext = this;

        new MaterialDialog.Builder(dialogContext)
                .title(R.string.backup_dialog_title_local)
                .content(content)
                .canceledOnTouchOutside(false)
                .backgroundColor(getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(getResources().getColor(R.color.bright_blue))
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> dialog.dismiss())
                .dismissListener(dialog -> dialogContext.finish())
                .show();
    }
}
