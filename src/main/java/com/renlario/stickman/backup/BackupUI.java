/*
 * Handles the user-facing side of backups: either a promotional backup dialog or a direct start of
 * backup creation, plus the intents that open the create and restore activities. For a free
 * backup, launchCreateBackup counts candidates through Backup.collectBackupInfo and passes the
 * counts to showBackupAd. That dialog animates between two layouts and chooses its buttons from
 * whether the app is unlocked and whether this is the initial offer. Each backup start here goes
 * through createBackup, which sets the single_local_only and use_cloud extras.
 */
package com.renlario.stickman.backup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.Html;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.utils.DbUtils;
import com.renlario.stickman.utils.IntentConnections;
import com.selteza.drive.BaseDriveActivity;
import com.selteza.drive.CreateBackupActivity;
import com.selteza.drive.RestoreBackupActivity;
import com.lansatro.commons.utils.analytics2.Analytics2;

import java.util.Timer;
import java.util.TimerTask;

public class BackupUI {

    /**
     * A free backup first counts files only to decide between a toast and the ad, with
     * isInitialOffer false. A paid backup starts a normal, non-cloud CreateBackupActivity right
     * away.
     */
    public static void launchCreateBackup(Activity activity, boolean isFreeBackup) {
        if (isFreeBackup) {
            Backup.BackupInfo info = new Backup.BackupInfo();
            Backup.collectBackupInfo(info);
            if (info.isEmpty()) {
                Toast.makeText(activity, R.string.nothing_to_backup, Toast.LENGTH_SHORT).show();
            } else {
                showBackupAd(activity, false, info);
            }
        } else {
            activity.startActivity(createBackup(false, false));
        }
    }

    /**
     * Only scenes and items are formatted into the list text; bgs is not shown.
     */
    public static void showBackupAd(Activity activity, boolean isInitialOffer, Backup.BackupInfo info) {
        ConstraintLayout root = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.backup_ad1, null);

        TextView title = root.findViewById(R.id.ad_backup_title);
        title.setText(Html.fromHtml(activity.getString(isInitialOffer ?
                R.string.ad_backup_initial_offer : R.string.ad_backup_text)));

        TextView what = root.findViewById(R.id.ad_backup_what);
        what.setText(Html.fromHtml(String.format(activity.getString(R.string.ad_backup_list), info.scenes, info.items)));

        // state1 captures the first layout as inflated, before any tick changes it, and state2
        // takes the constraints of backup_ad2. Every timer tick reuses this pair.
        ConstraintSet state1 = new ConstraintSet();
        ConstraintSet state2 = new ConstraintSet();
        state2.clone(activity, R.layout.backup_ad2);
        state1.clone(root);

        // All changes animate together over 200 ms, with a strongly decelerating curve.
        AutoTransition at = new AutoTransition();
        at.setInterpolator(new DecelerateInterpolator(10));
        at.setDuration(200);
        at.setOrdering(TransitionSet.ORDERING_TOGETHER);

        // Toggles between the two layouts every two seconds until the dialog is dismissed
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the view changes are posted to the
                // UI thread.
                activity.runOnUiThread(() -> {
                    TransitionManager.beginDelayedTransition(root, at);
                    // The state is chosen from the list view's visibility, so the two layouts
                    // alternate only if that visibility differs between them.
                    if (what.getVisibility() == View.VISIBLE) {
                        state2.applyTo(root);
                    } else {
                        state1.applyTo(root);
                    }
                });
            }
        }, 2000, 2000);
        // Cancelling on detach as well as on dismiss stops the timer thread once the view leaves
        // the window; a second Timer.cancel call has no further effect.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                timer.cancel();
            }
        });

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .customView(root, true)
                .canceledOnTouchOutside(false)
                .neutralColor(Color.parseColor("#00c5ff"))
                .positiveColor(Color.parseColor("#99c93c"))
                .backgroundColor(Color.parseColor("#434343"))
                .stackingBehavior(StackingBehavior.ADAPTIVE)
                .dismissListener(dialog -> timer.cancel());

        // Button choice: an initial offer offers a normal backup when unlocked and a purchase page
        // otherwise. A later offer to a locked user offers a free backup or the purchase page.
        boolean buy = DbUtils.isUnlocked();
        if (isInitialOffer) {
            if (buy) {
                builder.positiveText(activity.getString(R.string.ad_backup_make).toUpperCase());
                builder.onPositive((dialog, which) -> {
                    activity.startActivity(createBackup(false, false));// normal backup
                });
            } else {
                builder.neutralText(activity.getString(R.string.ad_backup_learn_more).toUpperCase());
                builder.onNeutral((dialog, which) -> {
                    Analytics2.event("backupAd_learnMore");
                    activity.startActivity(IntentConnections.purchase(activity));
                });
            }
        } else {
            // A later offer to an unlocked user gets no action button, and touching outside does
            // not close the dialog.
            if (!buy) {
                builder.positiveText(activity.getString(R.string.ad_backup_make).toUpperCase());
                builder.onPositive((dialog, which) -> {
                    activity.startActivity(createBackup(true, false)); // free backup
                });
                builder.neutralText(activity.getString(R.string.ad_backup_learn_more).toUpperCase());
                builder.onNeutral((dialog, which) -> {
                    Analytics2.event("backupFree_learnMore", true);
                    activity.startActivity(IntentConnections.purchase(activity));
                });
            }

        }

        builder.show();
    }

    /**
     * Builds the intent from the application context; the caller starts it from an activity.
     * isFreeBackup becomes single_local_only.
     */
    public static Intent createBackup(boolean isFreeBackup, boolean useCloud) {
        Intent intent = new Intent();
        intent.setClass(StickmanApp.sInstance, CreateBackupActivity.class);
        intent.putExtra("single_local_only", isFreeBackup);
        intent.putExtra("use_cloud", useCloud);
        return intent;
    }

    /**
     * Same extras as createBackup, aimed at RestoreBackupActivity.
     */
    public static Intent restoreBackup(boolean isFreeBackup, boolean useCloud) {
        Intent intent = new Intent();
        intent.setClass(StickmanApp.sInstance, RestoreBackupActivity.class);
        intent.putExtra("single_local_only", isFreeBackup);
        intent.putExtra("use_cloud", useCloud);
        return intent;
    }

    /**
     * Delegates to BaseDriveActivity.revokeAccess for the given activity.
     */
    public static void revokeAccess(Activity activity) {
        BaseDriveActivity.revokeAccess(activity);
    }
}
