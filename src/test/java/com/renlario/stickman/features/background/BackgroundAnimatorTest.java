/*
 * Robolectric tests, with native graphics on a landscape 640x360 dp screen, for
 * BgAnimatorActivity2 opened from the MainEditor sidebar, its background chooser, the frame range
 * bar, move and pinch gestures, tweening, undo, deleting user-made backgrounds, and saving and
 * loading. Each test builds its scene with scene(), then calls openFromEditor, which stores the
 * editor and returns the animator it started. Results are checked by rendering frames through
 * StickmanView and comparing pixels, with the expected colours first passed through RGB_565 as the
 * export does. Lists and dialogs fill in asynchronously, so the helpers poll with waitFor and idle
 * the main looper before looking up views. DeviceAssetList changes asset listings for every test
 * in the class.
 */
package com.renlario.stickman.features.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.evrivel.animation.hero.maker.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.renlario.stickman.Fixtures;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.features.background.chooser.Presenter;
import com.renlario.stickman.features.editor.MainEditor;
import com.renlario.stickman.features.editor.widgets.StickmanView;
import com.renlario.stickman.units.BackgroundData;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.MovieGenerator;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SceneSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The background animator and its chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land", shadows = BackgroundAnimatorTest.DeviceAssetList.class)
public class BackgroundAnimatorTest {

