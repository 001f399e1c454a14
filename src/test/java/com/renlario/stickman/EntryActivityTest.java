/*
 * Drives EntryActivity the way another app would. Each test builds a zip from shipped assets or
 * from the installed pack, rewrites names inside its text entries, saves it under a Download
 * directory and opens it. It is opened through a VIEW intent on a FileProvider Uri, resolved by
 * the package manager. Imports finish asynchronously, so waitFor idles the main looper until a
 * file, a pack or the finishing state appears. The cases cover a scene, an item, a pack, a
 * background, and a zip of no known kind that must leave files and catalogue unchanged.
 */
package com.renlario.stickman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.features.preview.FullPreviewActivity;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.manifest.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Import of a file opened from another app: a VIEW intent on a content Uri, routed to EntryActivity
 * by the manifest, for each kind of file, made from the shipped data.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Runs before each test, ahead of any FileProvider Uri built by open().
        Fixtures.forgetFileProviderRoots();
    }

    @Test
    public void importsASavedSceneAndPlaysItWhenTheEditorIsEmpty() throws Exception {
        // Leaves the editor empty, the case in which the imported scene is played.
        Fixtures.newScene();
        Map<String, byte[]> scene = entries(asset("demos/demo_stickman.ats"));
        // Renaming the scene inside its text entries makes it import as "party", so the archive
        // checked below is new rather than the shipped demo.
        edit(scene, text -> text.replace("\"demo_stickman\"", "\"party\""));

        EntryActivity entry = open(zip("party.ats", scene));
        // The activity finishes once the import is done.
        waitFor(entry::isFinishing);

        assertTrue(new File(StickmanApp.getSaveArchiveName("party")).exists());
        // The imported scene is handed to the full preview for playback.
        assertEquals(FullPreviewActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        Scene loaded = SceneManager.getInstance().getCurrentScene();
        // The demo has two frames, and Fixtures.unit is expected to find a "stickman:kid" unit in
        // the second.
        assertEquals(2, loaded.getFrames().size());
        Fixtures.unit(loaded.getFrames().get(1), "stickman:kid");
    }

    @Test
    public void importsAnItemUnderItsNameEntryAndPreviewsIt() throws Exception {
        Fixtures.awaitQueue();
        // Starts from robot.ati of the installed sample pack, which is why awaitQueue comes first.
        Map<String, byte[]> item = entries(new FileInputStream(
                new File(ExternalPack.getPath("sample.pack", ExternalPack.ASSET.ITEMS), "robot.ati")));
        // "nickname" holds "kname", which ".name" taken as a pattern would cut away with the suffix.
        edit(item, text -> text.replace("sample.pack:robot", "@:nickname"));
        // The empty entry carries the name only in its file name; its content is empty.
        item.put("nickname.name", new byte[0]);

        EntryActivity entry = open(zip("robot.ati", item));
        waitFor(entry::isFinishing);

        // The item is saved as nickname.ati among the custom items, under the full name
        // "@:nickname".
        assertTrue(new File(StickmanApp.getCustomItemsDir(), "nickname.ati").exists());
        Intent preview = shadowOf(entry).getNextStartedActivity();
        // The preview intent carries the full name, and building ItemPreview from it shows that
        // the item loads into a scene.
        assertEquals("@:nickname", preview.getStringExtra(ItemPreview.ITEM_EXTRA));
        ItemPreview shown = Robolectric.buildActivity(ItemPreview.class, preview).setup().get();
        Fixtures.unit(shown.mScene.currentFrame(), "@:nickname");
    }

    @Test
    public void importsAPackIntoTheCatalogue() throws Exception {
        // Renamed to copy.pack, so it cannot be confused with the sample.pack that is already
        // installed.
        Map<String, byte[]> pack = entries(asset("packs/sample.pack.atp"));
        edit(pack, text -> text.replace("sample.pack", "copy.pack"));

        open(zip("copy.atp", pack));
        // The pack import shows up in the catalogue, so the wait polls getPack; the META file is
        // checked after that.
        waitFor(() -> Manifest.getInstance().getPack("copy.pack") != null);

        assertTrue(new File(ExternalPack.getPath("copy.pack", ExternalPack.ASSET.META)).exists());
    }

    @Test
    public void importsABackgroundUnderTheSentFileName() throws Exception {
        // The background zip reuses the demo's thumbnails: thumb.png as is, and thumb_big.png
        // re-encoded as JPEG under bg.jpg.
        Map<String, byte[]> demo = entries(asset("demos/demo_stickman.ats"));
        Map<String, byte[]> bg = new LinkedHashMap<>();
        bg.put("thumb.png", demo.get("thumb.png"));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        BitmapFactory.decodeByteArray(demo.get("thumb_big.png"), 0, demo.get("thumb_big.png").length)
                .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        bg.put("bg.jpg", jpeg.toByteArray());
        // Sent as sky.atb, it is expected to be installed as sky.zip.
        File sky = zip("sky.atb", bg);

        open(sky);
        File installed = new File(StickmanApp.CUSTOM_BG_DIR, "sky.zip");
        waitFor(installed::exists);

        // The installed file must be byte for byte the zip that was sent.
        assertArrayEquals(Files.readAllBytes(sky.toPath()), Files.readAllBytes(installed.toPath()));
    }

    @Test
    public void aZipOfNoKnownKindChangesNothing() throws Exception {
        Fixtures.awaitQueue();
        // The snapshot is taken after the queue drains, so startup work does not count as a
        // change.
        List<String> before = catalogue();
        Map<String, byte[]> music = new LinkedHashMap<>();
        // Holds only an ogg file, with no scene, item, pack or background entry.
        music.put("space.ogg", Fixtures.read(asset("music/space.ogg")));

        EntryActivity entry = open(zip("music.zip", music));
        // No file appears that waitFor could poll, so the queue and the main looper are drained
        // once before the checks.
        Fixtures.awaitQueue();
        ShadowLooper.idleMainLooper();

        // Received and looked at, then left alone; an error is shown and the activity closes.
        assertTrue(new File(StickmanApp.INTERNAL_UTIL_2, "music.zip").exists());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
        // Compared as ordered lists, so the directory contents and item keys must be identical.
        assertEquals(before, catalogue());
    }

    /** Opens the file as a file manager does: VIEW on its content Uri, to the activity the manifest names. */
    private static EntryActivity open(File file) {
        // The asserts below check that the app's manifest routes VIEW for this type to
        // EntryActivity, rather than the test naming it directly.
        Context app = RuntimeEnvironment.getApplication();
        // The authority must match the provider that the app declares, or no Uri is produced.
        Uri uri = FileProvider.getUriForFile(app, "com.evrivel.animation.hero.maker.fileprovider", file);
        // The MIME type comes from the content resolver, as for a file manager.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, app.getContentResolver().getType(uri));
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull(handler);
        assertEquals(EntryActivity.class.getName(), handler.activityInfo.name);
        // The activity is built from the same VIEW intent with the resolved class set explicitly.
        return Robolectric.buildActivity(EntryActivity.class, view.setClassName(app, handler.activityInfo.name)).setup().get();
    }

    /** Saved scenes, items, backgrounds and packs on disk, and every item of the catalogue. */
    private static List<String> catalogue() {
        List<String> all = new ArrayList<>();
        // Each directory is sorted separately, so the order that list() returns does not matter;
        // every directory must exist, since list() gives null for a missing one.
        for (String dir : new String[]{StickmanApp.SAVED_DIR, StickmanApp.CUSTOM_ITEMS_DIR, StickmanApp.CUSTOM_BG_DIR, StickmanApp.PACKS_DIR}) {
            all.addAll(new TreeSet<>(Arrays.asList(new File(dir).list())));
        }
        // The catalogue's item keys are sorted too and appended after the files.
        all.addAll(new TreeSet<>(Manifest.getInstance().mAllItems.keySet()));
        return all;
    }

    private static InputStream asset(String path) throws Exception {
        // Opens a file from the app's assets; entries() closes the stream through its
        // ZipInputStream.
        return RuntimeEnvironment.getApplication().getAssets().open(path);
    }

    private static Map<String, byte[]> entries(InputStream zip) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(zip)) {
            // Each entry is read whole; the LinkedHashMap keeps zip order, so zip() writes entries
            // back in the same order.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), Fixtures.read(in));
            }
        }
        return entries;
    }

    /** Rewrites the text entries (XML and JSON). */
    private static void edit(Map<String, byte[]> entries, UnaryOperator<String> change) {
        // Only names ending in .xml or .txt are rewritten, as UTF-8 text; images and other entries
        // pass through unchanged.
        entries.replaceAll((name, data) -> name.endsWith(".xml") || name.endsWith(".txt")
                ? change.apply(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8) : data);
    }

    /** Writes the entries as a download of the given name. */
    private static File zip(String name, Map<String, byte[]> entries) throws Exception {
        // Placed in APP_DIR/Download, creating the directory if needed; a file of the same name is
        // overwritten.
        File file = new File(StickmanApp.APP_DIR + "/Download", name);
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                // Entries are written in the map's order, each taking its bytes whole.
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
        return file;
    }


    /** Idles the main looper until the condition holds (the import runs on the catalogue's queue). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 2000 rounds of a 10 ms sleep plus 10 ms of looper time; if the condition still
        // fails, the assert after the loop fails the test.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }
}
