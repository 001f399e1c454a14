/*
 * Shows a grid-based file browser on external storage, limited to a given set of file extensions,
 * and acts on the file the user taps according to a pick mode passed in the launching intent.
 * Storage permission is checked first, and the views, list and backup fragment are set up only
 * once it is granted. Tapping a directory re-lists it. Tapping a file either returns its path to
 * the caller (audio mode) or hands it to item, pack, obb or backup handling. A backup-created
 * event posted on EventBus makes the activity re-read the current directory.
 */
package com.renlario.stickman.utils.filepicker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.EntryActivity;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.features.backup.BackupProgressFragment;
import com.renlario.stickman.features.backup.OnBackupCreatedEvent;
import com.renlario.stickman.features.packcreator.PackBuilder;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.Zip4JTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

public class ExFilePickerActivity extends FragmentActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Intent extra keys. Callers must supply EXTRA_EXTENSIONS, because init passes that array
     * straight to Arrays.asList.
     */
    public static final String EXTRA_EXTENSIONS = "extensions";
    public static final String EXTRA_SET_START_DIRECTORY = "start_dir";
    public static final String EXTRA_RESULT_FILE_PATH = "file_path";
    public static final String EXTRA_RESULT_FILE_NAME = "file_name";
    public static final String EXTRA_PICK_MODE = "pick_item_action";
    public static final String EXTRA_RESTORE_BACKUP = "restore_backup";
    public static final String EXTRA_MAKE_BACKUP = "make_backup";

    /**
     * Values for EXTRA_PICK_MODE. They choose both the icons in getView and the action taken in
     * complete.
     */
    public static final String RESTORE = "restore_backup";
    public static final String ITEM = "item";
    public static final String PACK = "pack";
    public static final String AUDIO = "audio";
    public static final String BACKUP = "zip";
    public static final String NOTHING = "nothing";

    private static final String TAG = "filepicker";

    /**
     * Directory whose contents are listed. It is set only through readDirectory and is also used
     * to resolve mSelected into a full path.
     */
    private File mCurrentDir;
    private FilesListAdapter mAdapter;
    /**
     * Accepted extensions, compared against getFileExtension output, so entries must include the
     * leading dot and be lowercase, e.g. ".mp3".
     */
    private List<String> mFormatsList = new LinkedList<String>();
    /**
     * Backing list shared with FilesListAdapter. It is refilled in place, so the adapter must be
     * notified after each change.
     */
    private ArrayList<File> mFilesList = new ArrayList<File>();
    private TextView mHeaderTitle;
    private View mEmptyView;
    private AbsListView mListView;
    /**
     * Bare name of the last tapped file, relative to mCurrentDir.
     */
    private String mSelected;
    private BackupProgressFragment mBackupFragment;
    /**
     * Request code handed to EasyPermissions, which routes the result back to onPermissionsGranted
     * or onPermissionsDenied.
     */
    private static final int PERM_REQUEST = 888;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtils.basicWindowSetup(this);

        // The UI is built only once write access is held. Otherwise the request result arrives
        // through onRequestPermissionsResult, and a denial finishes the activity.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            init();
        } else {
            EasyPermissions.requestPermissions(this, "Permission needed to access items on SD card", PERM_REQUEST, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the raw result so EasyPermissions can call this activity's PermissionCallbacks
        // methods.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        init();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        finish();
    }

    /**
     * Builds the whole UI and loads the first directory. The order matters: the empty view must
     * exist before setupList attaches it, and the adapter must exist before readDirectory notifies
     * it.
     */
    private void init() {
        // set list of accepted extensions
        mFormatsList.addAll(Arrays.asList(getIntent().getStringArrayExtra(EXTRA_EXTENSIONS)));

        setContentView(R.layout.ex_file_picker);

        LayoutInflater factory = getLayoutInflater();
        // Inflated without a parent and added over the content as a full-screen overlay. setupList
        // registers it as the list's empty view, so it appears only when a directory has no
        // matching entries.
        mEmptyView = factory.inflate(R.layout.efp_empty, null);
        addContentView(mEmptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setupList();

        File initialRoot = null;
        if (getIntent().hasExtra(EXTRA_SET_START_DIRECTORY)) {
            String path = getIntent().getStringExtra(EXTRA_SET_START_DIRECTORY);
            if (path != null && path.length() > 0) {
                File defaultRoot = new File(path);
                if (defaultRoot.exists() && defaultRoot.isDirectory()) {
                    initialRoot = defaultRoot;
                }
            }
        }
        // Falls back to the external storage root when the start-directory extra is absent, empty,
        // missing on disk, or not a directory.
        if (initialRoot == null) {
            initialRoot = Environment.getExternalStorageDirectory();
        }

        readDirectory(initialRoot);
        // The title view is looked up only now, so updateTitle must not run before this line.
        mHeaderTitle = (TextView) findViewById(android.support.v4.R.id.title);

        updateTitle();

        mBackupFragment = new BackupProgressFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.backup_cont, mBackupFragment).commit();
        // In make-backup mode the confirmation dialog is shown at once, targeting the start
        // directory.
        if (getIntent().hasExtra(EXTRA_MAKE_BACKUP)) {
            mBackupFragment.askForMakeConfirmation(this, initialRoot);
        }
    }

    private void updateTitle() {
        // Fills the current_dir_is format string with just the last path segment, e.g. "Music" for
        // /sdcard/Music.
        String title = String.format(Locale.getDefault(), getString(R.string.current_dir_is), mCurrentDir.getName());
        mHeaderTitle.setText(title);
    }

    /**
     * Acts on mSelected. A null selection only sets a cancelled result, and NOTHING mode exits
     * early.
     */
    private void complete() {
        if (mSelected == null) {
            setResult(RESULT_CANCELED);
            return;
        }
        if (NOTHING.equals(getIntent().getStringExtra(EXTRA_PICK_MODE))) {
            return; // do nothing
        }
        File mSelectedFile = new File(mCurrentDir, mSelected);
        String path = mSelectedFile.getAbsolutePath();
        // The possessive pattern strips the run of leading periods, e.g. "..song.ati" becomes
        // "song.ati". A name without leading dots is unchanged.
        String name = mSelected.replaceFirst("\\.*+", "");

        // Only audio mode returns a result and finishes. The other modes leave the picker open
        // after handling the file.
        if (AUDIO.equals(getIntent().getStringExtra(EXTRA_PICK_MODE))) {
            Intent i = new Intent();
            i.putExtra(EXTRA_RESULT_FILE_PATH, path);
            i.putExtra(EXTRA_RESULT_FILE_NAME, name);
            setResult(RESULT_OK, i);
            finish();
        } else
            try {
                // Dispatch is by exact suffix and is case-sensitive, unlike the lowercased
                // extension filter used when listing.
                if (name.endsWith(".ati")) {
                    EntryActivity.processItem(this, mSelectedFile);
                } else if (name.endsWith(".atp")) {
                    if (Zip4JTools.isEncrypted(path)) {
                        Log.e(TAG, "processing enc pack - " + path);
                        // Encrypted packs are opened with a password derived from the device's
                        // Android id.
                        EntryActivity.processEncryptedPack(new File(path), PackBuilder.makePassword(StickmanApp.sAndroidId));
                    } else EntryActivity.processPack(new File(path));
                } else if (name.endsWith(".obb")) {
                    // \Q...\E quotes the package name so its dots match literally. For package
                    // "com.x", "main.12.com.x.obb" matches and group 1 is "12".
                    Pattern pattern = Pattern.compile("main\\.(\\d+)\\.\\Q" + getPackageName() + ".obb\\E");
                    String objFileName = new File(path).getName();
                    Matcher matcher = pattern.matcher(objFileName);
                    if (!matcher.matches()) {
                        Toast.makeText(this, "Invalid file name: " + objFileName, Toast.LENGTH_LONG).show();
                    } else {
                        Integer.parseInt(matcher.group(1));
                        Toast.makeText(this, "Unpacked: " + objFileName, Toast.LENGTH_LONG).show();
                    }
                } else if (name.endsWith(".zip") || name.endsWith(".backup")) {
                    restoreBackup(new File(path));

                }
            } catch (final Exception e) {
                e.printStackTrace();
                // Any exception whose message mentions "Password" is reported as a wrong password.
                // Every other failure gets the generic cannot-open message. Both toasts append the
                // file name.
                if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("Password")) {
                    Toast.makeText(this,
                            getString(R.string.wrong_password) + name, Toast.LENGTH_SHORT).show();

                } else
                    Toast.makeText(this,
                            getString(R.string.cannot_open_file) + name, Toast.LENGTH_SHORT).show();
            }
    }

    private void restoreBackup(File selectedFile) {
        // Restoring is not started here: the fragment first asks the user to confirm, for the
        // chosen archive.
        mBackupFragment.askForRestoreConfirmation(this, selectedFile);

    }

    private void readDirectory(File newDir) {
        mCurrentDir = newDir;
        updateCurrentDir();
    }

    /**
     * Re-lists mCurrentDir in place through the filter, sorts it, and refreshes the grid. Restore
     * mode hides subdirectories, so only matching files in the current folder are shown.
     */
    private void updateCurrentDir() {
        final boolean filterDirectories = getIntent().hasExtra(EXTRA_RESTORE_BACKUP);
        mFilesList.clear();
        File[] files = mCurrentDir.listFiles(pathname -> {
            String fileName = pathname.getName();
            if (pathname.isDirectory()) {
                return !filterDirectories; // if restore then hide dirs
            } else {
                String ext = getFileExtension(fileName);
                return mFilesList == null || mFormatsList.contains(ext);
            }
        });
        // listFiles returns null for unreadable directories
        if (files != null) {
            mFilesList.addAll(Arrays.asList(files));
        }
        sort();

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the lowercased text from the last period on, dot included, or "" when there is none.
     * For example, "a.Tar.GZ" gives ".gz", and ".hidden" gives ".hidden".
     */
    private String getFileExtension(String name) {
        int lastPeriodPos = name.lastIndexOf(".");
        if (lastPeriodPos == -1)
            return "";
        String ext = name.substring(lastPeriodPos, name.length());
        return ext.toLowerCase(Locale.getDefault());
    }

    private void sort() {
        // sort files and directories alphabetically, directories first

        Collections.sort(mFilesList, (file1, file2) -> {
            boolean isDir1 = file1.isDirectory();
            boolean isDir2 = file2.isDirectory();
            if (isDir1 && !isDir2)
                return -1;
            if (!isDir1 && isDir2)
                return 1;
            String name1 = file1.getName().toLowerCase(Locale.getDefault());
            String name2 = file2.getName().toLowerCase(Locale.getDefault());
            return name1.compareTo(name2);
        });
        ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Connects the grid to the shared file list. In NOTHING mode no click listener is attached, so
     * tapping does nothing and complete is never reached from the list.
     */
    private void setupList() {
        final boolean nothing = NOTHING.equals(getIntent().getStringExtra(
                EXTRA_PICK_MODE));

        mListView = (AbsListView) findViewById(R.id.gridview);
        mAdapter = new FilesListAdapter(this, R.layout.filepicker_grid_item);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mEmptyView);
        if (!nothing) {
            mListView
                    .setOnItemClickListener((parent, clickedView, index, id) -> {
                        // The bounds check ignores a click whose index no longer exists in the
                        // current list.
                        if (index < mFilesList.size()) {
                            File newFile = mFilesList.get(index);
                            if (newFile.isDirectory()) {
                                // readDirectory does not touch the title, so it is refreshed here,
                                // and the grid scrolls back to the first entry.
                                readDirectory(newFile);
                                updateTitle();
                                mListView.setSelection(0);
                            } else {
                                mSelected = newFile.getName();
                                complete();
                            }
                        }
                    });
        }
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * Inner, non-static class, so it reads the activity's mFilesList and intent directly instead
     * of holding its own copy of the data.
     */
    class FilesListAdapter extends BaseAdapter {
        private Context mContext;
        private int mResource;

        public FilesListAdapter(Context context, int textViewResourceId) {
            mContext = context;
            mResource = textViewResourceId;
        }

        public int getCount() {
            return mFilesList.size();
        }

        public Object getItem(int position) {
            return mFilesList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            File item = mFilesList.get(position);

            // Rows are recycled: a view is inflated only when the list provides none to reuse.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(mResource, parent, false);
            }

            ImageView icon = (ImageView) view.findViewById(R.id.thumbnail);

            if (item.isDirectory()) {
                icon.setImageResource(R.drawable.dir2);
            } else {
                // show a type-specific icon depending on the pick mode
                String pickMode = getIntent().getStringExtra(EXTRA_PICK_MODE);
                // Audio mode uses one icon for every file. The item, zip and restore modes pick an
                // icon from the file suffix, with the obb, backup and zip suffixes sharing the cog
                // icon.
                if (AUDIO.equals(pickMode)) {
                    icon.setImageResource(R.drawable.browse_audio_icon);
                } else if (ITEM.equals(pickMode) || BACKUP.equals(pickMode) || RESTORE.equals(pickMode)) {

                    String name = item.getName();
                    if (name.endsWith(".ati")) {
                        icon.setImageResource(R.drawable.browse_item_icon);
                    } else if (name.endsWith(".atp")) {
                        icon.setImageResource(R.drawable.browse_pack_icon);
                    } else if (name.endsWith(".obb")
                            || name.endsWith(".backup") || name.endsWith(".zip")) {
                        icon.setImageResource(R.drawable.cog);
                    }

                }
            }

            // set file name
            TextView textView = (TextView) view.findViewById(R.id.filename);
            textView.setText(item.getName());

            return view;
        }

        String getHumanFileSize(long bytes) {
            String[] units = getResources().getStringArray(R.array.efp_size_units);

            // figure out the largest unit
            int refUnit = 0;
            for (int i = units.length - 1; i >= 0; i--) {
                if (bytes >= Math.pow(1024, i)) {
                    refUnit = i;
                    break;
                }
            }
            // turn it into a human-readable string
            double newSize = bytes / Math.pow(1024, refUnit);
            return Math.round(newSize) + " " + units[refUnit];
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Register as an EventBus receiver.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregister this class as an EventBus receiver.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread because it refreshes the adapter. It re-lists the current
     * directory so that files written meanwhile are shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBackupCreatedEvent onBackupCreatedEvent) {
        updateCurrentDir();
    }
}
