/*
 * Drives the pack creator end to end under Robolectric. Before each test, two custom items are put
 * in the user-defined pack. Each test then opens the creator through Settings, fills in the name,
 * version and logo, and taps or long-presses Create, following the resulting dialogs, the install
 * intent or the file picker. Activities started through start are kept in a shared list so the
 * After hook can tear them down. waitFor and waitForDialog pump the main looper while posted work
 * completes, and installed drains the fixture queue before checking the manifest.
 */
package com.renlario.stickman.features.packcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.EntryActivity;
import com.renlario.stickman.Fixtures;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.features.settings.Settings;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.units.manifest.pack.UserDefinedPack;
import com.renlario.stickman.utils.filepicker.ExFilePickerActivity;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowToast;

/** The pack creator, the .atp format and the picker's pack install. */
@RunWith(RobolectricTestRunner.class)
public class PackCreatorTest {

    /**
     * Every controller built by start, in start order; stopActivities walks it so no activity
     * outlives its test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void twoItemsInTheCustomPack() throws Exception {
        // Storage writing is granted to the application up front, so no test here has to answer a
        // runtime permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With two items, openCreator's "Copied 2 items" toast matches, and the display names
        // Alpha and Beta become the lala.test:Alpha and lala.test:Beta full names the install
        // checks look up.
        addToCustomPack("alpha", "Alpha");
        addToCustomPack("beta", "Beta");
    }

    @After
    public void stopActivities() {
        for (ActivityController<?> c : started) {
            // Pause, stop and destroy are chained in the same order Android runs them.
            c.pause().stop().destroy();
        }
    }

    @Test
    public void packOfTwoCustomItemsInstallsThroughEntryActivity() throws Exception {
        // Version "1" passes the creator's check, unlike the "0" used in
        // badVersionOrNameIsRefused.
        CreatePackActivity creator = openCreator("lala.test", "1");

        creator.findViewById(R.id.pack_creator_apply).performClick();
        // The confirmation names the file as the pack name plus ".atp".
        MaterialDialog ready = waitForDialog(MaterialDialog.class);
        assertEquals("Pack lala.test.atp is ready. Install it?", ready.getContentView().getText().toString());
        ready.getActionButton(DialogAction.POSITIVE).performClick();

        // The positive button both starts this install intent and finishes the creator. Its data
        // path is the built archive in APP_DIR.
        Intent install = shadowOf(creator).getNextStartedActivity();
        assertEquals(new File(StickmanApp.APP_DIR, "lala.test.atp").getAbsolutePath(), install.getData().getPath());
        assertTrue(creator.isFinishing());
        // Handing the creator's intent to EntryActivity is what installs the pack; items appear
        // under the pack name as prefix.
        start(EntryActivity.class, install);
        waitFor(() -> installed("lala.test:Alpha") && installed("lala.test:Beta"));
    }

    @Test
    public void badVersionOrNameIsRefused() throws Exception {
        CreatePackActivity creator = openCreator("lala.test", "0");
        creator.findViewById(R.id.pack_creator_apply).performClick();
        // With version 0, the version error is the one shown, even though the name is still valid
        // here.
        assertEquals("Illegal version code", waitForDialog(MaterialDialog.class).getContentView().getText().toString());

        EditText name = creator.findViewById(R.id.pack_creator_name);
        name.setText("Lala.test");
        // The red colour follows from typing alone, before any click, because of the upper-case
        // letter.
        assertEquals(Color.RED, name.getCurrentTextColor());
        ((EditText) creator.findViewById(R.id.pack_creator_version)).setText("2");
        // The version error dialog is still showing; without the reset, waitForDialog would return
        // it instead of the new one.
        ShadowDialog.reset();
        creator.findViewById(R.id.pack_creator_apply).performClick();

        assertEquals("Illegal pack name. Should be in format \"lala.test\"",
                waitForDialog(MaterialDialog.class).getContentView().getText().toString());
        // Neither spelling of the archive was written: a refused name builds nothing.
        assertFalse(new File(StickmanApp.APP_DIR, "Lala.test.atp").exists());
        assertFalse(new File(StickmanApp.APP_DIR, "lala.test.atp").exists());
    }

    @Test
    public void protectedPackOpensInThePickerOnlyOnTheDeviceOfItsKey() throws Exception {
        // Set before the creator opens, because Robolectric provides no ANDROID_ID of its own.
        StickmanApp.sAndroidId = "0123456789abcdef"; // this device's ANDROID_ID: Robolectric has none
        CreatePackActivity creator = openCreator("lala.test", "1");

        // The key typed here is not this device's id, so the pack is built but the picker refuses
        // it with a toast and installs nothing.
        buildProtected(creator, "aee5bcdc15f1c065");
        tapInPicker("lala.test.atp");
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(installed("lala.test:Alpha"));

        // Rebuilding with the device id as key writes the same lala.test.atp again. The password
        // the creator shows must equal PackBuilder.makePassword of that id, and this time the
        // picker installs both items.
        assertEquals(PackBuilder.makePassword(StickmanApp.sAndroidId), buildProtected(creator, StickmanApp.sAndroidId));
        tapInPicker("lala.test.atp");
        waitFor(() -> installed("lala.test:Alpha") && installed("lala.test:Beta"));
    }

    /** A custom item whose display name is metaName, added to the custom pack from the item chooser. */
    private static void addToCustomPack(String file, String metaName) throws Exception {
        // The fixture item's archive is opened at its full path, and a meta.txt entry holding the
        // display name is added to it.
        Manifest.Item item = Fixtures.customItem(file);
        ZipParameters meta = new ZipParameters();
        meta.setFileNameInZip("meta.txt");
        try (ZipFile ati = new ZipFile(item.getFullPath())) {
            // The JSON is built by concatenation, so metaName must hold no quote or backslash to
            // stay valid.
            ati.addStream(new ByteArrayInputStream(("{\"name\":\"" + metaName + "\"}").getBytes(StandardCharsets.UTF_8)), meta);
        }
        // The item is registered by its full name, the same way the item chooser would add it.
        UserDefinedPack.addItemToUDF(item.makeFullName());
    }

