/*
 * Shows a two-step rating dialog once, on a set launch, and routes the answer either to a store
 * page or to a feedback email. maybeOffer counts calls in its own preferences file and calls show
 * on the third. show inflates one layout holding a main panel and two follow-up panels and swaps
 * between them as buttons are pressed, logging analytics events along the way.
 */
package com.renlario.stickman.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivel.animation.hero.maker.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.EnvUtils;

public class AppRater2 {

    private final static String PREF_NAME = "apprater";

    private final static String LAUNCH_COUNT = "launch_count";
    private final static String DONT_ASK = "dontask";

    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    /**
     * Counts each call as a launch and returns true only on the call that displays the dialog.
     * After that the dont-ask flag makes every later call return false before counting.
     */
    public static boolean maybeOffer(final Context context) {

        final SharedPreferences sp = context.getSharedPreferences(PREF_NAME, 0);

        if (sp.getBoolean(DONT_ASK, false)) {
            return false;
        }

        // Stored count plus this launch, so the first call yields 1 and the prompt fires when the
        // count reaches 3.
        long launch_count = sp.getLong(LAUNCH_COUNT, 0) + 1;

        final SharedPreferences.Editor editor = sp.edit();
        editor.putLong(LAUNCH_COUNT, launch_count);
        // Saved before the check so the count advances even when no dialog is shown.
        editor.apply();

        if (launch_count == LAUNCHES_UNTIL_PROMPT) {

            show(context);

            // Reuses the same editor; its earlier count write is already applied and stays.
            editor.putBoolean(DONT_ASK, true).apply();
            return true;
        }

        return false;
    }

    /**
     * Can be called directly to show the dialog regardless of the launch count or the dont-ask
     * flag.
     */
    public static void show(final Context context) {

        Analytics.event("ui", "app_rater2", "shown");

        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final LayoutInflater imflater = LayoutInflater.from(context);
        View contentView = imflater.inflate(R.layout.apprater2, null);
        dialog.setContentView(contentView);

        TextView tv = (TextView) contentView.findViewById(R.id.apprater_msg);
        final LinearLayout layMain = (LinearLayout) contentView.findViewById(R.id.apprater_lay_main);
        final LinearLayout layFuck = (LinearLayout) contentView.findViewById(R.id.apprater_lay_fuck);
        final LinearLayout layGreat = (LinearLayout) contentView.findViewById(R.id.apprater_lay_great);
        Button yes1 = (Button) contentView.findViewById(R.id.apprater_yes1);
        Button no1 = (Button) contentView.findViewById(R.id.apprater_no1);
        Button y1y2 = (Button) contentView.findViewById(R.id.apprater_yes1_yes2);
        Button y1n2 = (Button) contentView.findViewById(R.id.apprater_yes1_no2);
        Button n1n2 = (Button) contentView.findViewById(R.id.apprater_no1_no2);
        Button n1y2 = (Button) contentView.findViewById(R.id.apprater_no1_yes2);

        // Closes the dialog for the answers that end the flow without further action.
        View.OnClickListener goneListener = v -> {
            dialog.dismiss();
        };

        no1.setOnClickListener(goneListener);
        y1n2.setOnClickListener(goneListener);
        n1n2.setOnClickListener(goneListener);

        // A positive first answer swaps to the follow-up panel and only then wires its confirm
        // button, so that button has no handler before this step.
        yes1.setOnClickListener(v -> {
            layMain.setVisibility(View.INVISIBLE);
            layGreat.setVisibility(View.VISIBLE);

            tv.setText(R.string.app_rater_to_market);

            // Picks a store link from the build type, falling back to the market scheme with this
            // app's package name, and dismisses the dialog whether or not the launch succeeded.
            y1y2.setOnClickListener(view -> {
                try {
                    String url;
                    if (BuildType.isAmazonFree()) {
                        url = "https://www.amazon.com/dp/B07Q4469YS";
                    } else if (BuildType.isAmazonPaid()) {
                        url = "https://www.amazon.com/dp/B0192SEND0";
                    } else {
                        url = "market://details?id=" + context.getPackageName();
                    }
                    EnvUtils.startActivitySafely(
                            context,
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Analytics.event("ui", "app_rater2", "good");
                dialog.dismiss();
            });
        });

        // A negative first answer shows the other panel and wires its button to open an email
        // chooser, with the app name as the subject.
        no1.setOnClickListener(v -> {
            layMain.setVisibility(View.INVISIBLE);
            layFuck.setVisibility(View.VISIBLE);

            tv.setText(R.string.app_rater_feedback);

            n1y2.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "feedback@mail.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.appname));
                EnvUtils.startActivitySafely(context, Intent.createChooser(intent, context.getString(R.string.whattodo)));

                Analytics.event("ui", "app_rater2", "bad+feedback");
                dialog.dismiss();
            });
        });

        // Outside taps are ignored, so the dialog closes only through a button or by cancelling.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }
}
