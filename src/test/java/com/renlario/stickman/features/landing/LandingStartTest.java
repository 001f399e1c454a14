/*
 * Robolectric tests that start the landing activity, the settings screen and the screens they lead
 * to, then drive them by clicks, long presses and touch events and check the intents, dialogs,
 * files and settings that result. Every activity a test starts goes through start() or is added by
 * hand to the started list, so that stopActivities() can take each one down after the test. Tests
 * that need the landing call landing() first, which writes the intro marker and waits for
 * background startup work. Tests that need the saved scenes panel then call openLoad() on that
 * landing. Because much of the work posts back to the main looper from other threads, waitFor()
 * alternates sleeping and idling the looper until a condition holds.
 */
package com.renlario.stickman.features.landing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivel.animation.hero.maker.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.renlario.stickman.Fixtures;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.artifacts.Scenes;
import com.renlario.stickman.editor2.holocolorpicker.PickerFragment;
import com.renlario.stickman.features.editor.MainEditor;
import com.renlario.stickman.features.help.HtmlTutorial;
import com.renlario.stickman.features.help.TutorialActivity;
import com.renlario.stickman.features.settings.About;
import com.renlario.stickman.features.settings.Settings;
import com.renlario.stickman.features.share.ShareFragment;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneHelper;
import com.renlario.stickman.utils.MarkerFile;
import com.renlario.stickman.utils.filepicker.ExFilePickerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The program's start: the launcher activity as a user opens it (after the intro), with the
 * licence server stand-in refusing. Also the README's start command, which writes a screenshot.
 * The jobs reached from the start follow: the first run, the saved scenes panel, settings and a
 * help page. The licence never passes, so the landing's buttons are clicked under its dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandingStartTest {

    /** Activities started by a test; each stays subscribed to the EventBus until it stops. */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Runs each controller through pause, stop and destroy in lifecycle order, so no activity from
     * one test is still running when the next test begins.
     */
    @After
    public void stopActivities() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Unlike the other landing tests, this builds the activity itself and waits with a long looper
     * idle instead of the startup queue.
     */
    @Test
    public void startEndsInTheUnlicensedDialog() throws Exception {
        MarkerFile.writeMarker("intro_shown");
        // setup() drives the activity through create, start, resume and making it visible, so the
        // licensing fragment is attached before the lookups below.
        ActivityController<LandingActivity> controller = Robolectric.buildActivity(LandingActivity.class).setup();
        started.add(controller);
        LandingActivity activity = controller.get();
        // Idles ten seconds of main looper time, letting delayed posts such as the licence check's
        // reply run before the dialogs are checked.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        // The licensing fragment is found by its tag, and its own dialog must still be up under
        // the alert.
        DialogFragment licensing = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("licensing");
        assertTrue(licensing.getDialog().isShowing());
        // The stand-in server refuses: the unlicensed dialog offers Help and Quit.
        AlertDialog unlicensed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(unlicensed.isShowing());
        // The positive button carries the Help label, which licenceHelpOpensItsHelpPage() later
        // clicks.
        assertEquals(activity.getString(R.string.help), unlicensed.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Nothing passes the check: no panel was opened behind it.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("panel"));

        // The activity window and the alert are drawn separately and combined, because the alert
        // has its own window outside the activity's view tree.
        File shot = screenshot(activity.getWindow().getDecorView(), unlicensed.getWindow().getDecorView());
        System.out.println("Screenshot of the start: " + shot.getAbsolutePath());
        assertTrue(shot.length() > 0);

        // The negative button, Quit, must finish the landing once the looper has run the click's
        // work.
        unlicensed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    /**
     * Relies on the startup work that landing() waits for having written the demo scene, the only
     * saved scene at this point.
     */
    @Test
    public void loadListsTheDemosAndOpensOneInTheEditor() throws Exception {
        LandingActivity activity = landing();
        RecyclerView list = openLoad(activity);

        // One row means the demo alone is listed.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("demo_stickman", ((TextView) list.getChildAt(0).findViewById(R.id.saved_label)).getText().toString());
        list.getChildAt(0).performClick();
        // The row click starts the editor from posted work, so the intent is only peeked here and
        // is taken from the queue on the next line.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        MainEditor editor = start(MainEditor.class, shadowOf(activity).getNextStartedActivity());
        Scene scene = editor.mStickmanView.getScene();
        // The demo has two frames, and the second holds a unit checked by Fixtures.unit().
        assertEquals(2, scene.getFrames().size());
        Fixtures.unit(scene.getFrames().get(1), "stickman:kid");
    }

    @Test
    public void longPressDeletesASavedScene() throws Exception {
        LandingActivity activity = landing();
        RecyclerView list = openLoad(activity);

        // Deleting through the row's menu must remove the archive file at once and empty the list
        // once the refresh has posted back.
        choose(list.getChildAt(0), activity.getString(R.string.delete));

        assertFalse(new File(StickmanApp.getSaveArchiveName("demo_stickman")).exists());
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void rowsReusedBetweenTheAutosaveAndASceneKeepNeitherItsMenuNorItsColour() throws Exception {
        // One 80 by 80 bitmap serves as both image arguments of doSave(); the test only needs the
        // autosave to exist as a second saved scene.
        Bitmap thumb = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        SceneManager.doSave(Fixtures.newScene(), SceneHelper.AUTOSAVED_BEFORE_PLAY, thumb, thumb);
        LandingActivity activity = landing();
        RecyclerView list = openLoad(activity);
        waitFor(() -> list.getChildCount() == 2);
        // The row order follows Scenes.mScenes, so the autosave index is 0 or 1 and the demo takes
        // the other one; for example, autosave at 1 puts the demo at 1 - 1 = 0.
        int autosave = Scenes.mScenes.get(0).mName.equals(SceneHelper.AUTOSAVED_BEFORE_PLAY) ? 0 : 1;
        RecyclerView.ViewHolder autosaveRow = list.getChildViewHolder(list.getChildAt(autosave));
        RecyclerView.ViewHolder demoRow = list.getChildViewHolder(list.getChildAt(1 - autosave));
        // The first long press on the demo's row opens its menu, leaving any state the row keeps
        // from that press; the dialog is then dismissed and ShadowDialog reset so that any later
        // dialog would be new.
        demoRow.itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();

        // As the list scrolls, the demo's row shows the autosave and the autosave's the demo.
        list.getAdapter().onBindViewHolder(demoRow, autosave);
        // After the swap, demoRow shows the autosave, so its long press must open no dialog, and
        // autosaveRow, now showing the demo, must have no background.
        list.getAdapter().onBindViewHolder(autosaveRow, 1 - autosave);
        demoRow.itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(autosaveRow.itemView.getBackground());
    }

    @Test
    public void longPressSharesASavedSceneThroughTheFileProvider() throws Exception {
        LandingActivity activity = landing();
        // Storage permission is granted before the share, and the file provider roots are reset
        // through Fixtures before the panel opens.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Fixtures.forgetFileProviderRoots();
        RecyclerView list = openLoad(activity);

        choose(list.getChildAt(0), activity.getString(R.string.share));

        // The started intent is a wrapper, a chooser, whose EXTRA_INTENT holds the ACTION_SEND
        // intent.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Scheme and authority are compared joined, so any other provider authority fails the
        // check.
        assertEquals("content://com.evrivel.animation.hero.maker.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        // Reading through the content URI must give the same bytes as the demo archive on disk.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(new File(StickmanApp.getSaveArchiveName("demo_stickman")).toPath()), Fixtures.read(in));
        }
    }

    @Test
    public void watchButtonsOpenTheCommunityLinks() throws Exception {
        LandingActivity activity = landing();
        activity.findViewById(R.id.watch).performClick();
        ShadowLooper.idleMainLooper();

        // The two arrays run in parallel, so button i must open urls[i]; each click takes the next
        // started intent from the queue.
        int[] buttons = {R.id.do_watch_vk, R.id.do_watch_dan, R.id.do_watch_more};
        String[] urls = {WatchFragment.VK_GROUP_ORIG, WatchFragment.VK_GROUP_DAN, WatchFragment.CATALOG};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
    }

    @Test
    public void shareButtonOpensTheUsersScenesAsAShareDialog() throws Exception {
        LandingActivity activity = landing();
        // No scene of the user's own yet; one saved in the editor counts once the landing is back.
        waitFor(() -> !Scenes.hasShareable.get());
        // A copy of the demo under another name serves as a scene of the user's own.
        Files.copy(new File(StickmanApp.getSaveArchiveName("demo_stickman")).toPath(),
                new File(StickmanApp.getSaveArchiveName("mine")).toPath());
        // The last controller is this test's landing; running it through stop and restart makes it
        // recheck its scenes, which sets the shareable flag.
        started.get(started.size() - 1).pause().stop().restart().resume();
        waitFor(() -> Scenes.hasShareable.get());

        activity.findViewById(R.id.share).performClick();
        ShadowLooper.idleMainLooper();

        // The share button shows the saved scenes fragment as a dialog under the tag "share".
        SavedFragment share = (SavedFragment) activity.getSupportFragmentManager().findFragmentByTag("share");
        assertTrue(share.getShowsDialog());
    }

    @Test
    public void firstRunGoesThroughTheIntroToTheLanding() throws Exception {
        // An activity finished in onCreate is not started.
        LandingActivity first = Robolectric.buildActivity(LandingActivity.class).create().get();
        // Without the intro marker the landing finishes in onCreate and starts the tutorial, so
        // create() alone is used and the started intent is taken from the shadow.
        assertTrue(first.isFinishing());
        TutorialActivity intro = start(TutorialActivity.class, shadowOf(first).getNextStartedActivity());

        // Skipping the intro must finish it, start a landing that stays open and write the intro
        // marker.
        intro.findViewById(com.lansatro.fingerpaint.R.id.tut_skip).performClick();
        assertTrue(intro.isFinishing());
        LandingActivity landing = start(LandingActivity.class, shadowOf(intro).getNextStartedActivity());
        assertFalse(landing.isFinishing());
        assertTrue(MarkerFile.hasMarker("intro_shown"));

        // The intro's first page draws its pictures.
        View welcome = ((ViewGroup) intro.findViewById(R.id.tut_pic_cont)).getChildAt(0);
        // The page is drawn into a bitmap and compared with a blank one of the same size; if they
        // differ, something was drawn.
        Bitmap page = Bitmap.createBitmap(welcome.getWidth(), welcome.getHeight(), Bitmap.Config.ARGB_8888);
        welcome.draw(new Canvas(page));
        assertFalse(page.sameAs(Bitmap.createBitmap(welcome.getWidth(), welcome.getHeight(), Bitmap.Config.ARGB_8888)));

        // The editor's own tutorial follows the intro on the first MAKE.
        Fixtures.awaitQueue();
        // Fixtures.awaitQueue() lets the startup work finish first; the MAKE click must then pass
        // EXTRA_FIRST_LAUNCH as true to the editor.
        landing.findViewById(R.id.make).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(landing).getNextStartedActivity().getBooleanExtra(MainEditor.EXTRA_FIRST_LAUNCH, false));
    }

    @Test
    public void settingsToggleChangesTheAppSettings() {
        // A null intent starts Settings as a launcher would.
        Settings settings = start(Settings.class, null);
        // The grid flag is read before the click so the test holds whichever value it starts from;
        // for example, false before the click must be true after it.
        boolean grid = StickmanApp.getSettings().mShowGrid;

        clickPreference(settings, "showGridPref");

        assertEquals(!grid, StickmanApp.getSettings().mShowGrid);

        // "Previous frame" takes effect at once.
        clickPreference(settings, "onion");
        // Choosing the "off" entry in the onion list must store "off" in the app settings straight
        // away.
        chooseInList(settings.getString(R.string.onion_off));
        assertEquals("off", StickmanApp.getSettings().mOnion);
    }

    @Test
    public void settingsRowsOpenAboutHelpRevokeAndBirthday() throws Exception {
        Settings settings = start(Settings.class, null);
        clickPreference(settings, "about");
        // The About row starts the About activity by class name, and the help row opens a fixed
        // web address as the intent data.
        assertEquals(About.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        clickPreference(settings, "help_link");
        assertEquals("https://goo.gl/evAuLs", shadowOf(settings).getNextStartedActivity().getDataString());

        // An account name is stored first so that the revoke choice has something to clear.
        ShareFragment.prefs().edit().putString("account_name", "me").apply();
        clickPreference(settings, "revoke");
        chooseInList(settings.getString(R.string.revoke_youtube));
        assertNull(ShareFragment.prefs().getString("account_name", null));

        clickPreference(settings, "reset_birthday");
        // The birthday row uses the framework fragment manager, not the support one, to add the
        // age picker.
        assertTrue(settings.getFragmentManager().findFragmentByTag("agePicker").isAdded());
    }

    @Test
    public void skeletonColourIsPickedOnTheColourWheel() {
        Settings settings = start(Settings.class, null);
        clickPreference(settings, "skeletonPref");
        // The colour row opens its PickerFragment under the tag "settings.skeleton"; the wheel is
        // looked up in that fragment's view.
        PickerFragment picker = (PickerFragment) settings.getSupportFragmentManager().findFragmentByTag("settings.skeleton");
        ColorPicker wheel = picker.getView().findViewById(com.lansatro.fingerpaint.R.id.picker);

        // A drag on the top of the ring (wheel thickness 8dp and pointer halo 18dp from the edge).
        float x = wheel.getWidth() / 2f, y = 26 * settings.getResources().getDisplayMetrics().density;
        // Sends a down, a move and an up at the same point, each with zero times and no meta
        // state, as a full drag gesture on the ring.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        ShadowLooper.idleMainLooper();

        // The colour must have moved off red, the app settings must hold the wheel's colour, and
        // the picker must be gone after the gesture.
        assertNotEquals(Color.RED, wheel.getColor());
        assertEquals(wheel.getColor(), StickmanApp.getSettings().mSkeletonColor);
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("settings.skeleton"));
    }

    @Test
    public void localBackupEntryOpensTheFilePickerOnTheBackupFolder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings settings = start(Settings.class, null);
        clickPreference(settings, "local_backup");

        // The backup dialog's create entry leads to the file picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.backup_what_create).performClick();

        Intent picker = shadowOf(settings).getNextStartedActivity();
        // The picker intent must start in the backup folder and be marked as making a backup, and
        // the picker must show that folder's name in its title.
        assertEquals(StickmanApp.BACKUP_SAVED_DIR, picker.getStringExtra("start_dir"));
        assertTrue(picker.getBooleanExtra("make_backup", false));
        ExFilePickerActivity opened = start(ExFilePickerActivity.class, picker);
        assertEquals(settings.getString(R.string.current_dir_is, "BACKUP"),
                ((TextView) opened.findViewById(android.support.v4.R.id.title)).getText().toString());
    }

    @Test
    public void licenceHelpOpensItsHelpPage() throws Exception {
        LandingActivity activity = landing();
        // The extra idle lets the licence reply show its alert before the Help button is clicked.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        HtmlTutorial help = start(HtmlTutorial.class, shadowOf(activity).getNextStartedActivity());

        // HtmlTutorial's first content child is the WebView; the shadow reports the last URL it
        // loaded.
        WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL is passed as the failure message so a wrong page is shown in the report.
        assertTrue(url, url.endsWith("/license_en/license_en.html"));
        // The page's path is read from disk to check that the file exists and holds the licence
        // heading.
        assertTrue(new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath())).contains("<h1>Licence</h1>"));
    }

    /** The landing after the intro, the startup work (packs, demos) done; the licence dialog stays up. */
    private LandingActivity landing() throws Exception {
        // The marker makes the landing skip the intro, as
        // firstRunGoesThroughTheIntroToTheLanding() shows from the other side.
        MarkerFile.writeMarker("intro_shown");
        LandingActivity activity = start(LandingActivity.class, null);
        // Blocks until the queued startup work has run, so demos and packs exist before the test
        // goes on.
        Fixtures.awaitQueue();
        return activity;
    }

    /**
     * Registers the controller before returning so stopActivities() takes the activity down even
     * if the test fails after this.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** LOAD: the saved scenes panel, once its list shows. */
    private static RecyclerView openLoad(LandingActivity activity) throws Exception {
        activity.findViewById(R.id.load).performClick();
        ShadowLooper.idleMainLooper();
        // The panel's list is the first child placed in rv_container once the click has been
        // handled.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.rv_container)).getChildAt(0);
        // The adapter may already have items before any row is laid out, so the wait is for child
        // views, which the row lookups need.
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /** Long-presses the row and taps the context menu entry with this title. */
    private static void choose(View row, String title) throws Exception {
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        chooseInList(title);
    }

    /** Taps the entry with this title in the list of the dialog on top. */
    private static void chooseInList(String title) {
        // The dialog on top is cast to AlertDialog; entries are matched on their toString(), and
        // every entry with that title is clicked, not just the first.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        // The idle lets the work posted by the item click run before the caller checks its
        // effects.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the settings row of this preference. */
    private static void clickPreference(Settings settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // Preference rows exist as child views only once scrolled into view, so the list
                // is moved to row i and the shadow is made to build its children before the click.
                list.setSelection(i);
                shadowOf(list).populateItems();
                // The child index is relative to the first visible row; for example, i = 12 with
                // row 10 first visible clicks child 2.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds (background work posts back to it). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 2000 rounds of a 10 ms sleep plus 10 ms of looper time, about 20 seconds of
        // waiting, and stops early once the condition holds.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // If the rounds ran out with the condition still false, the test fails here.
        assertTrue(done.getAsBoolean());
    }

    private static File screenshot(View screen, View dialog) throws Exception {
        // Each side is at least 1 pixel because Bitmap.createBitmap rejects a zero width or
        // height, which an unmeasured view would give.
        Bitmap bm = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        screen.draw(canvas);
        // Alpha 0x80 is about half opacity, dimming the activity behind the dialog.
        canvas.drawARGB(0x80, 0, 0, 0);
        // Moves the origin so the dialog is centred; for example, a 480 pixel screen and a 400
        // pixel dialog give an offset of 40.
        canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
        dialog.draw(canvas);
        // The file goes under target in the working directory, and each run writes over the last
        // one.
        File out = new File("target/start-screenshot.png").getAbsoluteFile();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
