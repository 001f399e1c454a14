/*
 * Tests the app's backups from the user's side: making a local backup from the file picker and
 * restoring it, making a cloud backup into a folder named in preferences and restoring it from its
 * notification, browsing with the picker, and the broadcast receivers. Before each test, userFiles
 * writes a saved scene, a custom item and a background. Each started activity controller goes into
 * started so stopActivities can tear it down. Dialogs come from background work, so tests use
 * waitFor to idle the main looper until the expected dialog shows. ShadowDialog.reset is called
 * before each step that opens a new dialog, so the previous dialog is not picked up.
 */
package com.renlario.stickman.features.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.AnalyticsReceiver;
import com.renlario.stickman.Fixtures;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.backup.BackupUI;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.utils.AudioUtils;
import com.renlario.stickman.utils.DbUtils;
import com.renlario.stickman.utils.IAPReceiver;
import com.renlario.stickman.utils.filepicker.ExFilePickerActivity;
import com.selteza.drive.CreateBackupActivity;
import com.selteza.drive.RestoreBackupActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The file picker, local backup, Drive backup through the stand-in, the receivers. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * The Robolectric application; its shadow grants permissions, records broadcasts and holds the
     * notification service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by start() and by tests that build controllers themselves, so that stopActivities
     * ends every activity a test opened.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Set by userFiles; the cloud test calls userFiles a second time, which points scene and item
     * at freshly written files.
     */
    private File scene;
    private File item;

    /** The user's files: a saved scene, a custom item and a background of their own. */
    @Before
    public void userFiles() throws Exception {
        // Granted before anything is written, so code that checks for storage permission goes
        // ahead.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bitmap thumb = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        // The same bitmap serves as both thumbnails; the archives later list this scene as
        // my_scene.ats.
        scene = new File(SceneManager.doSave(Fixtures.newScene(), "my scene", thumb, thumb));
        item = new File(Fixtures.customItem("alpha").getFullPath());
        // The content does not matter, only that a file is there; backups list it as sky.atb.
        Files.write(new File(StickmanApp.CUSTOM_BG_DIR, "sky.zip").toPath(), new byte[]{1, 2, 3});
    }

    @After
    public void stopActivities() {
        for (ActivityController<?> c : started) {
            // Walks each activity through the rest of its lifecycle in order after the test.
            c.pause().stop().destroy();
        }
    }

    @Test
    public void localBackupMadeAndRestoredIntoEmptiedFoldersBringsBackScenesAndItems() throws Exception {
        // Read before the folders are emptied, so the restored files can be compared byte for
        // byte.
        byte[] sceneData = Files.readAllBytes(scene.toPath());
        byte[] itemData = Files.readAllBytes(item.toPath());
        // The make_backup extra makes the picker offer a backup at once; the first dialog asks to
        // confirm the name.
        ExFilePickerActivity maker = start(ExFilePickerActivity.class, picker("nothing").putExtra("make_backup", true));
        confirm("Save backup as BACKUP_2.backup?");
        MaterialDialog made = waitForDialog();
        // One of each, matching what userFiles wrote.
        assertEquals("Backup BACKUP_2.backup was made.\nScenes: 1, items: 1, backgrounds: 1", made.getContentView().getText().toString());
        made.getActionButton(DialogAction.POSITIVE).performClick();
        // Runs the work posted by the click, so the picker is finishing by the next line.
        ShadowLooper.idleMainLooper();
        assertTrue(maker.isFinishing());
        File archive = new File(StickmanApp.BACKUP_SAVED_DIR, "BACKUP_2.backup");
        // Each kind gets its own extension in the archive, so the background written as sky.zip
        // appears as sky.atb.
        assertEquals(new TreeSet<>(Arrays.asList("my_scene.ats", "alpha.ati", "sky.atb")), entries(archive));

        // Only scenes and items are removed, and sky.zip stays. The restore keeps files that are
        // already there, so it reports backgrounds: 0.
        emptyUserFolders();
        // restoreInPicker resets ShadowDialog first, so confirm waits for the question the tap
        // opens and not the earlier success dialog.
        restoreInPicker(start(ExFilePickerActivity.class, picker("restore_backup").putExtra("restore_backup", true)), "BACKUP_2.backup");
        confirm("Restore backup BACKUP_2.backup? Files already here are kept.");
        assertEquals("Backup BACKUP_2.backup was restored.\nScenes: 1, items: 1, backgrounds: 0",
                waitForDialog().getContentView().getText().toString());
        assertArrayEquals(sceneData, Files.readAllBytes(scene.toPath()));
        assertArrayEquals(itemData, Files.readAllBytes(item.toPath()));
        Fixtures.item("@:alpha");
    }

    @Test
    public void pickerLeftAndReturnedToStillRestoresAndKeepsFilesAlreadyThere() throws Exception {
        // Built here rather than through start(), and added to started by hand, as the restorer is
        // below so its controller can be cycled.
        ActivityController<ExFilePickerActivity> maker = Robolectric.buildActivity(ExFilePickerActivity.class,
                picker("nothing").putExtra("make_backup", true)).setup();
        started.add(maker);
        confirm("Save backup as BACKUP_2.backup?");
        waitForDialog();
        emptyUserFolders();
        // Puts a scene file back with other content. The restore must keep it, so scenes: 0 and
        // the file still reads "mine".
        Files.write(scene.toPath(), "mine".getBytes(StandardCharsets.UTF_8));

        ActivityController<ExFilePickerActivity> restorer = Robolectric.buildActivity(ExFilePickerActivity.class,
                picker("restore_backup").putExtra("restore_backup", true)).setup();
        started.add(restorer);
        // Leaves the picker and comes back to it before the tap, to check that restoring still
        // works after that.
        restorer.pause().stop().restart().resume();
        restoreInPicker(restorer.get(), "BACKUP_2.backup");
        confirm("Restore backup BACKUP_2.backup? Files already here are kept.");

        assertEquals("Backup BACKUP_2.backup was restored.\nScenes: 0, items: 1, backgrounds: 0",
                waitForDialog().getContentView().getText().toString());
        assertEquals("mine", new String(Files.readAllBytes(scene.toPath()), StandardCharsets.UTF_8));
        assertTrue(item.exists());
    }

    @Test
    public void cloudBackupLandsInTheDriveFolderAndRestoresFromItsNotification() throws Exception {
        File drive = new File(app.getCacheDir(), "drive_here");
        // Points the local_drive folder at a cache subfolder; uploads land in its DC2_BACKUP
        // folder.
        app.getSharedPreferences("local_drive", Context.MODE_PRIVATE).edit().putString("folder", drive.getPath()).commit();
        // With nothing to back up it says so, and leaves nothing behind that would hold up the next one.
        emptyUserFolders();
        // With the background also gone, nothing is left to back up.
        new File(StickmanApp.CUSTOM_BG_DIR, "sky.zip").delete();
        start(CreateBackupActivity.class, BackupUI.createBackup(false, true));
        assertEquals("Nothing to backup", waitForDialog().getContentView().getText().toString());
        // Cleared so that the next waitForDialog cannot return the "Nothing to backup" dialog.
        ShadowDialog.reset();
        // Rewrites the user files, because emptyUserFolders deleted them.
        userFiles();
        byte[] itemData = Files.readAllBytes(item.toPath());

        start(CreateBackupActivity.class, BackupUI.createBackup(false, true));
        MaterialDialog uploaded = waitForDialog();
        assertEquals(app.getString(R.string.backup_dialog_title_uploading_success), uploaded.getTitleView().getText().toString());
        File[] inDrive = new File(drive, "DC2_BACKUP").listFiles();
        assertEquals(1, inDrive.length);
        // Unlike the local backup, this archive holds only the scene and the item, with no
        // background entry.
        assertEquals(new TreeSet<>(Arrays.asList("my_scene.ats", "alpha.ati")), entries(inDrive[0]));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification synced = shadowOf(nm).getAllNotifications().get(0);
        // The sound URI ends in a resource id, which is turned back into its entry name.
        assertEquals("beep", app.getResources().getResourceEntryName(Integer.parseInt(synced.sound.getLastPathSegment())));

        emptyUserFolders();
        // The intent saved in the notification's content PendingIntent starts the restore screen.
        RestoreBackupActivity restore = start(RestoreBackupActivity.class, shadowOf(synced.contentIntent).getSavedIntent());
        ListView list = restore.findViewById(R.id.retrieve_backups_list);
        // The list fills from background work; row 1 holds the uploaded backup.
        waitFor(() -> list.getCount() == 2);
        shadowOf(list).populateItems();
        TextView row = (TextView) list.getChildAt(1);
        assertEquals(inDrive[0].getName().replace(".backup", ""), row.getText().toString());
        assertEquals(Color.GREEN, ((ColorDrawable) row.getBackground()).getColor());
        // Selecting the row asks for confirmation, and the next line answers yes.
        list.performItemClick(row, 1, 1);
        waitForDialog().getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals(app.getString(R.string.success), waitForDialog().getTitleView().getText().toString());
        // The item comes back exactly as it was, and the scene file is present again.
        assertArrayEquals(itemData, Files.readAllBytes(item.toPath()));
        assertTrue(scene.exists());
    }

    @Test
    public void pickerBrowsesFromItsStartFolderAndReturnsThePickedSong() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Music");
        folder.mkdirs();
        File song = new File(folder, "song.mp3");
        // The song and a text file; only the song passes the extensions filter, so the folder
        // lists one entry.
        Files.write(song.toPath(), new byte[]{1});
        Files.write(new File(folder, "notes.txt").toPath(), new byte[]{1});
        Intent intent = new Intent(app, ExFilePickerActivity.class)
                .putExtra("pick_item_action", "audio")
                .putExtra("extensions", AudioUtils.SUPPORTED_FORMATS);
        ExFilePickerActivity picker = start(ExFilePickerActivity.class, intent);

        tap(picker, "Music");
        assertEquals("Folder: Music", ((TextView) picker.findViewById(R.id.title)).getText().toString());
        // One entry: notes.txt is filtered out.
        assertEquals(1, ((AbsListView) picker.findViewById(R.id.gridview)).getCount());
        tap(picker, "song.mp3");

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picked file comes back as an absolute path under file_path.
        assertEquals(song.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("file_path"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void manifestReceiversCountAnswerReloadAndCheckTheirExtras() throws Exception {
        // Counted under numberOfGifs in the analytics preferences, checked below.
        app.sendBroadcast(new Intent(AnalyticsReceiver.ACTION).putExtra("what", "gif"));
        DbUtils.unlock(app, "micro");
        // The receiver answers with an EXTRA_IAP_ANSWER broadcast that lists the unlocked
        // purchases.
        app.sendBroadcast(new Intent(IAPReceiver.EXTRA_IAP_REQUEST));
        item.delete();
        // With the item file deleted, a locale change makes the catalogue reload, so alpha is gone
        // once the queue drains.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        app.sendBroadcast(new Intent("lansatro.reward").putExtra("reward", "gift"));
        // Broadcasts are delivered on the main looper, so nothing is handled until this idle.
        ShadowLooper.idleMainLooper();

        assertEquals(1, app.getSharedPreferences("analytics", Context.MODE_PRIVATE).getInt("numberOfGifs", 0));
        Intent answer = null;
        // Loops through every recorded broadcast and keeps the last answer.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (IAPReceiver.EXTRA_IAP_ANSWER.equals(sent.getAction())) {
                answer = sent;
            }
        }
        assertArrayEquals(new String[]{"micro"}, answer.getStringArrayExtra(IAPReceiver.EXTRA_IAPS));
        Fixtures.awaitQueue();
        assertNull(Manifest.getInstance().findItemByFullName("@:alpha"));

        // Without its reward extra, this broadcast makes the receiver throw
        // IllegalArgumentException when it is delivered during the idle.
        app.sendBroadcast(new Intent("lansatro.reward"));
        try {
            ShadowLooper.idleMainLooper();
            fail("a reward broadcast without its extra passed");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** The picker as the settings' local backup opens it on the backup folder. */
    private Intent picker(String mode) {
        // Opens the picker on the backup folder, showing only .backup files, in the given pick
        // mode.
        return new Intent(app, ExFilePickerActivity.class)
                .putExtra("extensions", new String[]{".backup"})
                .putExtra("start_dir", StickmanApp.BACKUP_SAVED_DIR)
                .putExtra("pick_item_action", mode);
    }

    private static void restoreInPicker(ExFilePickerActivity picker, String name) {
        // Cleared before the tap, so the dialog the tap opens is the latest one.
        ShadowDialog.reset();
        tap(picker, name);
    }

    private static void tap(ExFilePickerActivity picker, String name) {
        AbsListView files = picker.findViewById(R.id.gridview);
        for (int i = 0; i < files.getCount(); i++) {
            // The grid's items are File objects and are matched by name only.
            if (name.equals(((File) files.getItemAtPosition(i)).getName())) {
                // No row view is passed; the position alone selects the file.
                files.performItemClick(null, i, i);
                return;
            }
        }
        fail(name + " not listed");
    }

    /** Checks the question and answers yes. */
    private static void confirm(String question) throws InterruptedException {
        MaterialDialog ask = waitForDialog();
        assertEquals(question, ask.getContentView().getText().toString());
        // Cleared before answering, so the next waitForDialog waits for a dialog opened after this
        // one.
        ShadowDialog.reset();
        ask.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private void emptyUserFolders() throws Exception {
        for (String dir : new String[]{StickmanApp.SAVED_DIR, StickmanApp.CUSTOM_ITEMS_DIR}) {
            // Deletes only the files directly in each folder and leaves the background folder
            // alone.
            for (File f : new File(dir).listFiles()) {
                f.delete();
            }
        }
        // Blocks until the catalogue has reloaded, so it no longer lists the deleted item.
        Manifest.getInstance().requestReload().blockingGet();
        assertNull(Manifest.getInstance().findItemByFullName("@:alpha"));
    }

    private static TreeSet<String> entries(File zip) throws Exception {
        TreeSet<String> names = new TreeSet<>();
        try (ZipFile z = new ZipFile(zip)) {
            // Gathers entry names into a sorted set, so comparisons ignore order and duplicates.
            Collections.list(z.entries()).forEach(e -> names.add(e.getName()));
        }
        return names;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private static MaterialDialog waitForDialog() throws InterruptedException {
        // Dialogs of other kinds, and dialogs not yet shown, do not count.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Idles the main looper until the condition holds (background work posts back to it). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds: the sleep lets background threads run, and the idle runs what they
        // posted back. That gives at least about 10 s before the assertion below fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }
}
