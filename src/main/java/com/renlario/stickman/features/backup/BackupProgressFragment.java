/*
 * Asks the user to confirm making or restoring a backup archive, runs the job through LocalBackup,
 * and shows scene, item and background counts in the progress text while it runs. Making lists the
 * target directory to pick the next BACKUP_n.backup name, then hands LocalBackup.doArchiveBackup
 * an observer. Restoring subscribes to LocalBackup.restoreBackupTask on the io scheduler and
 * observes on the main thread. Both end in a success dialog whose dismissal finishes the activity,
 * and each notifies other screens through an EventBus post or a local broadcast. When the view is
 * created it also copies an old .zip backup into the backup directory, unless that copy already
 * exists.
 */
package com.renlario.stickman.features.backup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.utils.DialogUtils;
import com.lansatro.commons.utils.FileUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * Screen that makes or restores a backup archive and shows running counts. Every Rx job it starts
 * goes into mCompositeDisp, which onStop clears.
 */
public class BackupProgressFragment extends Fragment {

    public static final String TAG = "backupProgressFrag";
    /**
     * Name for the relocated old backup; number 0 stays below any name askForMakeConfirmation
     * generates, since those start at 2.
     */
    private static final String OLD_BACKUP_COPY = "BACKUP_0.backup";

    /**
     * Chooses which message showSuccessDialog formats.
     */
    private enum OPERATION {
        MAKE, RESTORE
    }

    /**
     * Visible only while a job runs; every completion and error path hides it again.
     */
    private TextView mProgressInfo;
    private CompositeDisposable mCompositeDisp = new CompositeDisposable();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, layout_ attributes on the layout's root are not applied.
        return inflater.inflate(R.layout.backup_fragment, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mProgressInfo = view.findViewById(R.id.backup_progress);
        view.findViewById(R.id.backup_debug).setVisibility(View.GONE);

        // Runs on every view creation and returns early when there is nothing to copy or the copy
        // already exists.
        relocateOldBackupIfNeeded();
    }

    private void onBackupButtonClicked(View clickedButton) {
        // The external storage root is the directory scanned for existing BACKUP_n.backup names
        // and the one the new archive is written into.
        askForMakeConfirmation(requireActivity(), Environment.getExternalStorageDirectory());
    }