    /** Settings' "Items" entry, then name, version and a logo picked from the gallery. */
    private CreatePackActivity openCreator(String name, String version) throws Exception {
        // Settings started with the sub_items extra starts the creator on its own; that recorded
        // intent is what builds the creator.
        Settings items = start(Settings.class, new Intent(RuntimeEnvironment.getApplication(), Settings.class).putExtra("sub_items", true));
        CreatePackActivity creator = start(CreatePackActivity.class, shadowOf(items).getNextStartedActivity());
        // The fields are filled only once the copy toast appears, so that the item copy has
        // finished.
        waitFor(() -> "Copied 2 items".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) creator.findViewById(R.id.pack_creator_name)).setText(name);
        ((EditText) creator.findViewById(R.id.pack_creator_version)).setText(version);

        // The logo tap starts a gallery pick. A 40 by 40 PNG written to the cache directory is
        // then returned as its result through a file Uri.
        creator.findViewById(R.id.pack_creator_logo).performClick();
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "poster.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent gallery = shadowOf(creator).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(creator).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ImageView logo = creator.findViewById(R.id.pack_creator_logo);
        // The logo is loaded after the result arrives, not within receiveResult, so the test waits
        // for the drawable.
        waitFor(() -> logo.getDrawable() != null);
        return creator;
    }

    /** A long press on Create, the key typed in; returns the password the creator shows. */
    private static String buildProtected(CreatePackActivity creator, String key) throws Exception {
        // Cleared so the dialog shown by an earlier build is not taken as the key prompt.
        ShadowDialog.reset();
        // A long press, unlike a click, asks for a key through a dialog whose custom view is an
        // EditText.
        creator.findViewById(R.id.pack_creator_apply).performLongClick();
        MaterialDialog ask = waitForDialog(MaterialDialog.class);
        ((EditText) ask.getCustomView()).setText(key);
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        // After confirming, an AlertDialog shows the password in an EditText view, which is read
        // back as the result.
        AlertDialog shown = waitForDialog(AlertDialog.class);
        return ((EditText) shadowOf(shown).getView()).getText().toString();
    }

    /** The file picker opened on the app folder for packs; taps the file. */
    private void tapInPicker(String fileName) {
        // The picker is limited to .atp files and starts in APP_DIR. In PACK mode, tapping a file
        // installs it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExFilePickerActivity.class)
                .putExtra(ExFilePickerActivity.EXTRA_EXTENSIONS, new String[]{".atp"})
                .putExtra(ExFilePickerActivity.EXTRA_SET_START_DIRECTORY, StickmanApp.APP_DIR)
                .putExtra(ExFilePickerActivity.EXTRA_PICK_MODE, ExFilePickerActivity.PACK);
        AbsListView files = start(ExFilePickerActivity.class, intent).findViewById(R.id.gridview);
        // A linear search of the grid's adapter by file name; the position doubles as the item id
        // passed to the click.
        for (int i = 0; i < files.getCount(); i++) {
            if (fileName.equals(((File) files.getItemAtPosition(i)).getName())) {
                files.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(fileName + " not listed");
    }

    private static boolean installed(String fullName) {
        // Queued work is drained first, so a pending install is counted before the manifest
        // lookup.
        Fixtures.awaitQueue();
        return Manifest.getInstance().findItemByFullName(fullName) != null;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start, resume and visible before the
        // controller is recorded.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private static <T> T waitForDialog(Class<T> type) throws InterruptedException {
        // Both the type and isShowing are required, so a dismissed dialog or one of another class
        // keeps the wait going.
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** Idles the main looper until the condition holds (background work posts back to it). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // This runs for up to 1000 rounds of a 10 ms real sleep plus 10 ms of looper time, about
        // ten seconds in all. The final assert fails the test if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }
}
