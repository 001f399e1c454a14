/*
 * Exercises scene playback under Robolectric with native graphics, so drawing a view gives real
 * pixels. Tests build a scene with the Fixtures helpers and then open activities that use it
 * without being handed it: the editor, FullPreviewActivity, the what's-new host and the tutorial.
 * The preview turns the scene into a movie scene shown by PreviewWidget. movieLength recomputes
 * the expected movie length from the speed curve, and await pumps the main looper while generation
 * runs.
 */
package com.renlario.stickman.features.preview;

import static com.renlario.stickman.Fixtures.awaitQueue;
import static com.renlario.stickman.Fixtures.insert;
import static com.renlario.stickman.Fixtures.newScene;
import static com.renlario.stickman.Fixtures.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import checkout.app.PurchaseActivity3;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.TestActivity;
import com.renlario.stickman.editor2.DrawingSurface;
import com.renlario.stickman.editor2.tools.ToolsManager;
import com.renlario.stickman.features.editor.MainEditor;
import com.renlario.stickman.features.effects.varspeed.VariableSpeedView;
import com.renlario.stickman.features.help.HtmlTutorial;
import com.renlario.stickman.features.help.TutorialActivity;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.speed.SpeedPoint;
import com.renlario.stickman.utils.IntentConnections;
import com.renlario.stickman.widgets.preview.PreviewWidget;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Playing a scene, the preview with ads, the speed curve, and the scenes looped by what's new and the tutorial. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {

    /** A scene of the stickman whose figure walks 100 to the right on each next frame. */
    private static Scene walkingScene(int frames) throws Exception {
        // The figure is inserted at x 100 on frame 0. Frame i moves it to 100 + 100·i, so three
        // frames put it at 100, 200 and 300.
        Scene scene = newScene();
        insert(scene, "stickman:stickman", 100, 200);
        for (int i = 1; i < frames; i++) {
            scene.addFrame();
            // The stickman is looked up again in the new current frame, so each frame's copy is
            // moved on its own.
            Unit man = unit(scene.currentFrame(), "stickman:stickman");
            man.move(man.getBasePoint(), 100 + 100 * i, 200);
        }
        return scene;
    }

    /** Opens the editor on the current scene, clicks a view and returns the activity it starts. */
    private static Intent clickInEditor(int id) {
        // A fresh editor is built on every call; the looper is then idled for a second so posted
        // work runs before the started activity is read.
        MainEditor editor = Robolectric.buildActivity(MainEditor.class).setup().get();
        editor.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(editor).getNextStartedActivity();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // This runs for up to 3000 rounds of a 5 ms sleep, about fifteen seconds, each followed by
        // running the tasks due on the main looper.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static int movieLength(Scene scene) {
        int frames = 0;
        // Each curve value contributes its generated in-between frames, at least one, plus one
        // more frame. For example, with 10 interframes, speed 1 gives 11 frames and speed 0.05
        // gives max(1, 0) + 1 = 2.
        for (float speed : scene.mSpeedModifier.getFineSpeedValues(scene.getFramesNumber())) {
            frames += Math.max(1, (int) (speed * scene.mInterframesNum)) + 1;
        }
        return frames;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with meta state 0. The event is recycled
        // after dispatch, returning it to the pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static Bitmap draw(View view) {
        // The bitmap takes the view's current size, so the view must already be laid out with a
        // non-zero width and height.
        Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bm));
        return bm;
    }

    @Test
    public void playGeneratesTheMovieAndPlaysItFrameByFrame() throws Exception {
        Scene scene = walkingScene(2);
        Intent play = clickInEditor(R.id.main_btn_play);

        Activity preview = Robolectric.buildActivity(FullPreviewActivity.class, play).setup().get();
        PreviewWidget widget = preview.findViewById(R.id.simple_preview_preview);
        View overlay = preview.findViewById(R.id.preview_overlay);
        // Both conditions are needed: the movie must be generated and the overlay shown before
        // anything is tapped.
        await(() -> widget.getScene().isMovie() && overlay.getVisibility() == View.VISIBLE);
        Scene movie = widget.getScene();
        assertEquals(movieLength(scene), movie.getFramesNumber());

        // Replay plays the movie to its last frame. Because the figure moved 100 to the right,
        // frame 0 must draw differently.
        preview.findViewById(R.id.tap_replay).performClick();
        await(() -> movie.isEnd() && overlay.getVisibility() == View.VISIBLE);
        Bitmap last = draw(widget);
        movie.setFrame(0);
        assertFalse(draw(widget).sameAs(last));
        assertFalse(preview.isFinishing());
    }

    @Test
    public void adsPreviewStaysOpenAndRemoveAdsOpensThePurchaseScreen() throws Exception {
        walkingScene(2);
        // Built straight from IntentConnections.play rather than through the editor; with these
        // arguments, the preview stays open once its movie is ready.
        Activity preview = Robolectric.buildActivity(FullPreviewActivity.class,
                IntentConnections.play(RuntimeEnvironment.getApplication(), false, false, 0, 1)).setup().get();
        PreviewWidget widget = preview.findViewById(R.id.simple_preview_preview);
        await(() -> widget.getScene().isMovie());
        assertFalse(preview.isFinishing());

        // The purchase screen is started through the application context, so it is looked up on
        // the application's shadow rather than the activity's.
        preview.findViewById(R.id.preview_remove_ad).performClick();
        assertEquals(PurchaseActivity3.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void autoExitPlaysOnlyTheGivenRangeAndClosesAtTheEnd() throws Exception {
        Scene scene = walkingScene(3);
        // Speed 1 at frame 0 and 0.5 at frame 2, so the middle transition gets the interpolated
        // value the assertion below uses.
        scene.mSpeedModifier.setPoints(new SpeedPoint[]{new SpeedPoint(0, 1f), new SpeedPoint(2, 0.5f)});
        Activity preview = Robolectric.buildActivity(FullPreviewActivity.class,
                IntentConnections.play(RuntimeEnvironment.getApplication(), true, false, 1, 2)).setup().get();
        PreviewWidget widget = preview.findViewById(R.id.simple_preview_preview);

        // With auto-exit on, the activity finishes itself once the range from frame 1 to 2 has
        // played.
        await(preview::isFinishing);
        // only the transition from frame 1 to 2 is played, at the speed 0.75 the curve gives it
        assertEquals((int) (0.75f * scene.mInterframesNum) + 1, widget.getScene().getFramesNumber());
    }

    @Test
    public void speedCurveDragChangesTheMovieAndUndoRestoresTheSpeed() throws Exception {
        Scene scene = walkingScene(3);
        Intent varspeeds = clickInEditor(R.id.main_sidebar_varspeeds);
        Activity preview = Robolectric.buildActivity(FullPreviewActivity.class, varspeeds).setup().get();
        PreviewWidget widget = preview.findViewById(R.id.simple_preview_preview);
        View apply = preview.findViewById(R.id.varspeed_apply), undo = preview.findViewById(R.id.varspeed_undo);
        // Waits for the first movie and the play button, so the frame count read next belongs to
        // the unchanged curve.
        await(() -> widget.getScene().isMovie() && preview.findViewById(R.id.varspeed_play).getVisibility() == View.VISIBLE);
        int before = widget.getScene().getFramesNumber();

        // the first point of the curve (frame 0, speed 1 in the middle) is dragged half way up
        VariableSpeedView curve = preview.findViewById(R.id.varspeed_view);
        DrawingSurface surface = curve.mVectorSurface;
        // The curve's first point sits at x 0 and half the height in surface coordinates. mMatrix
        // maps it to the view coordinates that touches use.
        float[] at = {0, surface.getHeight() / 2f};
        surface.mMatrix.mapPoints(at);
        touch(surface, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Two moves reach a quarter of the height upward, so the point is dragged half of its
        // distance to the top.
        touch(surface, MotionEvent.ACTION_MOVE, at[0], at[1] - surface.getHeight() / 8f);
        touch(surface, MotionEvent.ACTION_MOVE, at[0], at[1] - surface.getHeight() / 4f);
        touch(surface, MotionEvent.ACTION_UP, at[0], at[1] - surface.getHeight() / 4f);
        ShadowLooper.idleMainLooper();
        // Dragging only edits the curve; the scene's speed stays at 1 until Apply is pressed.
        assertEquals(1f, scene.mSpeedModifier.mPoints[0].speedValue, 0);
        apply.performClick();
        await(() -> preview.findViewById(R.id.varspeed_play).getVisibility() == View.VISIBLE);

        // After Apply, the point's speed is about 0.6, and the regenerated movie's length follows
        // the new curve and differs from the earlier length.
        assertEquals(0.6f, scene.mSpeedModifier.mPoints[0].speedValue, 0.01f);
        assertEquals(movieLength(scene), widget.getScene().getFramesNumber());
        assertNotEquals(before, widget.getScene().getFramesNumber());
        assertTrue(undo.getVisibility() == View.VISIBLE && undo.isEnabled());
        undo.performClick();
        assertEquals(1f, scene.mSpeedModifier.mPoints[0].speedValue, 0);
        // Undo restores both the scene's speed and the edited curve point's y to half the surface
        // height, within one unit.
        assertEquals(surface.getHeight() / 2f, ToolsManager.getCurrentTool().mCommand.mCurve.getPoints().get(0).y, 1);
    }

    @Test
    public void whatsNewAndTheTutorialDemoPageLoopTheirScenes() throws Exception {
        // Queued fixture work is drained first, before the host activity is built.
        awaitQueue();
        Activity host = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The preview widget is the first child of the what's-new container. Its three-frame scene
        // is seen reaching index 2 and then wrapping back to 0.
        PreviewWidget widget = (PreviewWidget) ((ViewGroup) host.findViewById(R.id.whatsnew_cont)).getChildAt(0);

        assertEquals(3, widget.getScene().getFramesNumber());
        await(() -> widget.getScene().getCurrentIndex() == 2);
        await(() -> widget.getScene().getCurrentIndex() == 0);
        // The second tutorial link opens HtmlTutorial, naming the tutorial page in the tut_extra
        // extra.
        host.findViewById(R.id.do_watch_tut_2).performClick();
        Intent tut = shadowOf(host).getNextStartedActivity();
        assertEquals(HtmlTutorial.class.getName(), tut.getComponent().getClassName());
        assertEquals("multiframed_tutorial_en", tut.getStringExtra("tut_extra"));

        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        PreviewWidget demo = (PreviewWidget) ((ViewGroup) tutorial.findViewById(R.id.tut_demo_cont)).getChildAt(0);
        // The tutorial's demo scene also loops, seen going from index 1 back to 0.
        await(() -> demo.getScene().getCurrentIndex() == 1);
        await(() -> demo.getScene().getCurrentIndex() == 0);
    }
}
