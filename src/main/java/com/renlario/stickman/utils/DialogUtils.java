/*
 * Builds the app's dialogs with the material dialogs library in a grey theme with white text: a
 * generic error dialog, a privacy consent dialog and a packs offer. It also has a helper that runs
 * a piece of code only once per id.
 */
package com.renlario.stickman.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.StickmanApp;
import com.lansatro.commons.utils.EnvUtils;

public class DialogUtils {
    /**
     * Name of the preferences file in which oneShot records the ids that have already run.
     */
    private static final String DIALOG_UTILS = "dialog_utils";

    /**
     * Runs r and records dialogId only if the id is not yet stored, and returns whether it ran.
     * The id is written after r returns, so an exception from r leaves it unrecorded and r will
     * run again next time. Any stored value under the id counts as done.
     */
    public static boolean oneShot(Context context, String dialogId, Runnable r) {
        SharedPreferences sp = context.getSharedPreferences(DIALOG_UTILS, Context.MODE_PRIVATE);
        if (sp.contains(dialogId))
            return false;
        r.run();
        sp.edit().putBoolean(dialogId, true).apply();
        return true;
    }

    /**
     * A null title becomes the generic error string. With prependVersion the title gets a full or
     * free version prefix, full when any purchase row exists. onClose runs on every dismissal,
     * whether by the OK button or otherwise, and may be null.
     */
    public static void showGeneralErrorDialog(final Activity a, final String body, @Nullable String title, final Runnable onClose, boolean prependVersion) {
        if (title == null) {
            title = a.getString(R.string.error);
        }
        if (prependVersion) {
            boolean isFull = DbUtils.isUnlocked(a, "");
            title = a.getString(isFull ? R.string.prepen_full_version : R.string.prepen_free_version) + title;
        }

        new MaterialDialog.Builder(a)
                .title(title)
                .content(body)
                .iconRes(android.R.drawable.stat_notify_error)
                .canceledOnTouchOutside(false)
                .backgroundColor(a.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(a.getResources().getColor(com.lansatro.fingerpaint.R.color.red))
                .positiveText(android.R.string.ok)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                })
                .dismissListener(dialog -> {
                    if (onClose != null) {
                        onClose.run();
                    }
                })
                .show();
    }

    /**
     * Agreeing turns on crash reporting and analytics. The neutral button opens the policy page in
     * a browser. Outside taps are ignored, and cancelling the dialog finishes the activity, so
     * leaving without agreeing closes the screen.
     */
    public static void showPrivacyDialog(@NonNull final Activity a) {
        final Spanned privacy = Html.fromHtml(a.getString(R.string.privacy_policy_summary));

        new MaterialDialog.Builder(a)
                .content(privacy)
                .iconRes(android.R.drawable.stat_notify_error)
                .backgroundColor(a.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(a.getResources().getColor(com.lansatro.commons.R.color.bright_green))
                .positiveText(R.string.i_agree)
                .onPositive((dialog, which) -> {
                    StickmanApp.sInstance.setCrashReporting(true);
                    StickmanApp.sInstance.setAnalytics(true);
                    dialog.dismiss();
                })
                .neutralColor(a.getResources().getColor(com.lansatro.commons.R.color.light_grey))
                .neutralText(R.string.privacy_policy)
                .onNeutral((dialog, which) -> {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://goo.gl/evAuLs"));
                    EnvUtils.startActivitySafely(a, browserIntent);
                })
                .canceledOnTouchOutside(false)
                .cancelListener(dialog -> {
                    a.finish();
                })
                .show();
    }

    /**
     * Shows the packs layout with an accept and a decline button whose handlers do nothing beyond
     * the library's own button handling.
     */
    public static void askIfUserWantsPacks(final Activity a) {
        new MaterialDialog.Builder(a)
                .customView(R.layout.dialog_ask_packs, true)
                .backgroundColor(a.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(a.getResources().getColor(com.lansatro.commons.R.color.bright_green))
                .positiveText(R.string.i_want)
                .onPositive((dialog, which) -> {
                })
                .negativeColor(a.getResources().getColor(com.lansatro.fingerpaint.R.color.red))
                .neutralText(R.string.no_thanks)
                .onNeutral((dialog, which) -> {
                })
                .show();
    }
}
