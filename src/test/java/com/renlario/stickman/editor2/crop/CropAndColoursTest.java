/*
 * Drives the photo-crop screen under Robolectric with native graphics, so real pixels can be read.
 * Each test writes a green PNG, opens the crop from its launch intent and traces an outline with
 * touch events. It applies the outline to reach the border step and then works with that step's
 * palette. One test checks the returned bundle and the colours of the cut picture; the other adds
 * a colour through the picker dialog and removes it with a long press. The controller and activity
 * fields carry the screen from the helper into the test and into the teardown, which runs after
 * every test.
 */
package com.renlario.stickman.editor2.crop;

import static com.renlario.stickman.Fixtures.findList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.lansatro.fingerpaint.R;
import com.renlario.stickman.editor2.holocolorpicker.PaletteFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Cutting a bone picture out of a photo in VectorCropActivity2, started as FingerPaint starts it,
 * and the colour palette and picker of its border step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class CropAndColoursTest {

    /**
     * Set by cutOutlineOfGreenPhoto; stays null when a test fails before the activity is built,
     * which the teardown checks.
     */
    private ActivityController<VectorCropActivity2> controller;
    private VectorCropActivity2 crop;

    /** Stops the screen, so its palette and itself leave the shared EventBus. */
    @After
    public void closeCrop() {
        // Runs the activity through pause, stop and destroy so its shutdown callbacks run before
        // the next test builds another screen.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void outlinedPartOfAPhotoComesBackAsABonePictureInThePickedBorderColour() throws Exception {
        RecyclerView palette = cutOutlineOfGreenPhoto();
        cell(palette, 15).performClick();   // #3D3DFF
        // The second apply finishes the border step and sets the activity result.
        crop.findViewById(R.id.vector_apply).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Bundle b = shadowOf(crop).getResultIntent().getBundleExtra("edge_bundle");
        // 7 and 100 go into launchIntent in the helper and are expected back unchanged as edge id
        // and edge length.
        assertEquals(7, b.getInt("edge_id"));
        assertEquals(100f, b.getFloat("edge_length"), 0);
        Bitmap picture = BitmapFactory.decodeFile(b.getString("path"));
        // Collects every distinct pixel value: green must come from the photo inside the outline,
        // the picked colour from the border, and red, the palette's first default colour, must not
        // appear.
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                colours.add(picture.getPixel(x, y));
            }
        }
        assertTrue(colours.contains(Color.GREEN));
        assertTrue(colours.contains(0xff3d3dff));
        assertFalse(colours.contains(Color.RED));
        // The pads place the edge start inside the picture.
        assertTrue(b.getFloat("xpad") > 0 && b.getFloat("xpad") < picture.getWidth());
        assertTrue(b.getFloat("ypad") > 0 && b.getFloat("ypad") < picture.getHeight());
    }

    @Test
    public void pickedColourJoinsThePaletteAndALongPressDeletesThePressedColour() throws Exception {
        RecyclerView palette = cutOutlineOfGreenPhoto();
        PaletteFragment fragment = (PaletteFragment) crop.getSupportFragmentManager().findFragmentById(R.id.color_frag);
        // The count includes the trailing "+" cell, so count - 1 is its position.
        int count = palette.getAdapter().getItemCount();

        // "+" opens the picker; a tap on the left of its wheel picks that colour.
        cell(palette, count - 1).performClick();
        idle();
        DialogFragment picker = (DialogFragment) crop.getSupportFragmentManager().findFragmentByTag("color_picker");
        ColorPicker wheel = picker.getView().findViewById(R.id.picker);
        // The touch lands at 10% of the wheel's width and half its height; the down-up pair picks
        // a colour, and the assertions below expect the dialog gone afterwards.
        touch(wheel, MotionEvent.ACTION_DOWN);
        touch(wheel, MotionEvent.ACTION_UP);
        idle();
        int picked = wheel.getColor();
        assertFalse(picker.isAdded());
        // The picked colour is inserted as a new cell at position 0, pushing the defaults one
        // place down, and becomes the fragment's current colour.
        assertEquals(count + 1, palette.getAdapter().getItemCount());
        assertEquals(picked, fragment.mCurrentColor);
        assertEquals(picked, ((ColorDrawable) cell(palette, 0).getBackground()).getColor());

        // Select the first default colour, then long-press the picked one: it goes, red stays.
        cell(palette, 1).performClick();
        assertEquals(Color.RED, fragment.mCurrentColor);
        cell(palette, 0).performLongClick();
        idle();
        // Back to the original count, with position 0 holding the first default, red, again.
        assertEquals(count, palette.getAdapter().getItemCount());
        assertEquals(Color.RED, ((ColorDrawable) cell(palette, 0).getBackground()).getColor());
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Opens the crop on a 200x100 green photo, draws an outline around its middle and applies it;
     * returns the palette of the border step.
     */
    private RecyclerView cutOutlineOfGreenPhoto() throws Exception {
        // Written as a lossless PNG so the decoded photo stays exactly Color.GREEN, which the
        // first test looks for in the result.
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "photo.png");
        Bitmap green = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream os = new FileOutputStream(photo)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // setup() runs create, start, post-create, resume and visible, so the crop view has a
        // measured size before the outline is scaled to it.
        controller = Robolectric.buildActivity(VectorCropActivity2.class,
                VectorCropActivity2.launchIntent(app, Uri.fromFile(photo), 100, null, 7, 1)).setup();
        crop = controller.get();
        // Runs posted work so the crop fragment is attached and laid out before its size is read.
        idle();
        View cropView = ((ViewGroup) crop.findViewById(R.id.crop_fragment_container)).getChildAt(0);
        float w = cropView.getWidth(), h = cropView.getHeight();
        // Fractions of the view size: a square from 30% to 70% on both axes. The last point
        // repeats the fourth, so the ACTION_UP lands where the last move ended.
        float[][] outline = {{.3f, .3f}, {.7f, .3f}, {.7f, .7f}, {.3f, .7f}, {.3f, .7f}};
        for (int i = 0; i < outline.length; i++) {
            // The first point becomes ACTION_DOWN, the last ACTION_UP, and those between
            // ACTION_MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == outline.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, action, outline[i][0] * w, outline[i][1] * h, 0);
            cropView.dispatchTouchEvent(e);
            e.recycle();
        }
        // The first apply turns the outline into the cut and moves on to the border step, whose
        // palette is returned.
        crop.findViewById(R.id.vector_apply).performClick();
        idle();
        return findList(crop.getSupportFragmentManager().findFragmentById(R.id.color_frag).getView());
    }

    /**
     * RecyclerView lays out only rows near the visible area, so it scrolls and idles before asking
     * the layout manager; the result is null if the row is still not laid out.
     */
    private static View cell(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Touches at 10% of the width and half the height, on the left side of the view.
     */
    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() * .1f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Runs everything due on the main looper, so posted layout, fragment and dialog work has
     * happened before the next step.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

}
