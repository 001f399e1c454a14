/*
 * Drives the finger-painting screen under Robolectric with native graphics in its two uses:
 * drawing a bone picture started from the skeleton editor's gallery, and drawing a background
 * started from the background animator. Tests synthesise touches on the drawing view and press its
 * controls. They hand its result intent back to the starting activity and then read pixels from
 * the view, the returned frame or the stored archive. Helpers share the touch, drag, tap,
 * screenshot, list-cell and polling steps. One test checks that the vector undo stack posts no
 * UndoEvent to subscribers.
 */
package com.renlario.stickman.editor2.fingerpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.fingerpaint.R;
import com.renlario.stickman.Fixtures;
import com.renlario.stickman.editor2.commands.BezierCommand;
import com.renlario.stickman.editor2.events.UndoEvent;
import com.renlario.stickman.editor2.fingerpaint.commands.PathCommand;
import com.renlario.stickman.editor2.skeleton.BonesGalleryFragment;
import com.renlario.stickman.editor2.skeleton.SkeletonActivity;
import com.renlario.stickman.editor2.skeleton.model.BonePicture;
import com.renlario.stickman.editor2.skeleton.model.UnitDrawingScene;
import com.renlario.stickman.editor2.tools.shapes.BezierCurve;
import com.renlario.stickman.editor2.vector.CommandsManager;
import com.renlario.stickman.editor2.vector.State;
import com.renlario.stickman.features.background.BackgroundUtils;
import com.renlario.stickman.features.background.BgAnimatorActivity2;
import com.renlario.stickman.features.editor.MainEditor;
import com.renlario.stickman.features.editor.widgets.StickmanView;
import com.renlario.stickman.units.BackgroundData;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.utils.IntentConnections;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** FingerPaint drawing bone pictures and backgrounds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerPaintTest {

    @Before
    public void freshEventBus() throws Exception {
        // Runs before every test, ahead of any activity the test builds.
        Fixtures.newEventBus();
    }

    private static final int BRUSH = 0xffff9a10; // the brush colour of a first start

    /**
     * The drawing view is taken as the first child of the raster frame; the cast fails if the
     * layout puts another view there.
     */
    private static FingerDrawView drawView(FingerPaint paint) {
        return (FingerDrawView) ((ViewGroup) paint.findViewById(R.id.raster_frame)).getChildAt(0);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger drag from (x0, y0) to (x1, y1) in steps of 10 px. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        // One move per 10 px of the longer axis: a 40 px drag gives 4 moves at 10, 20, 30 and 40
        // px, so the last move already sits on the end point. A drag shorter than 10 px sends no
        // move at all.
        int steps = (int) (Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 10);
        for (int i = 1; i <= steps; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
        SystemClock.sleep(400); // no double tap
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // The sleep keeps the next tap from pairing with this one, and idling runs what the tap
        // posted.
        SystemClock.sleep(400);
        ShadowLooper.idleMainLooper();
    }

    /** What the view shows. */
    private static Bitmap screen(View view) {
        // Draws the whole view into an ARGB_8888 bitmap of the view's size, so pixels compare to
        // exact ARGB colours.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour as a frame drawn in RGB_565 holds it. */
    private static int in565(int color) {
        // Round-tripping through a 1x1 RGB_565 bitmap loses the same low colour bits, giving the
        // exact value a frame pixel reads back as.
        Bitmap bm = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        bm.eraseColor(color);
        return bm.getPixel(0, 0);
    }

    private static RecyclerView grid(View container) {
        // The list is the container's first child.
        return (RecyclerView) ((ViewGroup) container).getChildAt(0);
    }

    private static View cell(RecyclerView list, int position) {
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        // findViewHolderForAdapterPosition returns null until the row is laid out, hence the
        // scroll and idle first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 20 ms, about 4 s, idling the looper each round so background
        // work can post its result; the final assertion fails if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The skeleton editor, and FingerPaint for a new picture from its gallery's first row. */
    private static ShadowActivity.IntentForResult newPictureFromGallery(SkeletonActivity skeleton) {
        BonesGalleryFragment gallery = (BonesGalleryFragment) skeleton.getSupportFragmentManager().findFragmentById(R.id.bones_list);
        ShadowLooper.idleMainLooper();
        // Clicking the first row starts FingerPaint for a result; the shadow records the start
        // instead of launching it.
        cell(grid(gallery.getView()), 0).performClick();
        return shadowOf(skeleton).getNextStartedActivityForResult();
    }

    private static SkeletonActivity skeleton() {
        // visible() attaches the window, so views get real sizes before tests read them.
        return Robolectric.buildActivity(SkeletonActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SkeletonActivity.class)).setup().visible().get();
    }

    @Test
    public void bonePictureDrawnFromGalleryComesBackToSkeletonAtBoneLength() throws Exception {
        SkeletonActivity skeleton = skeleton();
        ShadowActivity.IntentForResult started = newPictureFromGallery(skeleton);
        assertEquals(BonesGalleryFragment.REQUEST_BONE, started.requestCode);

        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class, started.intent).setup().visible().get();
        FingerDrawView view = drawView(paint);
        // Strokes are placed relative to the start of the edge line in view pixels, so the
        // expected frame pixels do not depend on the screen size.
        PointF edge = view.calcEdgeLineStart();
        // First stroke: 110 to 150 px along the edge line, 30 px above it. Second stroke: 20 to 60
        // px on the line itself, then undone.
        drag(view, edge.x + 110, edge.y - 30, edge.x + 150, edge.y - 30);
        drag(view, edge.x + 20, edge.y, edge.x + 60, edge.y);
        paint.findViewById(R.id.controls_undo).performClick();
        paint.findViewById(R.id.controls_apply).performClick();
        Intent result = shadowOf(paint).getResultIntent();
        // Hands FingerPaint's result to the skeleton editor's onActivityResult as the system
        // would.
        shadowOf(skeleton).receiveResult(started.intent, Activity.RESULT_OK, result);

        BonePicture picture = UnitDrawingScene.getInstance().getPictureById(result.getBundleExtra("pic_archive").getInt("edge_id"), false);
        BonePicture.PictureFrame frame = picture.first();
        // frame0.svg: the first stroke alone (after the new frame's empty starting image)
        assertEquals(2, frame.mCommands.size());
        // The last command is the kept stroke, in the brush colour.
        assertEquals(BRUSH, ((PathCommand) frame.mCommands.mList.getLast()).mBezierCurve.mStrokeColor);
        // frame0.png: as long as the bone (100), the first stroke drawn, the undone one not
        assertEquals(100, frame.mBitmap.getWidth());
        // The point (xPad + 65, yPad - 15) fits the stroke scaled by half into the frame: 110–150
        // px becomes 55–75, and 30 px above becomes 15.
        assertEquals(BRUSH, frame.mBitmap.getPixel((int) frame.mXPad + 65, (int) frame.mYPad - 15));
        // Where the undone stroke would lie; 0 is a fully transparent pixel.
        assertEquals(0, frame.mBitmap.getPixel((int) frame.mXPad + 20, (int) frame.mYPad));
    }

    @Test
    public void backWithStatesPanelOpenKeepsTheDrawing() throws Exception {
        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class, newPictureFromGallery(skeleton()).intent).setup().visible().get();
        FingerDrawView view = drawView(paint);
        PointF edge = view.calcEdgeLineStart();
        drag(view, edge.x, edge.y, edge.x + 100, edge.y);
        // Opens the states panel so the back press has a panel to close.
        paint.findViewById(R.id.toggle_states_sett).performClick();

        // The first back press is expected to close the panel only and leave the activity running.
        paint.onBackPressed();

        assertFalse(paint.isFinishing());
        assertEquals(View.GONE, paint.findViewById(R.id.states_cont).getVisibility());
        // Reads 10 px above the line, inside the stroke's width, halfway along the 100 px drag.
        assertEquals(BRUSH, screen(view).getPixel((int) edge.x + 50, (int) edge.y - 10));
        // The stroke runs on to where the finger lifted: its last point is drawn too.
        assertEquals(BRUSH, screen(view).getPixel((int) edge.x + 112, (int) edge.y - 10));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void backgroundDrawnFromChooserIsDrawnInTheFrameAndReopensAsDrawn() throws Exception {
        // The scene returned here is the one the later tap in the background list changes and the
        // stage below renders.
        Scene scene = Fixtures.newScene();
        MainEditor editor = Robolectric.buildActivity(MainEditor.class,
                new Intent(RuntimeEnvironment.getApplication(), MainEditor.class)).setup().get();
        editor.findViewById(com.evrivel.animation.hero.maker.R.id.main_sidebar_bg).performClick();
        // Advances the main looper by one second, so work the click posted with a delay also runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        BgAnimatorActivity2 animator = Robolectric.buildActivity(BgAnimatorActivity2.class,
                shadowOf(editor).getNextStartedActivity()).setup().visible().get();
        animator.findViewById(com.evrivel.animation.hero.maker.R.id.bg_btn_add).performClick();
        ShadowLooper.idleMainLooper();
        // The chooser's view is kept for the edit step at the end of the test.
        View chooser = ((DialogFragment) animator.getSupportFragmentManager().findFragmentByTag("bg")).getView();
        chooser.findViewById(com.evrivel.animation.hero.maker.R.id.bg_draw).performClick();
        ShadowActivity.IntentForResult draw = shadowOf(animator).getNextStartedActivityForResult();

        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class, draw.intent).setup().visible().get();
        paint.findViewById(R.id.controls_bg).performClick();
        ShadowLooper.idleMainLooper();
        View picker = ((DialogFragment) paint.getSupportFragmentManager().findFragmentByTag("bg_color")).getView();
        ColorPicker wheel = (ColorPicker) picker.findViewById(R.id.picker);
        // A tap at the wheel's centre picks the colour there; it is read back rather than
        // hard-coded.
        tap(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        int bg = wheel.getColor();
        paint.findViewById(R.id.controls_square).performClick();
        FingerDrawView view = drawView(paint);
        int w = view.getWidth(), h = view.getHeight();
        // The square runs from a quarter to three quarters of the view, so the centre lies inside
        // it and a point at a tenth of each side shows only the background.
        drag(view, w / 4f, h / 4f, 3 * w / 4f, 3 * h / 4f);
        paint.findViewById(R.id.controls_apply).performClick();
        shadowOf(animator).receiveResult(draw.intent, Activity.RESULT_OK, shadowOf(paint).getResultIntent());

        // listed in the animator; a tap puts it on the frame
        RecyclerView list = grid(animator.findViewById(com.evrivel.animation.hero.maker.R.id.recycle_list_cont));
        // Waits until the list holds a second entry, the new background.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        cell(list, 1).performClick();
        // A separate stage renders the current frame at multiplier 1 without its bound, so the
        // frame's pixels can be read directly.
        StickmanView stage = new StickmanView(RuntimeEnvironment.getApplication(), true);
        stage.mDrawBound = false;
        stage.mDefaultMultiplier = 1f;
        stage.setScene(scene);
        // Frames come back in RGB_565, which is why the expected colours pass through in565.
        Bitmap frame = stage.makeBitmapFromCurrentFrame(1f);
        int fw = frame.getWidth(), fh = frame.getHeight();
        assertEquals(in565(BRUSH), frame.getPixel(fw / 2, fh / 2));
        assertEquals(in565(bg), frame.getPixel(fw / 10, fh / 10));

        // reopened by the chooser's Edit: the square alone, on its colour
        cell(grid(chooser.findViewById(com.evrivel.animation.hero.maker.R.id.rv_cont)), 0).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Finds the Edit row by its text, so the menu's order does not matter.
        for (int i = 0; i < menu.getCount(); i++) {
            if (paint.getString(R.string.edit).equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        FingerDrawView reopened = drawView(Robolectric.buildActivity(FingerPaint.class,
                shadowOf(animator).getNextStartedActivityForResult().intent).setup().visible().get());
        // The reopened drawing holds one command, the square.
        assertEquals(1, reopened.getCommands().size());
        Bitmap shown = screen(reopened);
        assertEquals(BRUSH, shown.getPixel(w / 2, h / 2));
        assertEquals(bg, shown.getPixel(w / 10, h / 10));
    }

    @Test
    public void paletteCellsPickerAndPickedPixelsSetTheBrushColour() throws Exception {
        // Opens FingerPaint directly for a new vector background, with no launching activity.
        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class,
                IntentConnections.drawVectorBackground(RuntimeEnvironment.getApplication())).setup().visible().get();
        FingerDrawView view = drawView(paint);
        paint.findViewById(R.id.toggle_brush_sett).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView palette = grid(paint.findViewById(R.id.rv_container));
        // The count includes the trailing "+" cell.
        int cells = palette.getAdapter().getItemCount();

        cell(palette, 0).performClick(); // #FF0000
        // Stroke 1, at y 100, in red.
        drag(view, 20, 100, 80, 100);
        cell(palette, cells - 1).performClick(); // "+": the picker
        ShadowLooper.idleMainLooper();
        ColorPicker wheel = (ColorPicker) ((DialogFragment) paint.getSupportFragmentManager().findFragmentByTag("color_picker")).getView().findViewById(R.id.picker);
        tap(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        int picked = wheel.getColor();
        // Stroke 2, at y 150, in the picked colour.
        drag(view, 20, 150, 80, 150);
        assertEquals(cells + 1, palette.getAdapter().getItemCount()); // kept as a custom colour, first
        cell(palette, 1).performClick(); // #FF0000 again
        cell(palette, 0).performLongClick(); // deletes the pressed colour, not the selected one
        assertEquals(cells, palette.getAdapter().getItemCount());
        paint.findViewById(R.id.controls_picker).performClick(); // picks the second stroke's colour
        // The eyedropper tap on stroke 2 sets the brush to the picked colour, which stroke 3 at y
        // 200 then uses.
        tap(view, 50, 150);
        paint.findViewById(R.id.controls_brush).performClick();
        drag(view, 20, 200, 80, 200);

        Bitmap shown = screen(view);
        assertEquals(0xffff0000, shown.getPixel(50, 100));
        assertEquals(picked, shown.getPixel(50, 150));
        assertEquals(picked, shown.getPixel(50, 200));
    }

    @Test
    public void translucentSquareIsBlendedOnceWhileDrawnAndAfter() throws Exception {
        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class,
                IntentConnections.drawVectorBackground(RuntimeEnvironment.getApplication())).setup().visible().get();
        FingerDrawView view = drawView(paint);
        paint.findViewById(R.id.toggle_brush_sett).performClick();
        ((SeekBar) paint.findViewById(R.id.seek_brush_opacity)).setProgress(128);
        paint.findViewById(R.id.controls_square).performClick();
        // The brush 0xff9a10 at 128/255 over white, per channel (c * 128 + 255 * 127) / 255: red
        // stays 0xff, green (154 * 128 + 32385) / 255 = 204, blue (16 * 128 + 32385) / 255 = 135.
        int half = Color.rgb(0xff, (0x9a * 128 + 0xff * 127) / 255, (0x10 * 128 + 0xff * 127) / 255);
        // Canvas keyed to the app's targetSdkVersion, as a device does (Robolectric leaves it at 0)
        Method compat = Canvas.class.getDeclaredMethod("setCompatibilityVersion", int.class);
        compat.setAccessible(true);
        compat.invoke(null, paint.getApplicationInfo().targetSdkVersion);
        Bitmap drawing, drawn;
        try {
            touch(view, MotionEvent.ACTION_DOWN, 50, 50);
            // Ten moves of 15 px on both axes end at (200, 200), the square's opposite corner.
            for (int i = 1; i <= 10; i++) {
                touch(view, MotionEvent.ACTION_MOVE, 50 + 15 * i, 50 + 15 * i);
            }
            // Captured before ACTION_UP to check the preview shown while drawing, then again after
            // the square is committed.
            drawing = screen(view);
            touch(view, MotionEvent.ACTION_UP, 200, 200);
            drawn = screen(view);
        } finally {
            // Restores Robolectric's 0 even if a touch throws, so later tests get the default
            // canvas behaviour.
            compat.invoke(null, 0);
        }

        for (Bitmap b : new Bitmap[]{drawing, drawn}) {
            // Within 2 per channel, allowing for rounding in the blend.
            assertNear(half, b.getPixel(125, 125));
            assertNear(half, b.getPixel(50, 125)); // on the outline: no darker rim
            // (20, 20) lies outside the square and stays white.
            assertEquals(Color.WHITE, b.getPixel(20, 20));
        }
    }

    @Test
    public void rasterOnlyBackgroundOpensWithItsPictureAndIsSavedBackAsRaster() throws Exception {
        Bitmap red = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Packs the red bitmap alone into a background archive; the returned name gives the
        // user-made path and the own name that the edit intent needs.
        String bg = BackgroundUtils.wrapBitmapIntoArchive(red, null, "red", false, Bitmap.CompressFormat.PNG);
        String path = BackgroundData.makePathToUsermade(bg);
        FingerPaint paint = Robolectric.buildActivity(FingerPaint.class, IntentConnections.editVectorBackground(
                RuntimeEnvironment.getApplication(), Scene.extractOwnName(bg), path)).setup().visible().get();

        assertEquals(Color.RED, screen(drawView(paint)).getPixel(50, 40));
        paint.findViewById(R.id.controls_apply).performClick();
        // Saving writes no bg.svg, so the background stays raster-only, and bg.png still holds the
        // red picture.
        assertFalse(ZipUtils.hasFile(path, "bg.svg"));
        assertEquals(Color.RED, ZipUtils.getBitmap(path, "bg.png").getPixel(50, 40));
    }

    /** Stands for the scene's undo button. */
    public static class UndoButton {
        /**
         * Records each event's snapshot count; an empty list means no event was posted.
         */
        final List<Integer> mCounts = new ArrayList<>();

        @Subscribe
        public void onMessageEvent(UndoEvent event) {
            mCounts.add(event.snapshotsNum);
        }
    }

    @Test
    public void vectorUndoHistoryLeavesTheScenesUndoEventsAlone() {
        UndoButton undo = new UndoButton();
        // Registered only for the try block and unregistered in finally, so it never outlives the
        // test.
        EventBus.getDefault().register(undo);
        try {
            // as the speed curve does: a fresh stack, a curve, a snapshot per gesture, an undo
            CommandsManager.sInstance.init();
            State.sInstance.initPureStack();
            CommandsManager.sInstance.clear();
            CommandsManager.sInstance.commitCommand(new BezierCommand(BezierCurve.makeLine(0, 0, 100, 100)));
            // Commits the curve as one undo snapshot, which the undo then reverts.
            CommandsManager.sInstance.commitToUndoManager();
            CommandsManager.sInstance.undo();
        } finally {
            EventBus.getDefault().unregister(undo);
        }
        // An empty list: the vector undo posted no UndoEvent.
        assertEquals(new ArrayList<Integer>(), undo.mCounts);
    }

    private static void assertNear(int expected, int actual) {
        // Compares red, green and blue within 2 each; alpha is ignored, and the failure message
        // shows the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) <= 2
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 2
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 2);
    }
}
