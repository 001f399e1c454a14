/*
 * A panel of tutorial buttons, shown either inline or inside a dialog through showDialog. Two
 * buttons open HtmlTutorial with a tutorial name passed in the "tut_extra" extra, and a third
 * button is hidden.
 */
package com.renlario.stickman.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.features.help.HtmlTutorial;

import java.util.Locale;

public class Tutorials extends FrameLayout {

    public Tutorials(Context c) {
        super(c);
        init(c);
    }

    public Tutorials(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }

    private void init(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.tutorials, this);

        // The language is read once when the view is built, so both click handlers use that value.
        final String lang = Locale.getDefault().getLanguage().toLowerCase();

        findViewById(R.id.do_watch_tut_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HtmlTutorial.class);
                // A Russian locale picks the _ru page; every other language gets the _en page.
                intent.putExtra("tut_extra", "ru".equals(lang) ? "editor_tutorial_ru" : "editor_tutorial_en");
                context.startActivity(intent);
            }
        });

        findViewById(R.id.do_watch_tut_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HtmlTutorial.class);
                intent.putExtra("tut_extra", "ru".equals(lang) ? "multiframed_tutorial_ru" : "multiframed_tutorial_en");
                context.startActivity(intent);
            }
        });

        ((Button) findViewById(R.id.do_watch_tut_0)).setVisibility(GONE);

    }

    /**
     * Builds a new panel for each call and shows it in an AlertDialog under the tutorials title.
     */
    public static void showDialog(Activity context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final Tutorials view = new Tutorials(context);

        builder.setTitle(R.string.tutorials);
        builder.setView(view);

        final AlertDialog dlg = builder.create();

        dlg.show();

    }

}
