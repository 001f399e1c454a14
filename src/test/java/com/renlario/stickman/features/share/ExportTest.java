/*
 * Follows exports from the editor's share dialog, a saved scene and the GIF player into files and
 * notifications. The recorded service starts are taken in the order they were issued through
 * nextStart. For a video, that is FramesGeneratorService, which writes JPEG frames to
 * INTERNAL_TEMP_GENERATE, then FfmpegService, then ShareService, which posts the notification.
 * Videos are checked with the host's ffprobe, which must be on the PATH, and GIFs are checked with
 * ImageIO. Analytics counters are read from the "analytics" preferences after the main looper is
 * idled, and a one-frame scene is checked to be refused.
 */
package com.renlario.stickman.features.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.Fixtures;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.features.editor.MainEditor;
import com.renlario.stickman.features.landing.SavedFragment;
import com.renlario.stickman.features.share.gif.GifPlayerActivity2;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.Unit;
import com.lansatro.commons.utils.PrefUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Video and GIF export from the share dialog, the GIF player's share, converting a saved
 * scene, and the services' ends. Started services are only recorded under Robolectric, so each
 * recorded start is run here through the service's onHandleIntent, as its worker thread would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    /**
     * Shared by every helper; recorded service starts, permissions and notifications are all read
     * from this application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * FileProvider caches its roots in a static map, which outlives a test; each test has other
     * folders.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Fixtures.forgetFileProviderRoots();
    }

    /** Two frames of the shipped stickman pack; the kid walks to the right in the second. */
    private static Scene walkingKid() throws Exception {
        // The stickman stays at x 80 while the kid starts at x 160. In the added frame the kid
        // moves to 260, so the first and last movie frames must differ.
        Scene scene = Fixtures.newScene();
        Fixtures.insert(scene, "stickman:stickman", 80, 200);
        Unit kid = Fixtures.insert(scene, "stickman:kid", 160, 200);
        scene.addFrame();
        Fixtures.unit(scene.currentFrame(), kid.getName()).moveTo(260, 200);
        return scene;
    }

    /** The editor on the current scene, its share button tapped by a user who gave an adult age. */
    private static MainEditor tapShare() {
        // The age is stored before the editor is built, so the share flow starts with an adult age
        // already recorded.
        PrefUtils.writeInt("userAge", 30);
        MainEditor editor = Robolectric.buildActivity(MainEditor.class,
                new Intent(RuntimeEnvironment.getApplication(), MainEditor.class)).setup().get();
        editor.findViewById(R.id.main_sidebar_share).performClick();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    /** The next recorded service start, which must be of that class. */
    private Intent nextStart(Class<?> service) {
        // getNextStartedService returns and removes the oldest recorded start, so each call takes
        // the next start in order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the recorded FramesGeneratorService start; returns the export's name. */
    private String runFramesGenerator() {
        Intent intent = nextStart(FramesGeneratorService.class);
        // onHandleIntent is called directly on the test thread, after create, in place of the
        // IntentService worker.
        Robolectric.buildService(FramesGeneratorService.class, intent).create().get().onHandleIntent(intent);
        return intent.getStringExtra(FramesGeneratorService.EXTRA_NAME);
    }

    /** Runs FfmpegService on a worker thread as IntentService does; it must end within a minute. */
    private void runFfmpeg() throws Exception {
        Intent intent = nextStart(FfmpegService.class);
        FfmpegService service = Robolectric.buildService(FfmpegService.class, intent).create().get();
        // The 60-second limit of get ends a hung encode with a TimeoutException instead of
        // blocking the test.
        Executors.newSingleThreadExecutor().submit(() -> service.onHandleIntent(intent)).get(60, TimeUnit.SECONDS);
    }

    private Notification runShareService() {
        Intent intent = nextStart(ShareService.class);
        Robolectric.buildService(ShareService.class, intent).create().get().onHandleIntent(intent);
        return latestNotification();
    }

    private Notification latestNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // The notification posted last is the one the just-run service produced.
        return all.get(all.size() - 1);
    }

    /** ffprobe's "width,height,frames" of the video stream. */
    private static String probe(File video) throws Exception {
        // Counts the decoded frames of the first video stream and prints width, height and count
        // as one CSV line with no prefix, such as "640,480,11".
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=width,height,nb_read_frames", "-of", "csv=p=0", video.getPath())
                .redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            return r.readLine();
        }
    }

    private static File[] tempFrames() {
        // Only .jpeg files count, which are the frames the generator writes.
        return new File(StickmanApp.INTERNAL_TEMP_GENERATE).listFiles((d, n) -> n.endsWith(".jpeg"));
    }

    @Test
    public void videoButtonExportsEveryMovieFrameToMp4() throws Exception {
        Scene scene = walkingKid();
        MainEditor editor = tapShare();
        ShareFragment share = (ShareFragment) editor.getSupportFragmentManager().findFragmentByTag("share");
        share.getView().findViewById(R.id.post_prod_video).performClick();

        // EasyPermissions asked Android for storage; the user allows it.
        ShadowActivity.PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
        // The video button asks only for storage writing. The grant is applied to the shadow, and
        // the result is delivered by calling onRequestPermissionsResult directly.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        String name = runFramesGenerator();
        // Two frames form one transition at speed 1, so the movie has interframes + 1 frames,
        // matching movieLength in the preview tests.
        int frames = scene.mInterframesNum + 1;
        // All frames are on disk before ffmpeg runs; after the share service they are gone.
        assertEquals(frames, tempFrames().length);
        runFfmpeg();
        Notification ready = runShareService();

        File video = new File(StickmanApp.getVideoForName(name));
        // The encoded video keeps the scene's size and contains every movie frame.
        assertEquals(scene.mSize.w + "," + scene.mSize.h + "," + frames, probe(video));
        assertEquals(app.getString(R.string.video_ready), shadowOf(ready).getContentText());
        assertEquals(0, tempFrames().length);
        ShadowLooper.idleMainLooper();
        // The recorded duration is (frames − 1) frame gaps of about 16.67 ms each, 60 frames per
        // second, cut to a long. With 11 frames, that is (long)(10 × 16.666666) = 166.
        assertEquals((long) ((frames - 1) * 16.666666F),
                app.getSharedPreferences("analytics", Context.MODE_PRIVATE).getLong("videoExported", 0));
    }

    @Test
    public void gifButtonWritesAnAnimatedGifWhoseNotificationOpensThePlayer() throws Exception {
        Scene scene = walkingKid();
        // Granted beforehand, so the GIF button goes straight to generation without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainEditor editor = tapShare();
        ShareFragment share = (ShareFragment) editor.getSupportFragmentManager().findFragmentByTag("share");
        share.getView().findViewById(R.id.post_prod_gif).performClick();
        // A GIF needs no ffmpeg or share service; the generator's run alone writes the file and
        // posts its notification.
        String name = runFramesGenerator();

        // Every second movie frame is encoded.
        File gif = new File(StickmanApp.getGifForName(name));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            int count = reader.getNumImages(true);
            // Frames 0, 2, 4 and so on of the movie are encoded. With 10 interframes, the 11 movie
            // frames give (10 + 2) / 2 = 6 images.
            assertEquals((scene.mInterframesNum + 2) / 2, count);
            BufferedImage first = reader.read(0);
            BufferedImage last = reader.read(count - 1);
            assertEquals(scene.mSize.w + "x" + scene.mSize.h, last.getWidth() + "x" + last.getHeight());
            assertFalse(Arrays.equals(pixels(first), pixels(last)));
        }
        Notification ready = latestNotification();
        assertEquals(app.getString(R.string.gif_is_ready), shadowOf(ready).getContentText());
        // The notification's content intent opens the GIF player with the GIF's absolute path.
        Intent open = shadowOf(ready.contentIntent).getSavedIntent();
        assertEquals(GifPlayerActivity2.class.getName(), open.getComponent().getClassName());
        assertEquals(gif.getAbsolutePath(), open.getStringExtra(GifPlayerActivity2.EXTRA_PATH));
        ShadowLooper.idleMainLooper();
        assertEquals(1, app.getSharedPreferences("analytics", Context.MODE_PRIVATE).getInt("numberOfGifs", 0));
    }

    private static int[] pixels(BufferedImage image) {
        // Reads every pixel row by row into one array, so two frames can be compared with
        // Arrays.equals.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    @Test
    public void gifPlayerSharesTheFileThroughTheFileProvider() throws Exception {
        File gif = new File(StickmanApp.getGifForName("shared"));
        // A GIF header followed by three bytes is enough here, since share-only mode sends the
        // file at once without decoding it.
        byte[] content = {'G', 'I', 'F', '8', '9', 'a', 1, 2, 3};
        Files.write(gif.toPath(), content);
        Intent intent = new Intent(app, GifPlayerActivity2.class)
                .putExtra(GifPlayerActivity2.EXTRA_PATH, gif.getAbsolutePath())
                .putExtra(GifPlayerActivity2.EXTRA_SHARE_ONLY, true);
        GifPlayerActivity2 player = Robolectric.buildActivity(GifPlayerActivity2.class, intent).setup().get();

        Intent send = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evrivel.animation.hero.maker.fileprovider", uri.getAuthority());
        // The buffer is one byte longer than the content, so a longer stream would show as a
        // larger read count.
        byte[] read = new byte[content.length + 1];
        assertEquals(content.length, app.getContentResolver().openInputStream(uri).read(read));
        // In share-only mode, the player finishes right after starting the send.
        assertTrue(player.isFinishing());
    }

    @Test
    public void tappingASavedSceneInTheShareDialogConvertsItToExtMp4() throws Exception {
        Bitmap thumb = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Scene scene = walkingKid();
        // The scene is saved as "walk", with the same bitmap passed for both thumbnails.
        SceneManager.doSave(scene, "walk", thumb, thumb);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SavedFragment saved = new SavedFragment();
        // Shown under the tag "share"; tapping a saved entry starts the same generator-then-ffmpeg
        // chain as the editor's video export.
        saved.show(host.getSupportFragmentManager(), "share");
        ShadowLooper.idleMainLooper();

        // The list is collected on the io scheduler.
        RecyclerView list = (RecyclerView) ((ViewGroup) saved.getView().findViewById(R.id.rv_container)).getChildAt(0);
        // This polls for up to 500 rounds of 10 ms, until the list's first row is bound.
        for (int i = 0; i < 500 && list.getChildCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        View walk = list.getChildAt(0);
        assertEquals("walk", ((TextView) walk.findViewById(R.id.saved_label)).getText().toString());
        walk.performClick();
        ShadowLooper.idleMainLooper();

        // The conversion names its export "ext", and the resulting video holds all interframes + 1
        // frames at the scene's size.
        assertEquals("ext", runFramesGenerator());
        runFfmpeg();
        assertEquals(scene.mSize.w + "," + scene.mSize.h + "," + (scene.mInterframesNum + 1),
                probe(new File(StickmanApp.getVideoForName("ext"))));
    }

    @Test
    public void ffmpegServiceEndsAndCallsBackWhenFfmpegStopsAtOnce() throws Exception {
        File video = new File(StickmanApp.getVideoForName("nothing"));
        // ShareService is reached through a PendingIntent carrying the target path, the same way
        // the real chain hands over its file.
        Intent done = new Intent(app, ShareService.class).putExtra(ShareService.EXTRA_FILEPATH, video.getPath());
        Intent intent = new Intent(app, FfmpegService.class)
                .putExtra("command", "-f image2 -i " + StickmanApp.INTERNAL_TEMP_GENERATE + "/none%03d.jpeg -y " + video)
                .putExtra("pending", PendingIntent.getService(app, 1, done, 0));
        // Earlier recorded starts are dropped, so runFfmpeg takes this start.
        shadowOf(app).clearStartedServices();
        app.startService(intent);
        // ffmpeg finds no input and stops before the service's first startForeground is done.
        runFfmpeg();

        // The share service reports the error in its notification, and no video file is left
        // behind.
        assertEquals(app.getString(R.string.error), shadowOf(runShareService()).getContentText());
        assertFalse(video.exists());
    }

    @Test
    public void shareIsRefusedForASceneOfOneFrame() throws Exception {
        // The new scene has only one frame; sharing is refused with a toast and no share fragment
        // is added.
        Fixtures.insert(Fixtures.newScene(), "stickman:stickman", 80, 200);
        MainEditor editor = tapShare();
        assertEquals(app.getString(R.string.warning_add_more_frames), ShadowToast.getTextOfLatestToast());
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("share"));
    }
}