    public void askForRestoreConfirmation(final Activity activity, final File srcArch) {
        // The confirmation text gets the archive's file name; only the positive button starts the
        // restore.
        final String content = String.format(Locale.getDefault(), activity.getString(R.string.backup_confirm_restore), srcArch.getName());
        new MaterialDialog
                .Builder(activity)
                .title(R.string.backup)
                .content(content)
                .backgroundColor(activity.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .contentColor(Color.WHITE)
                .positiveColor(activity.getResources().getColor(com.lansatro.commons.R.color.bright_green))
                .positiveText(android.R.string.yes).onPositive((dialog, which) -> restoreLocalBackup(srcArch))
                .show();
    }

    public void askForMakeConfirmation(final Activity activity, final File dstDir) {
        // find() is unanchored, so a name containing the pattern anywhere in it also counts.
        final Pattern pattern = Pattern.compile("BACKUP_([0-9]+).backup");
        // Holds the highest number seen; it starts at 1 so that, after the increment below, the
        // first backup is BACKUP_2.
        final AtomicInteger nextBackupNumber = new AtomicInteger(1);
        // The returned array is discarded; the listing is used only so the filter visits each
        // name.
        dstDir.list((file, s) -> {
            Matcher m = pattern.matcher(s);
            if (m.find()) {
                int i = Integer.parseInt(m.group(1));
                if(i > nextBackupNumber.get()) nextBackupNumber.set(i);
            }
            return m.find();
        });
        // Takes the highest number plus one: with BACKUP_3.backup and BACKUP_7.backup present, 7
        // becomes 8 and the name is BACKUP_8.backup; with none present the name is
        // BACKUP_2.backup.
        final String newBackupName = String.format(Locale.getDefault(), "BACKUP_%d.backup", nextBackupNumber.incrementAndGet());
        File dstArch = new File(dstDir, newBackupName);

        final String content = String.format(Locale.getDefault(), activity.getString(R.string.backup_confirm_save), newBackupName);

        MaterialDialog dialog = new MaterialDialog
                .Builder(activity)
                .title(R.string.backup)
                .content(content)
                .backgroundColor(activity.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .contentColor(Color.WHITE)
                .positiveColor(activity.getResources().getColor(com.lansatro.commons.R.color.bright_green))
                .positiveText(android.R.string.yes).onPositive((dialog1, which) -> makeBackup(dstArch))
                .show();

        // Cancelling the confirmation closes the whole screen instead of leaving it empty.
        dialog.setOnCancelListener(dialogInterface -> activity.finish());
    }

    private void showSuccessDialog(Activity activity, LocalBackup.BackupInfo backupInfo, OPERATION operation) {
        // The chosen template receives the archive name, and the counts are appended on a new
        // line.
        String content = operation == OPERATION.MAKE ? String.format(activity.getString(R.string.backup_dialog_msg_made), backupInfo.name) :
                String.format(activity.getString(R.string.backup_dialog_msg_restored), backupInfo.name);
        content += "\n";
        content += readableBackupInfo(backupInfo);
        new MaterialDialog
                .Builder(activity)
                .title(R.string.success)
                .content(content)
                .canceledOnTouchOutside(false)
                .backgroundColor(activity.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE).contentColor(Color.WHITE)
                .positiveColor(activity.getResources().getColor(R.color.bright_blue))
                .positiveText(android.R.string.ok).onPositive((dialog, which) -> dialog.dismiss())
                .dismissListener(dialog -> activity.finish())
                .show();
    }

    private void makeBackup(final File destArch) {
        final LocalBackup.BackupInfo backupInfo = new LocalBackup.BackupInfo();
        backupInfo.name = destArch.getName();
        // Callbacks arrive on the main thread because doArchiveBackup observes on it, so the
        // progress view can be updated directly.
        final DisposableObserver<File> observer = new DisposableObserver<File>() {

            @Override
            public void onNext(File file) {
                Log.d(TAG, "Archiving "+file.getName());
                if(file.getName().endsWith(".zip")) backupInfo.bgs++; // the source file; only its entry is named .atb
                else if(file.getName().endsWith(".ati")) backupInfo.items++;
                else if(file.getName().endsWith(".ats")) backupInfo.scenes++;
                // Refreshes the running totals after each archived file.
                mProgressInfo.setText(readableBackupInfo(backupInfo));
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(requireActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                Log.d(TAG, "making backup", e);
                mProgressInfo.setVisibility(View.GONE);
            }

            @Override
            public void onComplete() {
                // When nothing was archived only a toast appears, and the activity stays open.
                if(backupInfo.isEmpty()) Toast.makeText(requireActivity(), R.string.nothing_to_backup, Toast.LENGTH_LONG).show();
                else {
                    backupInfo.name = destArch.getName();
                    showSuccessDialog(requireActivity(), backupInfo, OPERATION.MAKE);
                    Log.d(TAG, "success "+backupInfo.toString());
                }

                mProgressInfo.setVisibility(View.GONE);

                // Posted on every completion, including an empty archive.
                EventBus.getDefault().post(new OnBackupCreatedEvent());
            }
        };

        try {
            mProgressInfo.setText("");
            mProgressInfo.setVisibility(View.VISIBLE);
            // Added before the job starts so that onStop clearing the container also disposes this
            // observer.
            mCompositeDisp.add(observer);
            // Passing true makes an existing file with the same name raise TooFrequentException
            // rather than being replaced.
            LocalBackup.doArchiveBackup(destArch, true, observer);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(requireActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            mProgressInfo.setVisibility(View.GONE);
        } catch (LocalBackup.TooFrequentException e) {
            // Reached when the target name is already taken, i.e. the listing above found no
            // higher number.
            e.printStackTrace();
            Toast.makeText(requireActivity(), "File system is busy. Wait a minute", Toast.LENGTH_LONG).show();
            mProgressInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Restores from the chosen archive, tracking the latest counts in backbupInfo so that
     * onComplete can decide between the empty and success cases.
     */
    private void restoreLocalBackup(final File srcArch) {
        final  LocalBackup.BackupInfo backbupInfo = new LocalBackup.BackupInfo();
        final Activity activity = requireActivity();
        final Consumer<LocalBackup.BackupInfo> onNext = (backupInfo1) -> {
            Log.d(TAG, "accept: "+backupInfo1.toString());
            mProgressInfo.setText(readableBackupInfo(backupInfo1));
            // Each emission is a snapshot, so copying its fields keeps the newest totals here.
            backbupInfo.set(backupInfo1);
        };
        final Consumer<Throwable> onError = (throwable) -> {
            Log.e(TAG, "backup error ", throwable);
            DialogUtils.showGeneralErrorDialog(activity, activity.getString(R.string.error_unknown), null,
                    activity::finish, true);
            mProgressInfo.setVisibility(View.GONE);
        };
        final Action onComplete = () -> {
            // The restore task counts only scenes and items, so bgs stays 0 here.
            if(backbupInfo.isEmpty()) Toast.makeText(activity, R.string.nothing_to_restore, Toast.LENGTH_LONG).show();
            else {
                backbupInfo.name = srcArch.getName();
                showSuccessDialog(activity, backbupInfo, OPERATION.RESTORE);

                // Tells local receivers the saved data changed, then asks the manifest to reload
                // so restored files show up.
                Intent onBackupRestored = new Intent("action_saved");
                LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(onBackupRestored);
                Manifest.getInstance().requestReload();
            }
            mProgressInfo.setVisibility(View.GONE);
        };

        mProgressInfo.setVisibility(View.VISIBLE);
        mProgressInfo.setText("");
        // Unpacking runs on the io scheduler and the three callbacks run on the main thread; the
        // subscription is kept so onStop can cancel it.
        mCompositeDisp.add(LocalBackup.restoreBackupTask(srcArch)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext, onError, onComplete));
    }

    private static String readableBackupInfo(LocalBackup.BackupInfo backbupInfo) {
        // The format string receives scenes, items and backgrounds in that order.
        return String.format(Locale.getDefault(), StickmanApp.sInstance.getString(R.string.backup_info_readable), backbupInfo.scenes, backbupInfo.items, backbupInfo.bgs);
    }

    @Override
    public void onStop() {
        super.onStop();
        // clear, not dispose: a disposed CompositeDisposable would dispose every later job at once.
        mCompositeDisp.clear();
    }

    private void relocateOldBackupIfNeeded() {
        // listFiles returns null when the directory is missing or unreadable, hence the null check
        // below.
        File[] listFiles = new File(StickmanApp.EXTERNAL_UTIL).listFiles((file, s) -> s.endsWith(".zip"));
        if(listFiles != null && listFiles.length != 0) {
            File dst = new File(StickmanApp.BACKUP_SAVED_DIR, OLD_BACKUP_COPY);
            // An existing copy is never overwritten, so the relocation happens at most once.
            if(dst.exists()) return;

            // The copy runs off the main thread; shutdown right after submit lets the queued task
            // finish and then ends the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                try {
                    // Only the first .zip in listing order is copied.
                    FileUtils.copyFile(listFiles[0], dst, false);
                    // Lets listeners refresh now that a new backup file exists.
                    EventBus.getDefault().post(new OnBackupCreatedEvent());
                    Log.d(TAG, "Relocated old backup");
                } catch (IOException e) {
                    Log.e(TAG, "backup", e);
                    e.printStackTrace();
                }
            });
            executor.shutdown();
        }
    }
}