    /** Lists an asset folder one level deep, as a device does (Robolectric lists every file below it). */
    @Implements(AssetManager.class)
    public static class DeviceAssetList extends ShadowArscAssetManager14 {
        /**
         * Each listed path is cut to its first segment, and the LinkedHashSet drops repeats while
         * keeping first-seen order, so "a/x" and "a/y" give "a" once.
         */
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            Set<String> names = new LinkedHashSet<>();
            for (String name : ShadowArscAssetManager10.nativeList(ptr, path)) {
                names.add(name.split("/")[0]);
            }
            return names.toArray(new String[0]);
        }
    }

    /**
     * Expected centre pixel wherever the jungle grass background is drawn.
     */
    private static final int GRASS = 0xff43a047; // assets bgs/jungle/grass

    /**
     * The scene starts with one frame and frames - 1 more are added, every frame gets the same
     * background, and the current index goes back to the first frame before anything opens.
     */
    private static Scene scene(int frames, String bg) {
        Scene scene = Fixtures.newScene();
        for (int i = 1; i < frames; i++) {
            scene.addFrame();
        }
        for (Frame frame : scene.getFrames()) {
            frame.setBg(bg);
        }
        scene.setCurrentIndex(0);
        return scene;
    }

    /**
     * Set by openFromEditor and read again by the undo test after the animator has finished.
     */
    private MainEditor editor;

    /** The editor, and the animator opened from its sidebar. */
    private BgAnimatorActivity2 openFromEditor() {
        editor = Robolectric.buildActivity(MainEditor.class,
                new Intent(RuntimeEnvironment.getApplication(), MainEditor.class)).setup().get();
        // The sidebar starts the animator through a delayed post, so the looper runs for a second
        // before the started intent is read; visible() then attaches the window so views get real
        // sizes for the gesture maths.
        editor.findViewById(R.id.main_sidebar_bg).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent started = shadowOf(editor).getNextStartedActivity();
        return Robolectric.buildActivity(BgAnimatorActivity2.class, started).setup().visible().get();
    }

    /**
     * Polls up to 200 times at 20 ms, about 4 s, running main-looper work between checks, and
     * fails if the condition never holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The cell at this position of a list, scrolled into view. */
    private static View cell(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for positions not laid out, so the list
        // scrolls and lays out before the lookup.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView list(View container) {
        // The container's first child must be the RecyclerView, or the cast fails.
        return (RecyclerView) ((ViewGroup) container).getChildAt(0);
    }

    /** The animator's list of backgrounds. */
    private static RecyclerView bgList(BgAnimatorActivity2 animator) {
        return list(animator.findViewById(R.id.recycle_list_cont));
    }

    /** Taps the newest background of the animator's list once it shows: it goes to the selected frames. */
    private static void applyNewest(BgAnimatorActivity2 animator, int listed) throws InterruptedException {
        // The new entry sits at the end of the list, so the test waits until the count reaches
        // listed and then taps position listed - 1.
        waitFor(() -> bgList(animator).getAdapter().getItemCount() == listed);
        cell(bgList(animator), listed - 1).performClick();
    }

    /** Opens the chooser and waits for its grid. */
    private static RecyclerView openChooser(BgAnimatorActivity2 animator, int bgs) throws InterruptedException {
        animator.mAddBg.performClick();
        ShadowLooper.idleMainLooper();
        // mAddBg shows the chooser as a dialog fragment tagged "bg", committed by the idle before.
        DialogFragment chooser = (DialogFragment) animator.getSupportFragmentManager().findFragmentByTag("bg");
        RecyclerView grid = list(chooser.getView().findViewById(R.id.rv_cont));
        waitFor(() -> grid.getAdapter().getItemCount() == bgs);
        return grid;
    }

    private static View chooserButton(BgAnimatorActivity2 animator, int id) {
        return ((DialogFragment) animator.getSupportFragmentManager().findFragmentByTag("bg")).getView().findViewById(id);
    }

    /** Picks a scene-sized photo of one colour from the gallery in the open chooser; returns its grid once that many show. */
    private static RecyclerView pickPhoto(BgAnimatorActivity2 animator, int colour, int bgs) throws Exception {
        // The photo is sized from the SceneManager's current scene and saved as lossless PNG, so
        // its one colour comes back unchanged.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        SceneSize size = SceneManager.getInstance().getCurrentScene().mSize;
        Bitmap bm = Bitmap.createBitmap(size.w, size.h, Bitmap.Config.ARGB_8888);
        bm.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        chooserButton(animator, R.id.bg_pick).performClick();
        // The gallery is launched for a result with ACTION_PICK, and the photo's file URI is fed
        // back as an OK result.
        ShadowActivity.IntentForResult gallery = shadowOf(animator).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(animator).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        RecyclerView grid = list(chooserButton(animator, R.id.rv_cont));
        waitFor(() -> grid.getAdapter().getItemCount() == bgs);
        return grid;
    }

    private static DialogFragment dialog(BgAnimatorActivity2 animator, String tag) {
        ShadowLooper.idleMainLooper();
        return (DialogFragment) animator.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Long-presses a cell and taps the context menu entry with this title. */
    private static void menu(View cell, String title) {
        // The long press opens an AlertDialog menu; every entry whose title matches is clicked,
        // and with no match nothing is clicked.
        cell.performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** A gesture on a view: each step gives every finger's position in the view. */
    private static void gesture(View view, float[][] steps) {
        // Each step holds x,y pairs, one per finger, so the finger count is half the row length;
        // one or two fingers are handled.
        int fingers = steps[0].length / 2;
        long down = SystemClock.uptimeMillis();
        for (int s = 0; s < steps.length; s++) {
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
            for (int f = 0; f < fingers; f++) {
                props[f] = new MotionEvent.PointerProperties();
                props[f].id = f;
                coords[f] = new MotionEvent.PointerCoords();
                coords[f].x = steps[s][2 * f];
                coords[f].y = steps[s][2 * f + 1];
            }
            // Minus binds tighter than shift, so two fingers give pointer index 1 shifted by
            // ACTION_POINTER_INDEX_SHIFT, which marks the second finger in the POINTER_DOWN and
            // POINTER_UP actions.
            int pointer = fingers - 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            // The first step is DOWN, the last is UP, and any step between is MOVE; a two-step
            // gesture is a tap.
            int action = s == 0 ? MotionEvent.ACTION_DOWN : s == steps.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int count = fingers;
            // A two-finger start sends ACTION_DOWN with a pointer count of 1 first, then
            // POINTER_DOWN with both fingers, in the order Android delivers them.
            if (fingers == 2 && s == 0) {
                view.dispatchTouchEvent(MotionEvent.obtain(down, down, action, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
                action = MotionEvent.ACTION_POINTER_DOWN | pointer;
            } else if (fingers == 2 && s == steps.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(down, down + s, MotionEvent.ACTION_POINTER_UP | pointer, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
                count = 1;
            }
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + s, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        SystemClock.sleep(400);
    }

    /** A frame as the export draws it: scene size, no bounds. */
    private static Bitmap render(Scene scene, int frame) {
        StickmanView view = new StickmanView(RuntimeEnvironment.getApplication(), true);
        // Bounds off and a multiplier of 1 make the bitmap scene-sized, so pixel positions match
        // scene coordinates.
        view.mDrawBound = false;
        view.mDefaultMultiplier = 1f;
        view.setScene(scene);
        // The frame index is set after setScene, because the bitmap is taken from the scene's
        // current frame.
        scene.setCurrentIndex(frame);
        return view.makeBitmapFromCurrentFrame(1f);
    }

    private static int centre(Bitmap frame) {
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    /** The colour as it comes out of the export's RGB_565 frames. */
    private static int in565(int color) {
        // RGB_565 drops low colour bits, so expected colours go through the same conversion before
        // being compared with rendered pixels.
        Bitmap bm = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        bm.eraseColor(color);
        return bm.getPixel(0, 0);
    }

    @Test
    public void editorOpensAnimatorListingTheFramesBackgrounds() throws Exception {
        Scene scene = scene(3, "#ffffff");
        scene.getFrameByIndex(1).setBg("jungle:grass");

        BgAnimatorActivity2 animator = openFromEditor();

        // Three frames with two distinct backgrounds give two entries, so the list holds
        // backgrounds, not frames.
        assertEquals(2, bgList(animator).getAdapter().getItemCount());
        assertFalse(animator.isFinishing());
    }

    @Test
    public void builtInBackgroundChosenForRangeIsDrawnInItsFrames() throws Exception {
        Scene scene = scene(5, "#ffffff");
        BgAnimatorActivity2 animator = openFromEditor();
        // a double tap on the frames bar shows the range bar; its pins run from the last frame down
        View seek = animator.mDualNav.mSeekBar;
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f, 20, 0));
            seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, seek.getWidth() / 2f, 20, 0));
            SystemClock.sleep(100);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View bar = animator.mDualNav.mRangeBar;
        // The pins move over the bar height minus a thumb radius at each end, split into 4 ticks
        // for 5 frames; pin y is top + (4 - frame) * tick, so dragging the top pin down one tick
        // sets frame 3 and dragging the bottom pin up to 2 ticks sets frame 2, for a range of 2 to
        // 3.
        float top = 10 * bar.getResources().getDisplayMetrics().density; // the thumb radius
        float tick = (bar.getHeight() - 2 * top) / 4;
        float x = bar.getWidth() / 2f;
        gesture(bar, new float[][]{{x, top}, {x, top + tick}, {x, top + tick}});
        gesture(bar, new float[][]{{x, top + 4 * tick}, {x, top + 2 * tick}, {x, top + 2 * tick}});
        assertEquals(2, scene.selectedRange().start);
        assertEquals(3, scene.selectedRange().end);

        // grid sorted by name: common:sky, jungle:grass, sample.pack:hill
        cell(openChooser(animator, 3), 1).performClick();
        // After the chooser pick the list grows from one background to two, and tapping the new
        // one applies it to the range 2 to 3.
        applyNewest(animator, 2);

        // Only frames 2 and 3 show grass, while frames 1 and 4 outside the range stay white.
        assertEquals(in565(GRASS), centre(render(scene, 2)));
        assertEquals(in565(GRASS), centre(render(scene, 3)));
        assertEquals(in565(0xffffffff), centre(render(scene, 1)));
        assertEquals(in565(0xffffffff), centre(render(scene, 4)));
    }

    @Test
    public void packPickedAndSolidBackgroundsAreApplied() throws Exception {
        Scene scene = scene(2, "#ffffff");
        BgAnimatorActivity2 animator = openFromEditor();

        cell(openChooser(animator, 3), 2).performClick();
        applyNewest(animator, 2);
        // A pack background is applied as a user-made background at the scene's size, with the
        // size in its id.
        assertEquals("usermade:sample.pack_hill_" + scene.mSize.w + "x" + scene.mSize.h, scene.currentFrame().getBg());

        // Cell 0 is the new photo because user-made entries come first, newest first, ahead of the
        // three built-in ones.
        cell(pickPhoto(animator, 0xffff0000, 4), 0).performClick(); // user-made, newest first
        applyNewest(animator, 3);
        assertEquals(in565(0xffff0000), centre(render(scene, 0)));

        chooserButton(animator, R.id.bg_solid).performClick();
        // The solid colour dialog is looked up by the animator's ACTION_PICKED_SOLID tag, and its
        // wheel comes from the fingerpaint library's layout.
        ColorPicker picker = dialog(animator, BgAnimatorActivity2.ACTION_PICKED_SOLID).getView().findViewById(com.lansatro.fingerpaint.R.id.picker);
        float cx = picker.getWidth() / 2f, cy = picker.getHeight() / 2f;
        gesture(picker, new float[][]{{cx, cy}, {cx, cy}}); // a tap on the wheel's centre picks its colour
        applyNewest(animator, 4);
        assertEquals(in565(picker.getColor()), centre(render(scene, 0)));
    }

    @Test
    public void gesturesMoveTheRangeEasedTweenGivesDistinctOffsetsAndResetClears() throws Exception {
        Scene scene = scene(5, "jungle:grass");
        BgAnimatorActivity2 animator = openFromEditor();
        // Four next-frame clicks move from frame 0 to frame 4, the last one, so the gestures
        // change only that frame.
        for (int i = 0; i < 4; i++) {
            animator.mDualNav.mNextFrame.performClick();
        }
        View stage = (View) animator.mBgView.getParent();
        // Gestures move in screen pixels and the multiplier turns them into scene units, which the
        // translate check below divides by.
        float k = animator.mBgView.mDefaultMultiplier;

        // A 100 px drag to the right, then a pinch whose two fingers keep their midpoint at
        // 300,150 while their span turns from horizontal to vertical and doubles.
        gesture(stage, new float[][]{{300, 150}, {350, 150}, {400, 150}, {400, 150}});
        // two fingers 100 px apart turn a quarter and spread to 200 px
        gesture(stage, new float[][]{{250, 150, 350, 150}, {300, 100, 300, 200}, {300, 50, 300, 250}, {300, 50, 300, 250}});
        PictureMove last = scene.getFrameByIndex(4).mBgMove;
        assertEquals(2f, last.scale, 0.01f);
        assertEquals(90f, last.rotate, 0.5f);
        // The pinch keeps its centre, so the drag's shift stays at about 100 px, and over 90 px in
        // scene units leaves room for rounding.
        assertTrue(last.translate[0] > 90 / k);
        assertTrue(scene.getFrameByIndex(3).mBgMove.isZero());

        for (int i = 0; i < 4; i++) {
            // Four back clicks return to frame 0 before tweening, so the range runs from the
            // unmoved first frame to the moved last frame.
            animator.mDualNav.findViewById(R.id.btn_back).performClick();
        }
        animator.mTween.performClick();
        dialog(animator, "range").getDialog().findViewById(R.id.range_ok).performClick();
        DialogFragment easing = dialog(animator, "easing");
        ((SeekBar) easing.getDialog().findViewById(R.id.easing_power)).setProgress(1);
        easing.getDialog().findViewById(R.id.easing_ok).performClick();

        Set<Float> offsets = new HashSet<>();
        for (Frame frame : scene.getFrames()) {
            offsets.add(frame.mBgMove.translate[0]);
        }
        // With easing power 1, the five frames get five different x offsets, from zero at frame 0
        // up to the moved frame 4.
        assertEquals(5, offsets.size());

        animator.findViewById(R.id.bg_choose_reset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        for (Frame frame : scene.getFrames()) {
            assertTrue(frame.mBgMove.isZero());
        }
    }

    @Test
    public void undoRestoresThePreviousBackgroundAndBackRollsBack() throws Exception {
        Scene scene = scene(2, "jungle:grass");
        scene.getFrameByIndex(1).setBg("#ffffff");
        BgAnimatorActivity2 animator = openFromEditor();

        // Entry 1 is the white background, and tapping it applies it to frame 0, the current
        // frame.
        cell(bgList(animator), 1).performClick();
        assertEquals("#ffffff", scene.getFrameByIndex(0).getBg());
        assertTrue(animator.mUndo.isEnabled());
        animator.mUndo.performClick();
        assertEquals("jungle:grass", scene.getFrameByIndex(0).getBg());

        cell(bgList(animator), 1).performClick();
        cell(bgList(animator), 1).performClick();
        animator.onBackPressed();
        assertTrue(animator.isFinishing());
        // the editor's undo now takes the scene back to before the animator
        editor.findViewById(R.id.main_btn_undo).performClick();
        assertEquals("jungle:grass", scene.getFrameByIndex(0).getBg());
    }

    @Test
    public void userMadeBackgroundIsDeletedAndPackBackgroundShowsItsAuthor() throws Exception {
        scene(1, "#ffffff");
        BgAnimatorActivity2 animator = openFromEditor();
        openChooser(animator, 3);
        // After the photo the grid holds four entries: the photo first, then the three built-in
        // ones, so cell 3 is the pack background that has author info.
        RecyclerView grid = pickPhoto(animator, 0xffff0000, 4);

        menu(cell(grid, 3), "Info");
        assertEquals(animator.getString(R.string.author) + " Sample author", ShadowToast.getTextOfLatestToast());

        // The custom background folder holds only the photo's file, and deleting cell 0 removes it
        // from both the grid and the folder.
        assertEquals(1, new File(StickmanApp.CUSTOM_BG_DIR).list().length);
        menu(cell(grid, 0), "Delete");
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals(0, new File(StickmanApp.CUSTOM_BG_DIR).list().length);
    }

    @Test
    public void savedSceneReloadsWithItsBackgroundDrawnInTheExport() throws Exception {
        Scene scene = scene(2, "#ffffff");
        // The embedded jungle background is turned into a user-made background at the scene's
        // size, and its id goes on the second frame.
        String bg = Presenter.processEmbeddedBg("jungle:grass", scene.mSize.w, scene.mSize.h);
        Frame moved = scene.getFrameByIndex(1);
        moved.setBg(bg);
        int w = scene.mSize.w, h = scene.mSize.h;
        // Shifting the background right by half the scene width uncovers the left half of the
        // frame.
        moved.mBgMove.translate[0] = w / 2;
        Bitmap thumb = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        String path = SceneManager.doSave(scene, "with bg", thumb, thumb);
        // as on another device: the background is known only from the saved scene
        BackgroundData.findArchiveOfUsermade(bg).delete();
        // With the archive deleted and the cached bitmap removed, loading has to rebuild the
        // background from the saved scene alone.
        BackgroundBitmapsHeap.getInstance().remove(bg);

        Scene loaded = SceneManager.getInstance().loadScene(path);

        assertEquals(bg, loaded.getFrameByIndex(1).getBg());
        assertEquals(w / 2, loaded.getFrameByIndex(1).mBgMove.translate[0], 0f);
        // The last movie frame is rendered; a quarter of the way across it is uncovered and black,
        // and three quarters across it shows the shifted grass.
        Scene movie = MovieGenerator.generate(loaded, true, null);
        Bitmap frame = render(movie, movie.getFramesNumber() - 1);
        assertEquals(in565(0xff000000), frame.getPixel(w / 4, h / 2));
        assertEquals(in565(GRASS), frame.getPixel(3 * w / 4, h / 2));
    }
}
