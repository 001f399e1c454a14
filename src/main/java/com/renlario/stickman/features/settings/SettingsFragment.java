/*
 * Shows the app's preference screen and routes each change into the shared settings object
 * returned by StickmanApp.getSettings(). onCreate attaches one change listener to the checkbox and
 * onion preferences and click handlers to the action rows (colour picker, nested settings, backup,
 * about, help, revoke, birthday reset). A local backup needs storage permission first:
 * requirePermission either returns true at once or starts a request whose grant comes back through
 * onRequestPermissionsResult to onPermissionsGranted, which then opens the backup dialog. The
 * picked skeleton colour arrives as a NewColorEvent, received only between onStart and onStop
 * while the fragment is registered on EventBus.
 */
package com.renlario.stickman.features.settings;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.backup.BackupUI;
import com.renlario.stickman.editor2.events.NewColorEvent;
import com.renlario.stickman.editor2.holocolorpicker.PickerFragment;
import com.renlario.stickman.features.share.YoutubeProcessor;
import com.renlario.stickman.utils.DbUtils;
import com.renlario.stickman.utils.filepicker.ExFilePickerActivity;
import com.renlario.stickman.widgets.AgeDialog;
import com.lansatro.commons.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Listens for preference changes and for EasyPermissions results, so both callback paths land in
 * this fragment.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, EasyPermissions.PermissionCallbacks {
    /**
     * Tag passed to the colour picker when it is opened from this screen.
     */
    private static final String COLOR_PICKER_ACTION = "settings.skeleton";

    /**
     * Menu item id for the only entry added in onCreateContextMenu.
     */
    private static final int REVOKE_YT = 0;
    private static final int REVOKE_GD = 1;

    /**
     * Request code that links a storage permission request to its result in onPermissionsGranted.
     */
    private static final int REQUEST_STORAGE = 2;
    private String[] mStoragePermission = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setBackgroundColor(getResources().getColor(R.color.dark_grey));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before the findPreference calls below, which cast and
        // dereference each result.
        addPreferencesFromResource(com.evrivel.animation.hero.maker.R.xml.prefs);

        final CheckBoxPreference dcPref = (CheckBoxPreference) findPreference("doubleclickPref");
        dcPref.setOnPreferenceChangeListener(this);

        final CheckBoxPreference bgPref = (CheckBoxPreference) findPreference("showbgPref");
        bgPref.setOnPreferenceChangeListener(this);

        final CheckBoxPreference gridPref = (CheckBoxPreference) findPreference("showGridPref");
        gridPref.setOnPreferenceChangeListener(this);

        final CheckBoxPreference cameraPref = (CheckBoxPreference) findPreference("showCamera");
        cameraPref.setOnPreferenceChangeListener(this);

        final CheckBoxPreference highQualityVideo = (CheckBoxPreference) findPreference("high_video_quality");
        highQualityVideo.setOnPreferenceChangeListener(this);

        final CheckBoxPreference vibroPref = (CheckBoxPreference) findPreference("vibroPref");
        vibroPref.setOnPreferenceChangeListener(this);
        // A device without a vibrator gets the option forced off and greyed out, so the stored
        // value cannot stay true.
        if (!EnvUtils.hasVibrator()) {
            vibroPref.setChecked(false);
            vibroPref.setEnabled(false);
        }

        // Handled as a string value in onPreferenceChange, so it is looked up without the checkbox
        // cast.
        findPreference("onion").setOnPreferenceChangeListener(this);

        final CheckBoxPreference fullscreenPref = (CheckBoxPreference) findPreference("fullScreen");
        fullscreenPref.setOnPreferenceChangeListener(this);
        // Below API 19 the full-screen option is forced off and disabled, the same way as the
        // vibration option.
        if (Build.VERSION.SDK_INT < 19) {
            fullscreenPref.setChecked(false);
            fullscreenPref.setEnabled(false);
        }

        findPreference("skeletonPref").setOnPreferenceClickListener(preference -> {
            // Opens the picker seeded with the current skeleton colour; the chosen colour is
            // handled by onMessageEvent, not by onPreferenceChange.
            PickerFragment.showPicker(((FragmentActivity)getActivity()).getSupportFragmentManager(),
                    COLOR_PICKER_ACTION, StickmanApp.getSettings().mSkeletonColor, false);
            // Returning false leaves the click to the preference's own default handling as well.
            return false;
        });

        Preference settingsItems = findPreference("settings_items");
        settingsItems.setOnPreferenceClickListener(preference -> {
            // Opens the settings activity again, with sub_items set to true for the nested list of
            // items.
            Intent intent = new Intent(getActivity(), Settings.class);
            intent.putExtra("sub_items", true);
            startActivity(intent);
            return true;
        });

        Preference localBackup = findPreference("local_backup");
        localBackup.setOnPreferenceClickListener(preference -> {
            // With permission already granted the dialog opens now; otherwise it opens later from
            // onPermissionsGranted.
            if (requirePermission(mStoragePermission, REQUEST_STORAGE)) {
                localBackupWhatToDo();
            }
            return true;
        });

        findPreference("about").setOnPreferenceClickListener(p -> openAbout(this, p));
        findPreference("help_link").setOnPreferenceClickListener(p -> openHelpLink(this, p));
        findPreference("revoke").setOnPreferenceClickListener(p -> openRevokeMenu(this, p));
        findPreference("reset_birthday").setOnPreferenceClickListener(p -> resetBirthday(this, p));
    }

    private static boolean openAbout(final SettingsFragment self, Preference p) {
        self.startActivity(new Intent(self.getActivity(), About.class));
        return true;
    }

    private static boolean openHelpLink(final SettingsFragment self, Preference p) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://goo.gl/evAuLs"));
        EnvUtils.startActivitySafely(self.getActivity(), i);
        return true;
    }

    private static boolean openRevokeMenu(final SettingsFragment self, Preference p) {
        View v = self.getView();
        // The fragment's root view is registered for a context menu and that menu is opened
        // immediately, so a click on the row shows the menu.
        self.getActivity().registerForContextMenu(v);
        self.getActivity().openContextMenu(v);

        return true;
    }

    private static boolean resetBirthday(final SettingsFragment self, Preference p) {
        // Passing null as the birthday clears the stored value.
        AgeDialog.setBirthday(self.getActivity(), null);
        return true;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, REVOKE_YT, 0, com.evrivel.animation.hero.maker.R.string.revoke_youtube);

        // One listener is attached to every item, so a click is handled here rather than through
        // onContextItemSelected.
        MenuItem.OnMenuItemClickListener c = item -> {
            switch (item.getItemId()) {
                case REVOKE_YT:
                    YoutubeProcessor.revokeYTToken(getActivity());
                    break;
            }

            return true;
        };

        for (int i = 0, size = menu.size(); i < size; i++) {
            menu.getItem(i).setOnMenuItemClickListener(c);
        }
    }

    /**
     * Asks whether to create or restore a local backup; either answer opens the file picker
     * limited to .backup files in the backup folder.
     */
    private void localBackupWhatToDo() {
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(com.evrivel.animation.hero.maker.R.layout.backup_what, false)
                .canceledOnTouchOutside(false)
                .backgroundColor(getResources().getColor(R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .show();

        View view = dialog.getCustomView();

        // Both buttons share this Intent and add their own extras before starting it; the dialog
        // is dismissed after the first click, so only one set is ever added.
        final Intent filePicker = new Intent(getActivity(), ExFilePickerActivity.class);
        filePicker.putExtra("extensions", new String[]{
                ".backup",
        });
        filePicker.putExtra("start_dir", StickmanApp.BACKUP_SAVED_DIR);

        view.findViewById(com.evrivel.animation.hero.maker.R.id.backup_what_create).setOnClickListener(v -> {
            // make backup
            filePicker.putExtra("pick_item_action", "nothing");
            filePicker.putExtra("make_backup", true);
            startActivity(filePicker);
            dialog.dismiss();
        });
        view.findViewById(com.evrivel.animation.hero.maker.R.id.backup_what_restore).setOnClickListener(v -> {
            filePicker.putExtra("pick_item_action", "restore_backup");
            filePicker.putExtra("restore_backup", true);
            startActivity(filePicker);
            dialog.dismiss();
        });
    }

    private void cloudBackupWhatToDo() {
        boolean isLocked = !DbUtils.isUnlocked(getActivity(), "");
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(com.evrivel.animation.hero.maker.R.layout.backup_what, false)
                .canceledOnTouchOutside(false)
                .backgroundColor(getResources().getColor(R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .show();

        dialog.getCustomView().findViewById(com.evrivel.animation.hero.maker.R.id.backup_what_create).setOnClickListener(v -> {
            BackupUI.launchCreateBackup(getActivity(), isLocked);
            dialog.dismiss();
        });
        dialog.getCustomView().findViewById(com.evrivel.animation.hero.maker.R.id.backup_what_restore).setOnClickListener(v -> {
            Intent intent = BackupUI.restoreBackup(isLocked, false);
            if (intent != null) {
                startActivity(intent);
            }
            dialog.dismiss();
        });
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if ("doubleclickPref".equals(preference.getKey())) {
            // Checkbox preferences deliver a Boolean, so the casts in this chain rely on each key
            // belonging to a checkbox.
            StickmanApp.getSettings().mUseDoubleClick = (Boolean) newValue;
        } else if ("showbgPref".equals(preference.getKey())) {
            StickmanApp.getSettings().mShowBg = (Boolean) newValue;
        } else if ("showGridPref".equals(preference.getKey())) {
            StickmanApp.getSettings().mShowGrid = (Boolean) newValue;
        } else if ("showCamera".equals(preference.getKey())) {
            StickmanApp.getSettings().mShowCamera = (Boolean) newValue;
        } else if ("skeletonPref".equals(preference.getKey())) {
            // The colour arrives as text here, for example "-65536", which parseInt turns back
            // into the int colour.
            StickmanApp.getSettings().mSkeletonColor = Integer.parseInt(newValue.toString());
        } else if ("vibroPref".equals(preference.getKey())) {
            StickmanApp.getSettings().mVibrate = (Boolean) newValue;
        } else if ("bbPref".equals(preference.getKey())) {
            StickmanApp.getSettings().mBb = (Boolean) newValue;
        } else if ("fullScreen".equals(preference.getKey())) {
            StickmanApp.getSettings().mFullScreen = (Boolean) newValue;
        } else if ("onion".equals(preference.getKey())) {
            StickmanApp.getSettings().mOnion = (String) newValue;
        } else if ("high_video_quality".equals(preference.getKey())) {
            StickmanApp.getSettings().mHighQualityVideo = (Boolean) newValue;
        }

        Analytics.event("settings", "clicked", preference.getKey());

        // Returning true lets the preference save the new value.
        return true;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // intentionally does not call super
    }

    // color picker callback
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NewColorEvent event) {
        // A colour of 0 is ignored, so nothing is written for it.
        int color = event.color;
        if (color == 0) {
            return;
        }
        // Saved as a decimal string under the same key that onPreferenceChange parses, after which
        // the app is asked to reload its settings.
        PrefUtils.writeString("skeletonPref", color + "");
        StickmanApp.sInstance.updateSettings();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop, so colour events are only delivered
        // while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns true only when every permission in the array is already held; otherwise it starts a
     * request tagged with code and returns false.
     */
    private boolean requirePermission(String[] permission, int code) {
        if (EasyPermissions.hasPermissions(getActivity(), permission)) {
            return true;
        } else {
            // Ask for the permissions
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.rationale_ask),
                    code,
                    permission);

            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case REQUEST_STORAGE:
                // The granted list may cover only part of the request, so the full set is checked
                // again before the backup dialog opens.
                if (EasyPermissions.hasPermissions(getActivity(), mStoragePermission)) {
                    localBackupWhatToDo();
                }
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Builds one line per denied permission, for example "Permission denied:
        // android.permission.WRITE_EXTERNAL_STORAGE" followed by a newline.
        StringBuilder builder = new StringBuilder("Permission denied: ");
        for (String perm : perms) {
            builder.append(perm);
            builder.append("\n");
        }

        Toast.makeText(getActivity(), builder, Toast.LENGTH_SHORT).show();
    }
}
