/*
 * Robolectric tests that drive SoundMakerActivity the way a user would: music from the built-in
 * list or from the file picker, a recorded voice, back, and delete, each ending with a check of
 * the scene's AudioData. Each test builds its scene first, then opens the maker, and reads the
 * result back from that same scene object after apply, back or delete. The helpers follow a fixed
 * order: open waits until the maker's movie is ready, chooser looks up the "method" dialog, choose
 * picks a music row, and click lets pending UI work run before pressing a button. Every activity
 * controller goes into mOpened so the @After method can destroy it.
 */
package com.renlario.stickman.features.audio;

import static com.renlario.stickman.Fixtures.insert;
import static com.renlario.stickman.Fixtures.newScene;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.features.editor.MainEditor;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.utils.filepicker.ExFilePickerActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The sound maker, music, voice, delete and cancel. */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: FeatureFlags reads the microphone once per class loader.
@Config(instrumentedPackages = "com.renlario.stickman.FeatureFlags")
public class SoundMakerTest {

    /**
     * JUnit 4 builds a new test instance for each test method, so this list starts empty in every
     * test and holds only the controllers that test opened.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    @After
    public void closeScreens() {
        // SoundMakerActivity stays registered on the app-wide EventBus until destroyed.
        for (ActivityController<?> c : mOpened) {
            // setup() leaves each activity resumed, so the teardown walks the lifecycle back in
            // order before destroy.
            c.pause().stop().destroy();
        }
    }

    /**
     * The item is placed at 200,200 in the first frame, and one more frame is added after it, so
     * the scene has two frames.
     */
    private static Scene twoFrameScene(String item) throws Exception {
        Scene scene = newScene();
        insert(scene, item, 200, 200);
        scene.addFrame();
        return scene;
    }

