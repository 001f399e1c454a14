/*
 * Walks the custom figure editor under Robolectric with native graphics: from the main editor to
 * the landing screen, the skeleton editor and its bone picture gallery, saving into a slot,
 * reopening, previewing, and back to the main editor's item chooser. FingerPaint is never run;
 * drawnPicture builds its result, which is handed to the skeleton editor directly. Figures are
 * compared through describe, which turns points and bones into text lines. idle drains the
 * Fixtures queue and the main looper around each step. freshProcess puts a newly constructed
 * UnitDrawingScene into its static field to mimic a restarted process.
 */
package com.renlario.stickman.editor2.skeleton;

import static com.renlario.stickman.Fixtures.findList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.fingerpaint.R;
import com.renlario.stickman.Fixtures;
import com.renlario.stickman.ItemPreview;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.editor2.skeleton.model.BonePicture;
import com.renlario.stickman.editor2.skeleton.model.CustomUnitIO;
import com.renlario.stickman.editor2.skeleton.model.EditEdge;
import com.renlario.stickman.editor2.skeleton.model.EditPoint;
import com.renlario.stickman.editor2.skeleton.model.EditUnit;
import com.renlario.stickman.editor2.skeleton.model.UnitDrawingScene;
import com.renlario.stickman.features.editor.MainEditor;
import com.renlario.stickman.features.editor.widgets.StickmanView;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.utils.DbUtils;
import com.renlario.stickman.utils.IntentConnections;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The custom figure editor as a user drives it: the items landing, the skeleton editor with its
 * gallery of bone pictures, saving into a slot, and the way back into the main editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class ItemEditorTest {

    /**
     * Set only by the first test; the teardown destroys it when present.
     */
    private ActivityController<MainEditor> mainController;

    /** Stops the main editor, so it leaves the shared EventBus. */
    @After
    public void closeMainEditor() {
        if (mainController != null) mainController.pause().stop().destroy();
    }

    @Test
    public void figureMadeInTheEditorIsSavedReopenedListedAndInserted() throws Exception {
        Scene scene = Fixtures.newScene();
        mainController = Robolectric.buildActivity(MainEditor.class).setup();
        MainEditor main = mainController.get();
        main.findViewById(com.evrivel.animation.hero.maker.R.id.main_sidebar_constr).performClick();
        Intent landingIntent = shadowOf(main).getNextStartedActivity();
        // Pauses and stops the main editor as the landing covers it; the test restarts it at the
        // end.
        mainController.pause().stop();
        EditorLandingActivity landing = Robolectric.buildActivity(EditorLandingActivity.class, landingIntent).setup().get();
        landing.findViewById(R.id.land_editor_new).performClick();
        SkeletonActivity editor = start(SkeletonActivity.class, shadowOf(landing).getNextStartedActivity());
        EditView view = editor.findViewById(R.id.editor_view);

        // The gallery's first row asks FingerPaint for a new picture; its result comes back as a
        // packed bone picture.
        RecyclerView gallery = findList(editor.getSupportFragmentManager().findFragmentById(R.id.bones_list).getView());
        gallery.getChildAt(0).performClick();
        Intent paint = shadowOf(editor).getNextStartedActivity();
        assertEquals("new_picture", paint.getAction());
        // Uses the picture id from the request's bundle; the 120x40 size is checked again after
        // reopening.
        shadowOf(editor).receiveResult(paint, Activity.RESULT_OK, drawnPicture(paint.getBundleExtra("pic_archive").getInt("edge_id"), 120, 40));
        idle();

        // Select the base, attach the picture as a new bone, drag its end.
        EditPoint base = view.unit().getBasePoint();
        // A drag that does not move acts as a tap, selecting the base point.
        drag(view, base.x, base.y, base.x, base.y);
        // Gallery row 1 now holds the drawn picture; row 0 is the new-picture row clicked before.
        gallery.getChildAt(1).findViewById(R.id.item_view).performClick();
        EditPoint end = view.unit().mPoints.get(1);
        drag(view, end.x, end.y, end.x + 20, end.y + 40);
        // The end is expected at base + (120, 40) whatever the drag added; the drawn picture is
        // 120x40.
        assertEquals(base.x + 120, end.x, 0.5);
        assertEquals(base.y + 40, end.y, 0.5);
        // Captured before saving, for comparison with the reopened figure.
        List<String> made = describe(view.unit());

        // Save into the first free slot under the name "hero".
        editor.findViewById(R.id.editor_save).performClick();
        idle();
        SlotsFragment2 slots = (SlotsFragment2) editor.getSupportFragmentManager().findFragmentByTag("slots");
        // Row 0 is the first slot; clicking it opens the name prompt.
        findList(slots.getView()).getChildAt(0).performClick();
        MaterialDialog nameDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.getCustomView().findViewById(R.id.prompt_edit)).setText("hero");
        nameDialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The typed name becomes the file name, with the .ati extension, in the custom items
        // folder.
        assertTrue(new File(StickmanApp.getCustomItemsDir(), "hero.ati").isFile());

        // Reopened from the landing's saved items, it has the same skeleton and picture.
        EditorLandingActivity landing2 = Robolectric.buildActivity(EditorLandingActivity.class, landingIntent).setup().get();
        findList(landing2.getSupportFragmentManager().findFragmentById(R.id.open_item_frag).getView()).getChildAt(0).performClick();
        SkeletonActivity reopened = start(SkeletonActivity.class, shadowOf(landing2).getNextStartedActivity());
        EditUnit unit = ((EditView) reopened.findViewById(R.id.editor_view)).unit();
        assertEquals(made, describe(unit));
        // The picture is read from the drawing scene singleton that the reopened editor loaded.
        Bitmap picture = UnitDrawingScene.getInstance().getPictureById(unit.mEdges.get(0).getPictureId(), false).first().mBitmap;
        assertEquals(120, picture.getWidth());
        assertEquals(40, picture.getHeight());

        // Back in the main editor the catalogue lists it, and the item chooser inserts it from
        // the custom items every pack shows.
        mainController.restart().resume();
        idle();
        assertNotNull(Manifest.getInstance().findItemByFullName("@:hero"));
        RecyclerView chooser = findList(main.getSupportFragmentManager().findFragmentById(com.evrivel.animation.hero.maker.R.id.items_fragment).getView());
        // The item is reached through pack rows: the stock pack, then its Custom row, then the
        // item's own row.
        row(chooser, "Stickman").performClick();
        idle();
        row(chooser, "Custom").performClick();
        idle();
        row(chooser, "hero").performClick();
        idle();
        // The inserted unit carries the full name and two points, the base and the new bone's end.
        assertEquals("@:hero", scene.currentFrame().getUnits().get(0).getName());
        assertEquals(2, scene.currentFrame().getUnits().get(0).getPoints().size());
    }

    @Test
    public void lockedTemplateOpensThePurchaseScreenUntilBought() throws Exception {
        ActivityController<EditorLandingActivity> controller = Robolectric.buildActivity(EditorLandingActivity.class,
                IntentConnections.itemsEditor(RuntimeEnvironment.getApplication())).setup();
        EditorLandingActivity landing = controller.get();
        RecyclerView templates = findList(landing.findViewById(R.id.rv_container));
        View locked = null;
        // Exactly one template is expected to show the lock; a second one fails the inner
        // assertion.
        for (int i = 0; i < templates.getChildCount(); i++) {
            if (templates.getChildAt(i).findViewById(R.id.template_lock).getVisibility() == View.VISIBLE) {
                assertEquals(null, locked);
                locked = templates.getChildAt(i);
            }
        }
        locked.findViewById(R.id.template_icon).performClick();
        // Both the locked template and the offer button are expected to start the purchase screen,
        // checked by its class name.
        assertEquals("checkout.app.PurchaseActivity3", shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        landing.findViewById(R.id.offer_purchase).performClick();
        assertEquals("checkout.app.PurchaseActivity3", shadowOf(landing).getNextStartedActivity().getComponent().getClassName());

        // Bought on the purchase screen: back on the landing the template is open to use.
        DbUtils.unlock(landing, "all");
        // The pause-to-resume round trip lets the landing refresh; the same row view is then
        // checked for the lock.
        controller.pause().stop().restart().resume();
        idle();
        assertEquals(View.GONE, locked.findViewById(R.id.template_lock).getVisibility());
        locked.findViewById(R.id.template_icon).performClick();
        assertEquals(SkeletonActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        // Opening the unlocked template loads a figure with 11 points into the drawing scene.
        assertEquals(11, UnitDrawingScene.getInstance().unit().mPoints.size());
    }

    @Test
    public void bitmapsOnlyModeChangesPicturesButNotTheSkeleton() throws Exception {
        Manifest.Item item = Fixtures.customItem("bot");
        // Opened with the item's name and path, the editor is expected to change pictures only,
        // never the skeleton.
        SkeletonActivity editor = start(SkeletonActivity.class,
                IntentConnections.itemsEditor(RuntimeEnvironment.getApplication(), item.getFullName(), item.getFullPath()));
        EditView view = editor.findViewById(R.id.editor_view);
        List<String> skeleton = describe(view.unit());

        // A picked hand neither moves nor takes a new bone from a tapped picture.
        EditPoint hand = view.unit().findPointById(6);
        // Dragging point 6 by (30, 30) and tapping a gallery picture must both leave the described
        // skeleton unchanged.
        drag(view, hand.x, hand.y, hand.x + 30, hand.y + 30);
        RecyclerView gallery = findList(editor.getSupportFragmentManager().findFragmentById(R.id.bones_list).getView());
        gallery.getChildAt(0).findViewById(R.id.item_view).performClick();
        assertEquals(skeleton, describe(view.unit()));

        // A long press redraws the picture in FingerPaint; saving writes it back into the item.
        gallery.getChildAt(0).findViewById(R.id.item_view).performLongClick();
        Intent paint = shadowOf(editor).getNextStartedActivity();
        // A long press asks for an edit rather than a new picture, with the bone's picture id in
        // the bundle.
        assertEquals("edit_picture", paint.getAction());
        int id = paint.getBundleExtra("pic_archive").getInt("edge_id");
        shadowOf(editor).receiveResult(paint, Activity.RESULT_OK, drawnPicture(id, 30, 70));
        editor.findViewById(R.id.editor_save).performClick();
        // Saving in this mode finishes with RESULT_OK and the item's own name in the result.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("bot", shadowOf(editor).getResultIntent().getStringExtra(SkeletonActivity.EXTRA_EDITED_ITEM));

        // Reloads the item from its path into the singleton to read what was written.
        UnitDrawingScene.getInstance().doLoad(item.getFullPath());
        EditUnit saved = UnitDrawingScene.getInstance().unit();
        assertEquals(skeleton, describe(saved));
        List<String> sizes = new ArrayList<>();
        for (BonePicture p : UnitDrawingScene.getInstance().getBonesPictures()) {
            // Each picture's first frame as "WxH"; the 30x70 frame returned above must be among
            // them.
            sizes.add(p.first().mBitmap.getWidth() + "x" + p.first().mBitmap.getHeight());
        }
        assertTrue(sizes.toString(), sizes.contains("30x70"));
    }

    @Test
    public void leavingTheEditorAutosavesTheFigureWithItsHeadAfterAnUndo() throws Exception {
        Fixtures.customItem("bot");
        // Resets the scene singleton after the fixture item is made, so the landing starts on a
        // newly constructed scene.
        freshProcess();
        EditorLandingActivity landing = Robolectric.buildActivity(EditorLandingActivity.class,
                IntentConnections.itemsEditor(RuntimeEnvironment.getApplication())).setup().get();
        findList(landing.getSupportFragmentManager().findFragmentById(R.id.open_item_frag).getView()).getChildAt(0).performClick();
        Intent open = shadowOf(landing).getNextStartedActivity();
        // Kept as a controller so the activity can be paused and stopped without being destroyed,
        // as when it goes to the background.
        ActivityController<SkeletonActivity> controller = Robolectric.buildActivity(SkeletonActivity.class, open).setup();
        EditView view = controller.get().findViewById(R.id.editor_view);
        List<String> before = describe(view.unit());
        EditPoint hand = view.unit().findPointById(6);
        drag(view, hand.x, hand.y, hand.x + 30, hand.y + 30);
        // Undo reverts the hand drag, so the figure should match before again.
        controller.get().findViewById(R.id.editor_undo).performClick();
        // Applying the hand's settings unchanged leaves the head where it is.
        hand = view.unit().findPointById(6);
        // A drag that does not move selects the hand; its properties dialog is then confirmed with
        // nothing changed.
        drag(view, hand.x, hand.y, hand.x, hand.y);
        controller.get().findViewById(R.id.editor_node_props).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Stops without destroying, so whatever the figure holds now must come from what the
        // editor wrote while stopping.
        controller.pause().stop();

        // The process is killed in the background; the system starts the editor again.
        freshProcess();
        // A new activity from the same intent loads into the new singleton; the figure must equal
        // before, and point 2 must still be named head.
        SkeletonActivity restored = start(SkeletonActivity.class, open);
        assertEquals(before, describe(((EditView) restored.findViewById(R.id.editor_view)).unit()));
        assertEquals("head", UnitDrawingScene.getInstance().unit().findPointById(2).mSemanticName);
    }

    @Test
    public void previewShowsTheFigureOnAScene() throws Exception {
        Fixtures.customItem("bot");
        EditorLandingActivity landing = Robolectric.buildActivity(EditorLandingActivity.class,
                IntentConnections.itemsEditor(RuntimeEnvironment.getApplication())).setup().get();
        findList(landing.getSupportFragmentManager().findFragmentById(R.id.open_item_frag).getView()).getChildAt(0).performClick();
        SkeletonActivity editor = start(SkeletonActivity.class, shadowOf(landing).getNextStartedActivity());
        editor.findViewById(R.id.editor_preview).performClick();
        ItemPreview preview = start(ItemPreview.class, shadowOf(editor).getNextStartedActivity());
        StickmanView shown = (StickmanView) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        Unit unit = shown.getScene().currentFrame().getUnits().get(0);
        assertEquals("@:~preview", unit.getName());
        // The preview shows the figure under the name "@:~preview" with the fixture's 11 points.
        assertEquals(11, unit.getPoints().size());
    }

    // ---------------------------------------------------------------------------------------

    /** What FingerPaint returns for request 83: one red frame of the given size, packed. */
    private static Intent drawnPicture(int id, int w, int h) throws Exception {
        // One red frame at index 0, padded 10 px in x and half the height in y, packed with 100
        // and the id into the bundle the editor reads under "pic_archive".
        BonePicture picture = new BonePicture();
        picture.mId = id;
        BonePicture.PictureFrame frame = new BonePicture.PictureFrame();
        frame.mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        frame.mBitmap.eraseColor(Color.RED);
        frame.mXPad = 10;
        frame.mYPad = h / 2f;
        picture.mFrames.put(0, frame);
        return new Intent("bonepic").putExtra("pic_archive", CustomUnitIO.packBonePictureData(picture, 100, id, null));
    }

    /** Points by id with parent and position relative to the base, and the bones in draw order. */
    private static List<String> describe(EditUnit unit) {
        // Positions are relative to the base and printed with one decimal under Locale.US, so a
        // figure moved as a whole still compares equal and the decimal point never becomes a
        // comma; point 3 with parent 1, 20 right and 40 above the base, gives "3<1 20.0,-40.0".
        List<String> lines = new ArrayList<>();
        EditPoint base = unit.getBasePoint();
        for (EditPoint p : unit.mPoints) {
            lines.add(String.format(Locale.US, "%d<%d %.1f,%.1f", p.mId, p.mParentId, p.x - base.x, p.y - base.y));
        }
        for (EditEdge e : unit.mEdges) {
            lines.add(e.mStart.mId + "-" + e.mEnd.mId);
        }
        return lines;
    }

    /** A new UnitDrawingScene, as a restarted process has it. */
    private static void freshProcess() throws Exception {
        // Calls the private no-argument constructor and writes the new object into the private
        // static sInstance field, so later code reading that field sees a newly constructed scene.
        Constructor<UnitDrawingScene> c = UnitDrawingScene.class.getDeclaredConstructor();
        c.setAccessible(true);
        Field instance = UnitDrawingScene.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, c.newInstance());
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // Fails early if the intent targets another activity than the one expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Drains the Fixtures queue and the main looper twice in turn, so work one posts to the
        // other is also done.
        Fixtures.awaitQueue();
        ShadowLooper.idleMainLooper();
        Fixtures.awaitQueue();
        ShadowLooper.idleMainLooper();
    }

    /** A finger put down on scene point (x0, y0) of the editor, moved to (x1, y1) and lifted. */
    private static void drag(EditView view, float x0, float y0, float x1, float y1) {
        // Start, midpoint and end in scene coordinates, mapped through the view's matrix to touch
        // coordinates.
        float[] p = {x0, y0, (x0 + x1) / 2, (y0 + y1) / 2, x1, y1};
        view.mMatrix.mapPoints(p);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // k is 0, 2, 4, 4: down at the start, moves at the midpoint and at the end, and the up
            // at the end.
            int k = Math.min(i, 2) * 2;
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, actions[i], p[k], p[k + 1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }


    /** The row of the list showing exactly this text, scrolled into view. */
    private static View row(RecyclerView list, String text) {
        // Scrolls row by row because only laid-out rows can be searched. findViewsWithText matches
        // any text containing the string, ignoring case, so the exact comparison below picks only
        // a whole match.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            View row = list.getLayoutManager().findViewByPosition(i);
            ArrayList<View> found = new ArrayList<>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View v : found) {
                if (text.equals(((TextView) v).getText().toString())) return row;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
