/*
 * Robolectric tests, run with native graphics, that check three outputs built from a scene: the
 * frame counts the movie generator produces, the pixels the frame drawer paints, and the Glide
 * thumbnails of items, packs and saved scenes. Each scene comes from Fixtures after the catalogue
 * queue has drained. Every Glide request goes through load, which keeps the main looper running
 * until the request finishes.
 */
package com.renlario.stickman;

import static com.renlario.stickman.Fixtures.awaitQueue;
import static com.renlario.stickman.Fixtures.insert;
import static com.renlario.stickman.Fixtures.newScene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.renlario.stickman.units.MovieGenerator;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.drawers.frame.FrameDrawer;
import com.renlario.stickman.units.speed.SpeedPoint;

import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The generated movie, a drawn frame and the Glide thumbnails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieAndDrawingTest {

    @Test
    public void movieHasInterframesForEachTransitionScaledBySpeed() throws Exception {
        Scene scene = newScene();
        insert(scene, "stickman:stickman", 200, 200);
        scene.addFrame();
        scene.addFrame();
        // The number of interframes the scene puts into each transition between two key frames.
        int steps = scene.mInterframesNum;

        // the preview's path, then the export's (one generation at a time: the preview's executor
        // refuses a second request until its thread is back waiting)
        Scene movie = SceneManager.getInstance().prepareCurrentMovieAsync(0, 2, null).get();
        assertTrue(movie.isMovie());
        assertEquals(2 * (steps + 1), movie.getFramesNumber());

        // The speed is 1 at frame 0 and 0.5 at frame 2. The test expects the second transition to
        // get 0.75 of the steps, truncated by the int cast: 10 steps give 7.
        scene.mSpeedModifier.setPoints(new SpeedPoint[]{new SpeedPoint(0, 1f), new SpeedPoint(2, 0.5f)});
        int slowSteps = (int) (0.75f * steps);
        // The full movie is the first transition at normal speed (steps + 1) plus the slowed one
        // (slowSteps + 1).
        assertEquals(steps + 1 + slowSteps + 1, MovieGenerator.generate(scene, true, null).getFramesNumber());
        // The range 1 to 2 covers only the slowed transition.
        assertEquals(slowSteps + 1, MovieGenerator.generate(scene, 1, 2, true, null).getFramesNumber());
    }

    @Test
    public void drawnFrameHasTheFiguresPixels() throws Exception {
        Scene scene = newScene();
        insert(scene, "stickman:stickman", 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        FrameDrawer.FrameDrawerConfig config = new FrameDrawer.FrameDrawerConfig();
        // An identity matrix and a visible area that covers the whole 400x400 bitmap, so scene
        // coordinates are bitmap pixels.
        config.mMatrix = new Matrix();
        config.mVisibleScreen = new RectF(0, 0, 400, 400);
        config.mIsFrameSelected = true;

        FrameDrawer.drawUnits(scene.currentFrame(), new Canvas(bitmap), config);

        // The base is at (200, 200) and the neck is 50 above it. The point at y 175 lies on the
        // body, and y 135 lies above the neck, in the head.
        assertEquals(0xff1976d2, bitmap.getPixel(200, 175)); // body
        assertEquals(0xffd32f2f, bitmap.getPixel(200, 135)); // head
        // A corner far from the figure must stay fully transparent.
        assertEquals(0, bitmap.getPixel(20, 20));
    }

    @Test
    public void glideLoadsThumbnailsOfItemsPacksAndSavedScenes() throws Exception {
        awaitQueue();
        // Drops the Glide singleton so the requests below go through a newly built instance.
        Glide.tearDown();
        assertEquals(32, load("item:stickman:stickman").getWidth());
        assertEquals(0xff616161, load("item:sample.pack:robot").getPixel(16, 16));
        assertEquals(64, load("pack:stickman").getWidth());
        assertEquals(0xff6d4c41, load("pack:sample.pack").getPixel(32, 32));
        assertEquals(150, load("saved:demo_stickman").getHeight());
        try {
            // An unknown model fails the request, and target.get() then throws ExecutionException.
            load("item:nowhere:nothing");
            fail("an unknown item gave a thumbnail");
        } catch (ExecutionException expected) {
        }
    }

    /** Glide 4.8 completes a request on the main thread, so the main looper runs while it loads. */
    private static Bitmap load(String model) throws Exception {
        FutureTarget<Bitmap> target = Glide.with(RuntimeEnvironment.getApplication()).asBitmap().load(model).submit();
        // Polls for up to 1000 x 10 ms, about 10 s, and idles the main looper each time so Glide
        // can complete.
        for (int i = 0; i < 1000 && !target.isDone(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Checked before get() so that a hung request fails with a message instead of blocking the
        // test.
        assertTrue(model + " never finished", target.isDone());
        return target.get();
    }
}