    /** Opens the sound maker with the intent given and waits for its movie. */
    private SoundMakerActivity open(Intent intent) throws Exception {
        // setup() runs create, start and resume, so the activity is on screen before the wait loop
        // begins.
        ActivityController<SoundMakerActivity> c = Robolectric.buildActivity(SoundMakerActivity.class, intent).setup();
        mOpened.add(c);
        SoundMakerActivity maker = c.get();
        // Polls at most 1000 times with a 10 ms sleep, about 10 s in all, and idles the main
        // looper on each pass so callbacks posted by the movie's preparation can run; the assert
        // below fails the test if the movie never becomes ready.
        for (int i = 0; i < 1000 && !maker.getMovie().isMovie(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(maker.getMovie().isMovie());
        return maker;
    }

    private SoundMakerActivity open() throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), SoundMakerActivity.class));
    }

    private static View chooser(SoundMakerActivity maker) {
        // Idling first lets the pending fragment transaction commit, otherwise the lookup by tag
        // would find nothing.
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) maker.getSupportFragmentManager().findFragmentByTag("method")).getView();
    }

    private static void choose(View chooser, int row) {
        // The music option has to be pressed first; the row click then goes to the list it shows,
        // with the row index used as both position and id.
        chooser.findViewById(R.id.audio_method_music).performClick();
        ListView list = chooser.findViewById(R.id.audio_method_list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private static void click(Activity activity, int id) {
        // Advancing the main looper by 400 ms runs delayed posts first, and the visibility check
        // matters because performClick would still fire on a hidden view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View view = activity.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
    }

    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private static Scene saveAndLoad(Scene scene, String name) throws Exception {
        Bitmap thumb = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        // doSave returns the saved path, which goes straight into loadScene, so the caller gets a
        // scene rebuilt from disk, not the object it passed in.
        return SceneManager.getInstance().loadScene(SceneManager.doSave(scene, name, thumb, thumb));
    }

    @Test
    public void builtInSongChosenFromEditorsSoundMakerIsAppliedToScene() throws Exception {
        Scene scene = twoFrameScene("stickman:stickman");
        ActivityController<MainEditor> editor = Robolectric.buildActivity(MainEditor.class).setup();
        mOpened.add(editor);
        editor.get().findViewById(R.id.main_sidebar_audio).performClick();
        // The sound maker is started from a delayed post, so the looper is advanced before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        SoundMakerActivity maker = open(shadowOf(editor.get()).getNextStartedActivity());
        assertEquals(View.GONE, maker.findViewById(R.id.sound_prepare_lab).getVisibility());

        // Row 0 of the music list is the song whose bytes are compared with music/adventure.ogg
        // below.
        choose(chooser(maker), 0);
        click(maker, R.id.playaudio);
        assertTrue(AudioManager.getInstance().isPlayingOrRecording());
        click(maker, R.id.stopaudio);
        click(maker, R.id.audio_apply);

        assertTrue(maker.isFinishing());
        assertEquals(AudioData.MODE.MUSIC, scene.mAudioData.mMode);
        // After apply the scene points to a file whose bytes equal the bundled asset, so the song
        // was copied out of the assets.
        assertArrayEquals(asset("music/adventure.ogg"), Files.readAllBytes(new File(scene.mAudioData.mMusicPath).toPath()));
    }

    @Test
    public void musicPickedThroughFilePickerIsSavedAndLoadedBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File song = new File(Environment.getExternalStorageDirectory(), "song.ogg");
        // The song is written to external storage, which is why the write permission is granted
        // just before.
        Files.write(song.toPath(), asset("music/space.ogg"));
        Scene scene = twoFrameScene("stickman:kid");
        SoundMakerActivity maker = open();

        // Row 4 starts the file picker rather than choosing a song, and its intent must ask for
        // audio files.
        choose(chooser(maker), 4);
        Intent pick = shadowOf(maker).getNextStartedActivity();
        assertEquals("audio", pick.getStringExtra(ExFilePickerActivity.EXTRA_PICK_MODE));
        ActivityController<ExFilePickerActivity> picker = Robolectric.buildActivity(ExFilePickerActivity.class, pick).setup();
        mOpened.add(picker);
        AbsListView files = picker.get().findViewById(R.id.gridview);
        int row = 0;
        // Scans the picker's grid until its adapter item equals the written file, so the test does
        // not depend on where the file is sorted.
        while (!song.equals(files.getAdapter().getItem(row))) {
            row++;
        }
        files.performItemClick(null, row, row);
        ShadowActivity shadowPicker = shadowOf(picker.get());
        // Hands the picker's result code and intent back to the maker, standing in for the return
        // from startActivityForResult.
        shadowOf(maker).receiveResult(pick, shadowPicker.getResultCode(), shadowPicker.getResultIntent());
        click(maker, R.id.audio_apply);
        assertEquals(song.getAbsolutePath(), scene.mAudioData.mMusicPath);

        AudioData loaded = saveAndLoad(scene, "with music").mAudioData;

        assertEquals(AudioData.MODE.MUSIC, loaded.mMode);
        // Only the extension and the bytes are checked, because loading may give the music a path
        // other than the picked one.
        assertTrue(loaded.mMusicPath.endsWith(".ogg"));
        assertArrayEquals(asset("music/space.ogg"), Files.readAllBytes(new File(loaded.mMusicPath).toPath()));
    }

    @Test
    public void voiceRecordedAfterPermissionIsAWavSavedAndLoadedBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A microphone is declared before the maker opens, so the voice option can ask for the
        // record permission.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        Scene scene = twoFrameScene("stickman:stickman");
        SoundMakerActivity maker = open();

        chooser(maker).findViewById(R.id.audio_method_voice).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(maker).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric does not answer permission requests, so the grant is delivered to the
        // activity by hand.
        maker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        click(maker, R.id.recaudio);
        click(maker, R.id.stopaudio);
        click(maker, R.id.playaudio);
        assertTrue(AudioManager.getInstance().isPlayingOrRecording());
        click(maker, R.id.stopaudio);
        click(maker, R.id.audio_apply);
        AudioData voice = scene.mAudioData;
        assertEquals(AudioData.MODE.VOICE, voice.mMode);

        File wav = new File(AudioManager.getInstance().saveVoice(voice, app.getCacheDir()));
        // RIFF and WAV header fields are little-endian, hence the byte order.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int size = b.capacity();
        assertEquals("RIFF", tag(b, 0));
        // The checks walk the 44-byte PCM WAV header: the RIFF size counts everything after its
        // first 8 bytes, the byte rate is rate times 2 for 16-bit mono (8000 Hz would give 16000),
        // and the data size is the file length minus the header.
        assertEquals(size - 8, b.getInt(4));
        assertEquals("WAVEfmt ", tag(b, 8) + tag(b, 12));
        assertEquals(16, b.getInt(16));
        assertEquals(1, b.getShort(20)); // PCM
        assertEquals(1, b.getShort(22)); // mono
        assertEquals(voice.mRate * 2, b.getInt(28));
        assertEquals(16, b.getShort(34));
        assertEquals("data", tag(b, 36));
        assertEquals(size - 44, b.getInt(40));

        AudioData loaded = saveAndLoad(scene, "with voice").mAudioData;

        assertEquals(AudioData.MODE.VOICE, loaded.mMode);
        // ByteBuffer.equals compares only the bytes between position and limit, so both buffers
        // are rewound to compare the whole recording.
        voice.mRecBuf.rewind();
        loaded.mRecBuf.rewind();
        assertEquals(voice.mRecBuf, loaded.mRecBuf);
    }

    private static String tag(ByteBuffer b, int at) {
        // Absolute get calls read the four bytes without moving the buffer's position.
        return new String(new byte[]{b.get(at), b.get(at + 1), b.get(at + 2), b.get(at + 3)});
    }

    @Test
    public void backKeepsTheRestoredAudioAndDeleteClearsIt() throws Exception {
        Scene scene = twoFrameScene("stickman:kid");
        // The scene gets embedded music before the maker opens, so the maker starts from audio
        // that is already set.
        AudioManager.getInstance().setModeMusic(scene.mAudioData, AudioManager.ensureEmbeddedSong("playful"));
        AudioData before = scene.mAudioData;

        SoundMakerActivity maker = open();
        // With audio already set, no method dialog is shown when the maker opens.
        assertNull(maker.getSupportFragmentManager().findFragmentByTag("method"));
        assertEquals(before.mMusicPath, maker.getMovie().mAudioData.mMusicPath);
        // Back finishes the maker and leaves the scene's music mode and path as they were.
        maker.onBackPressed();
        assertTrue(maker.isFinishing());
        assertEquals(AudioData.MODE.MUSIC, scene.mAudioData.mMode);
        assertEquals(before.mMusicPath, scene.mAudioData.mMusicPath);

        maker = open();
        // The select button reopens the method dialog, whose delete option finishes the maker and
        // resets the scene to no audio with a null music path.
        click(maker, R.id.audio_select_btn);
        chooser(maker).findViewById(R.id.audio_method_delete).performClick();

        assertTrue(maker.isFinishing());
        assertEquals(AudioData.MODE.NO, scene.mAudioData.mMode);
        assertNull(scene.mAudioData.mMusicPath);
    }
}
