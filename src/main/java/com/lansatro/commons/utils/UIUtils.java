package com.lansatro.commons.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class UIUtils {
    private static final float DISABLED_ALPHA = 0.4f;

    /*
     * Toasts may be requested from any thread; they are always shown from the main looper.
     */

    public static void niceToast(String msg) {
        niceToast(StaticContextHolder.mCtx, msg, Toast.LENGTH_SHORT);
    }

    public static void niceToast(int resId) {
        niceToast(StaticContextHolder.mCtx, resId, Toast.LENGTH_SHORT);
    }

    public static void niceToast(Context context, int resId, int duration) {
        niceToast(context, context.getString(resId), duration);
    }

    public static void niceToast(final Context context, final String msg, final int duration) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, duration).show());
    }

    /**
     * Disabled views are also dimmed.
     */
    public static void setButtonEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : DISABLED_ALPHA);
    }

    /**
     * Removes the title bar. Call after super.onCreate and before setContentView.
     */
    public static void basicWindowSetup(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    /**
     * Hides the status and navigation bars when the window gains focus; they come back with a
     * swipe from the edge.
     */
    public static void makeFullScreen(boolean hasFocus, Activity activity) {
        if (!hasFocus) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
