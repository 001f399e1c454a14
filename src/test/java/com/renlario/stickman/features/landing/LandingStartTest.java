package com.renlario.stickman.features.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.features.editor.MainEditor;
import com.renlario.stickman.units.manifest.Manifest;
import com.renlario.stickman.utils.MarkerFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The program's start: the launcher activity as a user opens it (after the intro), with the
 * licence server stand-in refusing. Also the README's start command, which writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandingStartTest {

    @Test
    public void startEndsInTheUnlicensedDialog() throws Exception {
        MarkerFile.writeMarker("intro_shown");
        ActivityController<LandingActivity> controller = Robolectric.buildActivity(LandingActivity.class).setup();
        LandingActivity activity = controller.get();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        DialogFragment licensing = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("licensing");
        assertTrue(licensing.getDialog().isShowing());
        // The stand-in server refuses: the unlicensed dialog offers Help and Quit.
        AlertDialog unlicensed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(unlicensed.isShowing());
        assertEquals(activity.getString(R.string.help), unlicensed.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Nothing passes the check: no panel was opened behind it.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("panel"));

        File shot = screenshot(activity.getWindow().getDecorView(), unlicensed.getWindow().getDecorView());
        System.out.println("Screenshot of the start: " + shot.getAbsolutePath());
        assertTrue(shot.length() > 0);

        unlicensed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadListsTheDemosAndOpensOneInTheEditor() throws Exception {
        LandingActivity activity = landing();
        RecyclerView list = openLoad(activity);

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("demo_stickman", ((TextView) list.getChildAt(0).findViewById(R.id.saved_label)).getText().toString());
        list.getChildAt(0).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MainEditor.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, SceneManager.getInstance().getCurrentScene().getFrames().size());
    }

    @Test
    public void longPressDeletesASavedScene() throws Exception {
        LandingActivity activity = landing();
        RecyclerView list = openLoad(activity);

        choose(list.getChildAt(0), activity.getString(R.string.delete));

        assertTrue(!new File(StickmanApp.getSaveArchiveName("demo_stickman")).exists());
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    /** The landing after the intro, the startup work (packs, demos) done; the licence dialog stays up. */
    private static LandingActivity landing() throws Exception {
        MarkerFile.writeMarker("intro_shown");
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        Manifest.getInstance().schedule(new Manifest.DummyTask()).blockingGet();
        return activity;
    }

    /** LOAD: the saved scenes panel, once its list shows. */
    private static RecyclerView openLoad(LandingActivity activity) throws Exception {
        activity.findViewById(R.id.load).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.rv_container)).getChildAt(0);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /** Long-presses the row and taps the context menu entry with this title. */
    private static void choose(View row, String title) throws Exception {
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds (background work posts back to it). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    private static File screenshot(View screen, View dialog) throws Exception {
        Bitmap bm = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        screen.draw(canvas);
        canvas.drawARGB(0x80, 0, 0, 0);
        canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
        dialog.draw(canvas);
        File out = new File("target/start-screenshot.png").getAbsoluteFile();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
