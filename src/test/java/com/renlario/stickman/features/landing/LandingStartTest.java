package com.renlario.stickman.features.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.utils.MarkerFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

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
