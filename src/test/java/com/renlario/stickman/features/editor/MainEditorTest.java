package com.renlario.stickman.features.editor;

import static com.renlario.stickman.Fixtures.findList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrivel.animation.hero.maker.R;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.ui.FullscreenHint;
import com.renlario.stickman.ExternalPack;
import com.renlario.stickman.Fixtures;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.editor2.crop.VectorCropActivity2;
import com.renlario.stickman.editor2.skeleton.EditorLandingActivity;
import com.renlario.stickman.editor2.skeleton.SkeletonActivity;
import com.renlario.stickman.features.audio.SoundMakerActivity;
import com.renlario.stickman.features.background.BgAnimatorActivity2;
import com.renlario.stickman.features.camera.CameraAnimatorActivity;
import com.renlario.stickman.features.editor.widgets.StickmanView;
import com.renlario.stickman.features.help.HtmlTutorial;
import com.renlario.stickman.features.preview.FullPreviewActivity;
import com.renlario.stickman.features.settings.Settings;
import com.renlario.stickman.features.share.ShareFragment;
import com.renlario.stickman.units.FBFAnimation;
import com.renlario.stickman.units.Frame;
import com.renlario.stickman.units.Masks;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.SpeechBubble;
import com.renlario.stickman.units.UPoint;
import com.renlario.stickman.units.Unit;
import com.renlario.stickman.units.manifest.ManifestUpdateEvent;
import com.shawnlin.numberpicker.NumberPicker;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/**
 * The main editor as a user drives it: started with the intent LandingActivity's MAKE path builds,
 * on scenes made from the shipped packs, with clicks on its views and touches on the canvas.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class MainEditorTest {

    private static final String HEAD = "<edgeAsset start=\"1\" end=\"2\" bm=\"head.png\" x_offset=\"0\" y_offset=\"-15\" weight=\"3\"/>";

    private MainEditor editor;
    private ActivityController<MainEditor> controller;

    @Before
    public void setUp() throws Exception {
        Fixtures.newEventBus();
    }

    @Test
    public void opensOnTheCurrentSceneWithCanvasPanelsAndFramesBar() throws Exception {
        Scene scene = twoFigures(3);
        open(false);
        assertEquals(Panels.PANEL.NO, editor.mPanels.currentPanel());
        assertTrue(editor.mStickmanView.getScene() == scene);
        assertEquals(0, scene.getCurrentIndex());

        // Edit opens the list of the frame's figures; a tap on the first selects it.
        click(editor.mEdit);
        assertEquals(Panels.PANEL.PRESENT, editor.mPanels.currentPanel());
        click(listRow(R.id.scene_fragment, 1).getChildAt(0));
        assertEquals(Panels.PANEL.UNIT, editor.mPanels.currentPanel());
        assertEquals("stickman:stickman", editor.mStickmanView.getActiveUnit().get().getName());
        assertTrue(editor.mStickmanView.isShown() && editor.mDualNav.mSeekBar.isShown());

        View root = editor.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/editor-screenshot.png").getAbsoluteFile();
        try (FileOutputStream os = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot of the editor: " + out);
    }

    @Test
    public void addsAFigureFromAPackOnAnEmptyScene() throws Exception {
        Scene scene = Fixtures.newScene();
        open(false);
        // An empty scene opens the items panel on the packs list.
        assertEquals(Panels.PANEL.ITEMS, editor.mPanels.currentPanel());
        assertTrue(listTexts(R.id.items_fragment).containsAll(Arrays.asList("Christmas", "Jungle", "New stickman", "Puppet")));
        click(rowWithText(R.id.items_fragment, "Stickman"));
        click(rowWithText(R.id.items_fragment, "kid"));
        assertEquals("stickman:kid", scene.currentFrame().getUnits().get(0).getName());
    }

    @Test
    public void itemChooserSearchesKeepsMyPackAndDeletesUserItems() throws Exception {
        Fixtures.customItem("bot");
        Fixtures.newScene();
        open(false);
        click(rowWithText(R.id.items_fragment, "Stickman"));
        search("bo");

        // My pack: a found item added to it is listed there until removed again.
        contextMenu(rowWithText(R.id.items_fragment, "Bot"), "Add to my pack");
        click(rowWithText(R.id.items_fragment, "Back"));
        click(rowWithText(R.id.items_fragment, "My pack"));
        contextMenu(rowWithText(R.id.items_fragment, "Bot"), "Remove from my pack");
        assertFalse(listTexts(R.id.items_fragment).contains("Bot"));

        // A user-made item is deleted from its long-press menu: a new search no longer finds it.
        search("bo");
        contextMenu(rowWithText(R.id.items_fragment, "Bot"), "Delete");
        until(() -> !new File(StickmanApp.getCustomItemsDir(), "bot.ati").exists());
        search("bo");
        assertFalse(listTexts(R.id.items_fragment).contains("Bot"));

        // Once the editor is closed, catalogue changes no longer reach its chooser.
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(ManifestUpdateEvent.class));
    }

    @Test
    public void itemChooserChoosesPacksAddsOnFramesAndManagesInstalledPacks() throws Exception {
        Scene scene = Fixtures.newScene();
        scene.addFrame();
        scene.addFrame();
        open(false);
        click(editor.mInsert);
        contextMenu(rowWithText(R.id.items_fragment, "Sample"), "Info");
        assertEquals("Name: sample.pack, version 1", ShadowToast.getTextOfLatestToast());

        // The pack-choice row lists the items of the packs ticked in its dialog.
        click(rowWithText(R.id.items_fragment, "Stickman"));
        click(rowWithText(R.id.items_fragment, "Choose packs"));
        AlertDialog packs = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = packs.getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if ("Sample".equals(choices.getItemAtPosition(i).toString())) {
                choices.performItemClick(choices.getChildAt(i), i, i);
            }
        }
        click(packs.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(listTexts(R.id.items_fragment).containsAll(Arrays.asList("robot", "kid", "stickman")));

        // Add on frames puts the robot on the frames chosen in the range dialog.
        contextMenu(rowWithText(R.id.items_fragment, "robot"), "Add on frames");
        Fragment chooser = editor.getSupportFragmentManager().findFragmentById(R.id.items_fragment);
        click(((DialogFragment) chooser.getChildFragmentManager().findFragmentByTag("add")).getView().findViewById(R.id.range_ok));
        for (Frame frame : scene.getFrames()) {
            assertEquals("sample.pack:robot", frame.getUnits().get(0).getName());
        }

        // An item of a pack not bought opens the purchase screen instead.
        Fixtures.item("stickman:kid").mFullName = null;
        click(rowWithText(R.id.items_fragment, "kid"));
        assertEquals("checkout.app.PurchaseActivity3", shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, scene.currentFrame().getUnits().size());

        // Delete, from an installed pack's long-press menu, removes it.
        click(rowWithText(R.id.items_fragment, "Back"));
        contextMenu(rowWithText(R.id.items_fragment, "Sample"), "Delete");
        until(() -> "Pack sample.pack (version 1) deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(listTexts(R.id.items_fragment).contains("Sample"));
        assertFalse(new File(ExternalPack.getPath("sample.pack", ExternalPack.ASSET.ITEMS)).exists());
    }

    @Test
    public void posesPansZoomsAndTurnsFigures() throws Exception {
        Scene scene = twoFigures();
        open(false);
        StickmanView view = editor.mStickmanView;
        Unit man = scene.currentFrame().getUnits().get(0);
        // A joint dragged turns about its parent towards the finger.
        UPoint hand = man.findPointById(4), elbow = man.findPointById(3);
        float x = hand.x, y = hand.y;
        drag(x, y, x - 20, y - 30);
        assertEquals(Math.atan2(y - 30 - elbow.y, x - 20 - elbow.x), Math.atan2(hand.y - elbow.y, hand.x - elbow.x), 0.05);
        assertEquals(man, view.getActiveUnit().get());

        // The move handler under the selected figure carries the whole figure.
        UPoint base = man.getBasePoint(), grip = man.getMoveHandler().getBasePoint();
        float bx = base.x, by = base.y;
        drag(grip.x, grip.y, grip.x + 30, grip.y + 10);
        assertEquals(bx + 30, man.getBasePoint().x, 0.5);
        assertEquals(by + 10, man.getBasePoint().y, 0.5);
        // The rotate handler, dragged across the top, turns it; the scale handler, dragged
        // outwards, grows it.
        UPoint head = man.findPointById(2);
        double upright = Math.atan2(head.y - man.getBasePoint().y, head.x - man.getBasePoint().x);
        UPoint turn = man.getRotateHandler().getBasePoint();
        drag(turn.x, turn.y, turn.x + 60, turn.y - 20);
        assertTrue(Math.atan2(head.y - man.getBasePoint().y, head.x - man.getBasePoint().x) > upright + 0.2);
        UPoint grow = man.getScaleHandler().getBasePoint();
        drag(grow.x, grow.y, grow.x + 30, grow.y - 30);
        assertTrue(man.getScale() > 1.1);

        // One finger on empty canvas pans the scene, two spread apart zoom it.
        float[] before = values(view.mMatrix);
        swipe(view, 40, 40, 90, 60);
        float[] after = values(view.mMatrix);
        assertTrue(after[2] > before[2] + 10 && after[5] > before[5] + 5);
        float zoom = view.mScaleKoeff;
        pinch(view, 40, 40, 340, 40, 440, 40);
        assertTrue(view.mScaleKoeff > zoom);
        // Two fingers moved together pan it as well.
        before = values(view.mMatrix);
        touch(view, MotionEvent.ACTION_DOWN, 40, 40);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 40, 240, 40);
        for (int i = 1; i <= 5; i++) {
            touch(view, MotionEvent.ACTION_MOVE, 40 + 12 * i, 40 + 8 * i, 240 + 12 * i, 40 + 8 * i);
        }
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 80, 300, 80);
        touch(view, MotionEvent.ACTION_UP, 100, 80);
        after = values(view.mMatrix);
        assertTrue(after[2] > before[2] + 30 && after[5] > before[5] + 20);

        // A finger on a figure and a second one turned and spread around it turn and grow the figure.
        float[] p = {man.getBasePoint().x, man.getBasePoint().y};
        view.mMatrix.mapPoints(p);
        double angle = Math.atan2(head.y - man.getBasePoint().y, head.x - man.getBasePoint().x);
        float scale = man.getScale();
        pinch(view, p[0], p[1], p[0] + 300, p[1], p[0] + 300, p[1] + 300);
        assertTrue(man.getScale() > scale * 1.1);
        assertEquals(angle + Math.PI / 4, Math.atan2(head.y - man.getBasePoint().y, head.x - man.getBasePoint().x), 0.1);
    }

    @Test
    public void attachesAndDetachesAFigure() throws Exception {
        Fixtures.customItem("bot");
        Scene scene = Fixtures.newScene();
        Unit a = Fixtures.insert(scene, "@:bot", 150, 200);
        Unit b = Fixtures.insert(scene, "@:bot", 350, 200);
        open(false);
        // The second bot's base, dropped on the first one's hand, hangs on it.
        UPoint hand = a.findPointById(6);
        drag(b.getBasePoint().x, b.getBasePoint().y, hand.x + 5, hand.y);
        assertTrue(b.isEnslaved());
        assertEquals(hand.x, b.getBasePoint().x, 0.5);

        // A tap on the hand picks the figure hanging on it; after a tap on empty canvas, the
        // first bot chosen from the list is the one the unit panel edits.
        click(editor.mEdit);
        drag(hand.x, hand.y, hand.x, hand.y);
        assertEquals(b, editor.mStickmanView.getActiveUnit().get());
        swipe(editor.mStickmanView, 20, 20, 20, 20);
        pick(a);

        // The hanging bot chosen in the list is let go by Detach.
        swipe(editor.mStickmanView, 20, 20, 20, 20);
        pick(b);
        click(view(R.id.prop_detach));
        assertFalse(b.isEnslaved());
    }

    @Test
    public void editsFrames() throws Exception {
        Scene scene = twoFigures();
        open(false);
        click(editor.mFrames);
        assertEquals(Panels.PANEL.FRAME, editor.mPanels.currentPanel());
        click(view(R.id.frame_ops_add));
        assertEquals(2, scene.getFramesNumber());
        assertEquals(1, scene.getCurrentIndex());
        click(view(R.id.frame_ops_copy));
        click(view(R.id.frame_ops_paste));
        assertEquals(3, scene.getFramesNumber());
        click(view(R.id.frame_ops_del));
        assertEquals(2, scene.getFramesNumber());
        assertEquals(1, scene.getCurrentIndex());

        // Back and forward step through the frames; forward on the last one appends a frame.
        click(view(R.id.btn_back));
        assertEquals(0, scene.getCurrentIndex());
        click(view(R.id.btn_fwd));
        click(view(R.id.btn_fwd));
        click(view(R.id.btn_fwd));
        assertEquals(4, scene.getFramesNumber());
        assertEquals(3, scene.getCurrentIndex());

        // A tap on the first frame's mark seeks to it.
        View bar = view(R.id.frame_seekbar);
        int[] mark = editor.mDualNav.mSeekBar.activePointPosition(), at = new int[2];
        bar.getLocationOnScreen(at);
        float y0 = mark[1] - at[1] - 3 * ScrProps.scale(12);
        tap(bar, 0, bar.getWidth() / 2f, y0);
        assertEquals(0, scene.getCurrentIndex());

        // A double tap switches to the range bar; its lower thumb dragged up one frame selects 2..4.
        long t = SystemClock.uptimeMillis();
        tap(bar, t, bar.getWidth() / 2f, y0);
        tap(bar, t + 150, bar.getWidth() / 2f, y0);
        idle(0);
        View range = view(R.id.vert_range_bar);
        assertTrue(range.isShown());
        float r = 10 * range.getResources().getDisplayMetrics().density, step = (range.getHeight() - 2 * r) / 3;
        swipe(range, range.getWidth() / 2f, r + 3 * step, range.getWidth() / 2f, r + 2 * step);
        assertEquals(1, scene.selectedRange().start);
        assertEquals(3, scene.selectedRange().end);
    }

    @Test
    public void unitPanelEditsTheSelectedFigure() throws Exception {
        Scene scene = twoFigures();
        open(false);
        Frame frame = scene.currentFrame();
        Unit man = frame.getUnits().get(0);
        click(editor.mEdit);
        pick(man);
        assertEquals(View.VISIBLE, view(R.id.prop_face).getVisibility());
        click(view(R.id.prop_flip));
        assertTrue(man.isFlipped());
        int arrange = man.getArrange();
        click(view(R.id.prop_rearrange_up));
        assertEquals(arrange + 1, man.getArrange());
        click(view(R.id.prop_lock));
        assertTrue(scene.lockedUnit().isLockedOn(man.getName()));
        click(view(R.id.prop_lock));
        assertFalse(scene.lockedUnit().has());
        pick(man);

        // Opacity: the bar dragged to its middle makes the figure half transparent.
        click(view(R.id.prop_set_opacity));
        SeekBar bar = (SeekBar) view(R.id.prop_opacity_bar);
        float left = bar.getPaddingLeft(), width = bar.getWidth() - left - bar.getPaddingRight();
        swipe(bar, left + width, bar.getHeight() / 2f, left + width / 2, bar.getHeight() / 2f);
        assertEquals(0.5, man.getAlpha(), 0.03);
        click(view(R.id.unit_props_opacity_ok));

        // Number and kinematics from the advanced dialog.
        click(view(R.id.prop_advanced));
        MaterialDialog advanced = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) advanced.findViewById(R.id.advanced_number_picker)).setValue(2);
        advanced.findViewById(R.id.advanced_ik_toggle).performClick();
        click(advanced.getActionButton(DialogAction.POSITIVE));
        assertEquals("stickman:stickman#2", man.getName());
        assertTrue(man.mUseKinematics);

        // Copy leaves the list of figures, whose paste row adds the copy; delete removes it.
        click(view(R.id.prop_copy));
        assertEquals(Panels.PANEL.PRESENT, editor.mPanels.currentPanel());
        click(listRow(R.id.scene_fragment, 0).getChildAt(0));
        assertEquals(3, frame.getUnits().size());
        click(listRow(R.id.scene_fragment, 3).getChildAt(0));
        Unit copy = editor.mStickmanView.getActiveUnit().get();
        assertNotEquals(man, copy);
        click(view(R.id.prop_delete));
        assertEquals(2, frame.getUnits().size());
        assertFalse(frame.getUnits().contains(copy));
    }

    @Test
    public void unitPanelSetsAFaceStatesAndAFrameByFrameAnimation() throws Exception {
        Fixtures.customItem("two", HEAD, HEAD + HEAD.replace("head.png", "limb.png").replace("/>", " state=\"1\"/>"));
        Scene scene = Fixtures.newScene();
        scene.addFrame();
        Fixtures.insert(scene, "@:two", 200, 200);
        open(false);
        Unit two = scene.currentFrame().getUnits().get(0);
        click(editor.mEdit);
        pick(two);

        // Face: a picture from the gallery, cut by the crop screen, becomes the figure's face.
        click(view(R.id.prop_face));
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.face_method_albums));
        ShadowActivity shadow = shadowOf(editor);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = new File(editor.getFilesDir(), "face.png");
        try (FileOutputStream os = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(VectorCropActivity2.class.getName(), crop.getComponent().getClassName());
        Bundle cut = new Bundle();
        cut.putString("path", picture.getPath());
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("edge_bundle", cut));
        idle(0);
        assertNotEquals(-1, two.getFaceId());
        assertTrue(scene.faces().findFaceById(two.getFaceId()) != null);

        // States: the second state of the list is put on the figure.
        click(view(R.id.prop_set_states));
        ListView states = (ListView) view(R.id.prop_states_list);
        assertEquals(3, states.getCount());
        states.performItemClick(states.getChildAt(1), 1, 1);
        idle(0);
        assertEquals(1, two.getAssetsState());

        // The last row sets up a frame-by-frame animation over a range of frames.
        states.performItemClick(states.getChildAt(2), 2, 2);
        idle(0);
        View animation = dialogView("animate");
        click(animation.findViewById(R.id.automatic_animation));
        click(animation.findViewById(R.id.automatic_animation_range));
        click(dialogView("fbf").findViewById(R.id.range_ok));
        click(animation.findViewById(R.id.ok));
        FBFAnimation fbf = scene.mUnitAnimations.get(two.getName());
        assertEquals(0, fbf.startFrame);
        assertEquals(1, fbf.endFrame);
    }

    @Test
    public void unitPanelEditsASpeechBubbleAndAMask() throws Exception {
        Scene scene = twoFigures();
        Frame frame = scene.currentFrame();
        Unit robot = frame.getUnits().get(1);
        open(false);
        // The common pack's square and speech bubble are offered with every pack.
        click(editor.mInsert);
        click(rowWithText(R.id.items_fragment, "Stickman"));
        assertTrue(listTexts(R.id.items_fragment).containsAll(Arrays.asList("Square", "Speech bubble")));
        click(rowWithText(R.id.items_fragment, "Speech bubble"));
        SpeechBubble bubble = (SpeechBubble) frame.getUnits().get(2);
        // The square, the app's one mask figure, over the robot's head (its circle's centre).
        Unit square = Fixtures.insert(scene, "common:square", robot.getBasePoint().x, robot.getBasePoint().y - 65);

        click(editor.mEdit);
        pick(bubble);
        click(view(R.id.prop_set_text));
        AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) text.findViewById(R.id.bubble_text)).setText("Hi");
        assertEquals("Hi", bubble.getText());
        click(text.findViewById(R.id.bubble_color));
        View picker = dialogView("main.text_color");
        click(picker.findViewById(R.id.white));
        View wheel = picker.findViewById(R.id.picker);
        // A tap on the colour ring, without moving along it, confirms the colour.
        tap(wheel, 0, wheel.getWidth() / 2f, wheel.getHeight() * 0.05f);
        idle(0);
        assertEquals(Color.WHITE, bubble.getColor());
        click(text.findViewById(R.id.bubble_font));
        click(rowWithText(dialogView("font"), "serif"));
        assertEquals("serif", bubble.getTypeface());
        click(text.getButton(AlertDialog.BUTTON_POSITIVE));
        // With nothing selected, the bubble's nine-patch shows, and the square over the robot.
        swipe(editor.mStickmanView, 20, 20, 20, 20);
        assertEquals(0xfffff59d, colourAt(bubble.getBasePoint().x + 4, bubble.getBasePoint().y + 45));
        float x = square.getBasePoint().x + 9, y = square.getBasePoint().y + 9;
        assertEquals(0xff00acc1, colourAt(x, y));

        // Mask turns the square into a mask and back; a long press makes it one and opens the
        // mask dialog, whose "above" choice is kept. Hiding those below erases the robot under it.
        pick(square);
        // It has no head point, so no face can go on it.
        assertEquals(View.GONE, view(R.id.prop_face).getVisibility());
        View mask = view(R.id.prop_set_mask);
        click(mask);
        assertEquals(Masks.MODE.HIDE_BELOW, scene.mMasks.getMode(square));
        assertEquals(Color.WHITE, colourAt(x, y));
        click(mask);
        assertEquals(Masks.MODE.NO, scene.mMasks.getMode(square));
        longPress(mask);
        assertEquals(Masks.MODE.HIDE_BELOW, scene.mMasks.getMode(square));
        Dialog maskDialog = ShadowDialog.getLatestDialog();
        click(maskDialog.findViewById(R.id.advanced_mask_above));
        assertEquals(Masks.MODE.HIDE_ABOVE, scene.mMasks.getMode(square));
        assertEquals(0xff616161, colourAt(x, y));

        // With another mask on the frame, as a saved scene may hold, a long press leaves the
        // square as it is and opens nothing.
        scene.mMasks.setMode(square, Masks.MODE.NO);
        scene.mMasks.setMode(bubble, Masks.MODE.HIDE_BELOW);
        longPress(mask);
        assertEquals(Masks.MODE.NO, scene.mMasks.getMode(square));
        assertTrue(ShadowDialog.getLatestDialog() == maskDialog);
    }

    @Test
    public void unitPanelTweensCopiesAClipAndEditsACustomItem() throws Exception {
        Fixtures.customItem("bot");
        Scene scene = Fixtures.newScene();
        for (int i = 0; i < 3; i++) {
            scene.addFrame();
        }
        Fixtures.insert(scene, "@:bot", 200, 200);
        open(false);
        // The bot raises its hand on the first frame.
        UPoint hand = scene.currentFrame().getUnits().get(0).findPointById(4);
        drag(hand.x, hand.y, hand.x, hand.y - 40);
        float[] raised = offset(scene, 0), down = offset(scene, 3);
        // Edit opens the unit panel of the figure just posed.
        click(editor.mEdit);
        assertEquals(Panels.PANEL.UNIT, editor.mPanels.currentPanel());

        // Tween over all four frames with the default easing puts frame 2 between the ends.
        click(view(R.id.prop_tween));
        click(dialogView("tween").findViewById(R.id.range_ok));
        click(dialogView("easing").findViewById(R.id.easing_ok));
        float[] between = offset(scene, 1);
        assertTrue(between[1] < down[1] - 1 && between[1] > raised[1] + 1);

        // The motion of frames 1-2 copied as a clip onto frames 3-4.
        click(view(R.id.prop_clip));
        movePin(dialogView("range"), 3, 1);
        click(dialogView("range").findViewById(R.id.range_ok));
        idle(500);
        movePin(dialogView("range"), 0, 2);
        click(dialogView("range").findViewById(R.id.range_ok));
        assertArrayEquals(raised, offset(scene, 2), 0.01f);
        assertArrayEquals(between, offset(scene, 3), 0.01f);

        // A user-made item opens in the item editor, for its pictures only.
        click(view(R.id.prop_edit_custom));
        ShadowActivity.IntentForResult edit = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(SkeletonActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertTrue(edit.intent.getBooleanExtra("bitmaps_only", false));
        assertEquals(42, edit.requestCode);
    }

    @Test
    public void undoesEachKindOfChangeAndSetsSceneProperties() throws Exception {
        Scene scene = twoFigures();
        open(false);
        assertFalse(editor.mUndoBtn.isEnabled());
        List<String> start = Fixtures.describe(scene);
        UPoint hand = scene.currentFrame().getUnits().get(0).findPointById(4);
        drag(hand.x, hand.y, hand.x, hand.y - 30);
        click(editor.mUndoBtn);
        assertEquals(start, Fixtures.describe(scene));

        click(editor.mFrames);
        click(view(R.id.frame_ops_add));
        click(editor.mUndoBtn);
        assertEquals(1, scene.getFramesNumber());

        click(editor.mInsert);
        click(rowWithText(R.id.items_fragment, "Stickman"));
        click(rowWithText(R.id.items_fragment, "kid"));
        assertEquals(3, scene.currentFrame().getUnits().size());
        click(editor.mUndoBtn);
        assertEquals(start, Fixtures.describe(scene));

        // Scene properties: another size and speed, taken back by undo.
        int size = scene.mSize.id, speed = scene.mInterframesNum;
        sidebar(R.id.main_sidebar_props);
        AlertDialog props = ShadowAlertDialog.getLatestAlertDialog();
        Spinner sizes = props.findViewById(R.id.scene_props_size), speeds = props.findViewById(R.id.scene_props_speed);
        sizes.setSelection((sizes.getSelectedItemPosition() + 1) % sizes.getCount());
        speeds.setSelection((speeds.getSelectedItemPosition() + 1) % speeds.getCount());
        int newSize = (int) sizes.getSelectedItem();
        click(props.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(newSize, scene.mSize.id);
        assertNotEquals(speed, scene.mInterframesNum);
        click(editor.mUndoBtn);
        assertEquals(size, scene.mSize.id);
        assertEquals(speed, scene.mInterframesNum);
        assertFalse(editor.mUndoBtn.isEnabled());
    }

    @Test
    public void savesUnderAName() throws Exception {
        twoFigures();
        open(false);
        List<Intent> saved = new ArrayList<>();
        LocalBroadcastManager.getInstance(editor).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.add(intent);
            }
        }, new IntentFilter("action_saved"));
        sidebar(R.id.main_sidebar_save);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("my scene");
        click(dialog.getActionButton(DialogAction.POSITIVE));
        until(() -> !saved.isEmpty());
        File archive = new File(StickmanApp.getSaveArchiveName("my_scene"));
        assertTrue(archive.exists());
        assertEquals("my scene", scene().mLastSavedName);

        // The saved icon shows the whole frame: the stickman's red head, at a third of the
        // scene's width, is drawn at a third of the icon's width.
        Bitmap icon;
        try (ZipFile zip = new ZipFile(archive)) {
            icon = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("thumb_big.png")));
        }
        int sum = 0, count = 0;
        for (int x = 0; x < icon.getWidth(); x++) {
            for (int y = 0; y < icon.getHeight(); y++) {
                int c = icon.getPixel(x, y);
                if (Color.red(c) > 150 && Color.green(c) < 100 && Color.blue(c) < 100) {
                    sum += x;
                    count++;
                }
            }
        }
        assertEquals(icon.getWidth() / 3f, sum / (float) count, icon.getWidth() / 20f);
    }

    @Test
    public void nameDialogRejectsAnIllegalName() throws Exception {
        twoFigures();
        open(false);
        sidebar(R.id.main_sidebar_save);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View ok = dialog.getActionButton(DialogAction.POSITIVE);
        assertTrue(ok.isEnabled());
        dialog.getInputEditText().setText("my/scene");
        assertEquals(editor.getString(com.lansatro.commons.R.string.illegal_symbols), dialog.getInputEditText().getError().toString());
        assertFalse(ok.isEnabled());
        dialog.getInputEditText().setText("my scene");
        assertTrue(ok.isEnabled());
    }

    @Test
    public void playsAPartAndOpensTheSidebarScreens() throws Exception {
        twoFigures(3);
        open(false);
        ShadowActivity shadow = shadowOf(editor);
        click(editor.mAnimate);
        Intent play = shadow.getNextStartedActivity();
        assertEquals(FullPreviewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra("start_index", -1));
        assertEquals(2, play.getIntExtra("end_index", -1));
        until(() -> new File(StickmanApp.getSaveArchiveName("aaa_autosaved")).exists());

        // A long press asks for the part to play, and plays only that.
        longPress(editor.mAnimate);
        assertNull(shadow.getNextStartedActivity());
        movePin(dialogView("play"), 0, 1);
        click(dialogView("play").findViewById(R.id.range_ok));
        Intent part = shadow.getNextStartedActivity();
        assertEquals(FullPreviewActivity.class.getName(), part.getComponent().getClassName());
        assertEquals(1, part.getIntExtra("start_index", -1));
        assertEquals(2, part.getIntExtra("end_index", -1));
        assertNull(shadow.getNextStartedActivity());

        sidebar(R.id.main_sidebar_settings);
        assertEquals(Settings.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        sidebar(R.id.main_sidebar_audio);
        assertEquals(SoundMakerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        sidebar(R.id.main_sidebar_bg);
        assertEquals(BgAnimatorActivity2.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        sidebar(R.id.main_sidebar_camera);
        assertEquals(CameraAnimatorActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        sidebar(R.id.main_sidebar_varspeeds);
        Intent speeds = shadow.getNextStartedActivity();
        assertEquals(FullPreviewActivity.class.getName(), speeds.getComponent().getClassName());
        assertTrue(speeds.getBooleanExtra("varspeeds", false));
        sidebar(R.id.main_sidebar_constr);
        assertEquals(EditorLandingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        sidebar(R.id.main_sidebar_tutorials);
        click(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.do_watch_tut_1));
        Intent help = shadow.getNextStartedActivity();
        assertEquals(HtmlTutorial.class.getName(), help.getComponent().getClassName());
        assertEquals("editor_tutorial_en", help.getStringExtra("tut_extra"));
        // With the user's age given before, share opens at once.
        PrefUtils.writeInt("userAge", 30);
        sidebar(R.id.main_sidebar_share);
        assertTrue(editor.getSupportFragmentManager().findFragmentByTag("share") instanceof ShareFragment);
    }

    @Test
    public void firstLaunchRunsTheTutorial() throws Exception {
        Scene scene = twoFigures(4);
        open(true);
        assertEquals(View.GONE, editor.mControls.getVisibility());
        assertEquals(View.GONE, editor.mFramesContainer.getVisibility());
        assertEquals(View.GONE, editor.mFragmentCont.getVisibility());
        assertFalse(editor.mStickmanView.mUseHandlers);

        // Six moves of a hand bring back the frames bar, with a hint on the next-frame button.
        UPoint hand = scene.currentFrame().getUnits().get(0).findPointById(4);
        for (int i = 0; i < 6; i++) {
            drag(hand.x, hand.y, hand.x + 5, hand.y - 5);
        }
        idle(300);
        assertEquals(View.VISIBLE, editor.mFramesContainer.getVisibility());
        tapThroughHint(editor.mDualNav.mNextFrame);
        assertEquals(1, scene.getCurrentIndex());

        // Near the last frames only Play comes back, with a hint on it; a tap on it plays the
        // cartoon and ends the tutorial.
        idle(1000);
        assertEquals(View.VISIBLE, editor.mAnimate.getVisibility());
        assertEquals(View.INVISIBLE, editor.mInsert.getVisibility());
        tapThroughHint(editor.mAnimate);
        Intent play = shadowOf(editor).getNextStartedActivity();
        assertEquals(FullPreviewActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("autoexit", false));
        idle(1000);
        assertTrue(PrefUtils.getBoolean("simple_tutorial", false));
    }

    @Test
    public void gridLinesAreTranslucentAndEveryFourthIsDarker() throws Exception {
        Scene scene = twoFigures();
        StickmanApp.getSettings().mShowGrid = true;
        try {
            open(false);
            StickmanView view = editor.mStickmanView;
            Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(shot));
            view.draw(new Canvas(shot));
            int cell = scene.mSize.w / 30;
            assertTrue(darkest(shot, view, 4 * cell, cell) < darkest(shot, view, 3 * cell, cell) - 20);
            assertTrue(darkest(shot, view, 3 * cell, cell) > 225);
        } finally {
            StickmanApp.getSettings().mShowGrid = false;
        }
    }

    // ---------------------------------------------------------------------------------------

    /** Picks the figure from the list of the frame's figures, which lists them in frame order. */
    private void pick(Unit unit) {
        assertEquals(Panels.PANEL.PRESENT, editor.mPanels.currentPanel());
        click(listRow(R.id.scene_fragment, unit.getOwnFrame().getUnits().indexOf(unit) + 1).getChildAt(0));
        assertEquals(unit, editor.mStickmanView.getActiveUnit().get());
    }

    /** The hand of the frame's first figure, relative to the figure's base. */
    private static float[] offset(Scene scene, int frame) {
        Unit unit = scene.getFrameByIndex(frame).getUnits().get(0);
        return new float[] {unit.findPointById(4).x - unit.getBasePoint().x, unit.findPointById(4).y - unit.getBasePoint().y};
    }

    /** Drags a thumb of a range dialog's bar from one frame mark to another. */
    private static void movePin(View dialog, int from, int to) {
        View bar = dialog.findViewById(R.id.range_bar2);
        Scene scene = scene();
        float r = 12 * bar.getResources().getDisplayMetrics().density;
        float step = (bar.getWidth() - 2 * r) / (scene.getFramesNumber() - 1), y = bar.getHeight() / 2f;
        swipe(bar, r + from * step, y, r + to * step, y);
    }

    /** Opens the sidebar, unless open, and taps an entry of it. */
    private void sidebar(int id) {
        if (!editor.mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            click(editor.mNavBtn);
            // The frames the screen would draw meanwhile slide the drawer in.
            for (int i = 0; i < 30; i++) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                editor.mDrawerLayout.computeScroll();
            }
            idle(0);
        }
        click(view(id));
        idle(300);
    }

    /** Taps the shown full-screen hint where it points at the view. */
    private void tapThroughHint(View target) {
        FullscreenHint hint = editor.mFullscreenHint;
        assertEquals(View.VISIBLE, hint.getVisibility());
        int[] at = new int[2], from = new int[2];
        target.getLocationOnScreen(at);
        hint.getLocationOnScreen(from);
        tap(hint, 0, at[0] - from[0] + target.getWidth() / 2f, at[1] - from[1] + target.getHeight() / 2f);
        idle(0);
        assertEquals(View.GONE, hint.getVisibility());
    }

    /** The darkest grey of the pixels about a vertical grid line at scene x, a cell below the top. */
    private static int darkest(Bitmap shot, StickmanView view, float x, float y) {
        float[] p = {x, y};
        view.mMatrix.mapPoints(p);
        int min = 255;
        for (int dx = -3; dx <= 3; dx++) {
            min = Math.min(min, Color.red(shot.getPixel(Math.round(p[0]) + dx, Math.round(p[1]))));
        }
        return min;
    }

    /** The colour the editor's canvas shows at a scene point. */
    private int colourAt(float x, float y) {
        StickmanView view = editor.mStickmanView;
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        float[] p = {x, y};
        view.mMatrix.mapPoints(p);
        return shot.getPixel(Math.round(p[0]), Math.round(p[1]));
    }

    private View dialogView(String tag) {
        return ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private View view(int id) {
        return editor.findViewById(id);
    }

    private static Scene scene() {
        return SceneManager.getInstance().getCurrentScene();
    }

    private static Scene twoFigures() throws Exception {
        return twoFigures(1);
    }

    /** A scene of some frames with the stickman on the left and the robot on the right. */
    private static Scene twoFigures(int frames) throws Exception {
        Scene scene = Fixtures.newScene();
        for (int i = 1; i < frames; i++) {
            scene.addFrame();
        }
        Fixtures.insert(scene, "stickman:stickman", scene.mSize.w / 3f, scene.mSize.h / 2f);
        Fixtures.insert(scene, "sample.pack:robot", scene.mSize.w * 2 / 3f, scene.mSize.h / 2f);
        return scene;
    }

    /** Starts the editor with the intent LandingActivity's MAKE path builds. */
    private void open(boolean firstLaunch) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainEditor.class);
        intent.putExtra(MainEditor.EXTRA_FIRST_LAUNCH, firstLaunch);
        controller = Robolectric.buildActivity(MainEditor.class, intent).setup();
        editor = controller.get();
        idle(0);
    }

    /** Lets the catalogue's queue and the main looper run, then time pass. */
    private static void idle(long ms) {
        Fixtures.awaitQueue();
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(ms + 20, TimeUnit.MILLISECONDS);
        Fixtures.awaitQueue();
        ShadowLooper.idleMainLooper();
    }

    private static void click(View v) {
        assertTrue(v + " is not shown", v.isShown());
        v.performClick();
        idle(0);
    }

    /** The row at a position of the list inside a panel's fragment, scrolled into view. */
    private ViewGroup listRow(int fragmentId, int position) {
        RecyclerView list = findList(editor.getSupportFragmentManager().findFragmentById(fragmentId).getView());
        list.scrollToPosition(position);
        idle(0);
        return (ViewGroup) list.getLayoutManager().findViewByPosition(position);
    }

    /** The row of a panel's list that shows the text, scrolled into view. */
    private View rowWithText(int fragmentId, String text) {
        return rowWithText(editor.getSupportFragmentManager().findFragmentById(fragmentId).getView(), text);
    }

    private static View rowWithText(View root, String text) {
        RecyclerView list = findList(root);
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            list.scrollToPosition(pos);
            idle(0);
            View row = list.getLayoutManager().findViewByPosition(pos);
            ArrayList<View> found = new ArrayList<>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View v : found) {
                if (text.equals(((TextView) v).getText().toString())) return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts of all rows of a panel's list, scrolled through. */
    private List<String> listTexts(int fragmentId) {
        RecyclerView list = findList(editor.getSupportFragmentManager().findFragmentById(fragmentId).getView());
        List<String> texts = new ArrayList<>();
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            list.scrollToPosition(pos);
            idle(0);
            dump(list.getLayoutManager().findViewByPosition(pos), texts);
        }
        return texts;
    }

    private static void dump(View v, List<String> texts) {
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** Types into the search row's dialog and waits for the list to show what it found. */
    private void search(String text) {
        click(rowWithText(R.id.items_fragment, "Search"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        idle(600);
        dialog.dismiss();
    }

    /** A long press on a row and a tap on an entry of the menu it opens. */
    private static void contextMenu(View row, String entry) {
        assertTrue(row.performLongClick());
        idle(0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                idle(0);
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    /** Waits, up to 5 s, for work on other threads to make the condition true. */
    private static void until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }


    /** A finger put down on scene point (x0, y0) of the canvas, moved to (x1, y1) and lifted. */
    private void drag(float x0, float y0, float x1, float y1) {
        float[] p = {x0, y0, x1, y1};
        editor.mStickmanView.mMatrix.mapPoints(p);
        swipe(editor.mStickmanView, p[0], p[1], p[2], p[3]);
    }

    /** A finger put down on a view at (x0, y0), moved to (x1, y1) and lifted, in view pixels. */
    private static void swipe(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
        idle(0);
    }

    /**
     * One finger held at (x, y), a second put down at (x1, y1) and moved in steps to (x2, y2),
     * then both lifted.
     */
    private static void pinch(View v, float x, float y, float x1, float y1, float x2, float y2) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x1, y1);
        double r1 = Math.hypot(x1 - x, y1 - y), r2 = Math.hypot(x2 - x, y2 - y);
        double a1 = Math.atan2(y1 - y, x1 - x), a2 = Math.atan2(y2 - y, x2 - x);
        for (int i = 1; i <= 10; i++) {
            double r = r1 + (r2 - r1) * i / 10, a = a1 + (a2 - a1) * i / 10;
            touch(v, MotionEvent.ACTION_MOVE, x, y, (float) (x + r * Math.cos(a)), (float) (y + r * Math.sin(a)));
        }
        touch(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x2, y2);
        touch(v, MotionEvent.ACTION_UP, x, y);
        idle(0);
    }

    /** A finger put down and lifted 50 ms later at (x, y) of a view, from time t (0: now). */
    private static void tap(View v, long t, float x, float y) {
        t = t > 0 ? t : SystemClock.uptimeMillis();
        touchAt(v, t, t, MotionEvent.ACTION_DOWN, x, y);
        touchAt(v, t, t + 50, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
    }

    /** A finger held on the middle of a view past the long-press time, then lifted. */
    private static void longPress(View v) {
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
        idle(0);
    }

    private static float[] values(android.graphics.Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        return v;
    }

    private static void touch(View v, int action, float... xy) {
        touchAt(v, 0, 0, action, xy);
    }

    private static void touchAt(View v, long down, long time, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down > 0 ? down : now, time > 0 ? time : now, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
