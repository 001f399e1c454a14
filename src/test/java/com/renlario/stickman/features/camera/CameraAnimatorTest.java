/*
 * Opens the camera animator the way the editor's sidebar does, by taking the intent the editor
 * starts and launching CameraAnimatorActivity with it. On a five-frame scene it drags the camera
 * on the first frame, tweens over all frames through the range dialog, and checks that the camera
 * shift falls evenly from frame 0 to frame 4. It then checks that one undo sets every frame's
 * camera move back to zero.
 */
package com.renlario.stickman.features.camera;

import static com.renlario.stickman.Fixtures.insert;
import static com.renlario.stickman.Fixtures.newScene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;

import com.appyvet.materialrangebar.RangeBar;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.features.editor.MainEditor;
import com.renlario.stickman.units.Scene;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The camera animator as the editor's sidebar opens it. */
@RunWith(RobolectricTestRunner.class)
public class CameraAnimatorTest {

    /**
     * Sends one event to the window's root, using window coordinates, so the view under the finger
     * receives it. Down time and event time are both the current time.
     */
    private static void touch(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragAndTweenSetTheCameraOfEveryFrameInTheRangeAndUndoRestoresIt() throws Exception {
        Scene scene = newScene();
        insert(scene, "stickman:stickman", 200, 200);
        for (int i = 0; i < 4; i++) {
            // Five frames in all, indices 0 to 4.
            scene.addFrame();
        }
        MainEditor editor = Robolectric.buildActivity(MainEditor.class).setup().get();
        editor.findViewById(R.id.main_sidebar_camera).performClick();
        // Lets the sidebar's click handler run so that the editor starts the camera activity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent intent = shadowOf(editor).getNextStartedActivity();
        CameraAnimatorActivity camera = Robolectric.buildActivity(CameraAnimatorActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        // on the first frame (the current one) the camera is dragged 40 px to the right
        View root = camera.getWindow().getDecorView();
        int[] at = new int[2];
        camera.mCameraView.getLocationInWindow(at);
        // The centre of the camera view, in window coordinates.
        float x = at[0] + camera.mCameraView.getWidth() / 2f, y = at[1] + camera.mCameraView.getHeight() / 2f;
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        touch(root, MotionEvent.ACTION_MOVE, x + 20, y);
        touch(root, MotionEvent.ACTION_MOVE, x + 40, y);
        touch(root, MotionEvent.ACTION_UP, x + 40, y);
        float shift = scene.getFrameByIndex(0).mCameraMove.translate[0];
        // The 40 px screen drag, divided by mDefaultMultiplier, gives the scene shift; frame 1 is
        // still untouched.
        assertEquals(40 / camera.mCameraView.mDefaultMultiplier, shift, 0.01f);
        assertEquals(0, scene.getFrameByIndex(1).mCameraMove.translate[0], 0);

        // tween over frames 1 to 5
        camera.mTween.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment range = (DialogFragment) camera.getSupportFragmentManager().findFragmentByTag("range");
        ((RangeBar) range.getDialog().findViewById(R.id.range_bar2)).setRangePinsByValue(1, 5);
        ShadowLooper.idleMainLooper();
        range.getDialog().findViewById(R.id.range_ok).performClick();
        for (int i = 0; i <= 4; i++) {
            // The shift falls off linearly: frame 0 keeps it whole, frame 2 has half, and frame 4
            // has none.
            assertEquals(shift * (4 - i) / 4, scene.getFrameByIndex(i).mCameraMove.translate[0], 0.01f);
        }

        assertTrue(camera.mUndo.isEnabled());
        // One undo clears the camera on every frame, frame 0 included.
        camera.mUndo.performClick();
        for (int i = 0; i <= 4; i++) {
            assertTrue(scene.getFrameByIndex(i).mCameraMove.isZero());
        }
    }
}
