/*
 * Shows one line of text: the app name string, a space, then the version name that EnvUtils
 * reports.
 */
package com.renlario.stickman.features.settings;

import android.os.Bundle;
import android.widget.TextView;

import com.evrivel.animation.hero.maker.R;
import com.lansatro.commons.utils.EnvUtils;
import com.renlario.stickman.editor2.BaseActivity;

/**
 * The app's name and version.
 */
public class About extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code, so no layout resource is inflated for this screen.
        TextView text = new TextView(this);
        text.setText(getString(R.string.app_name) + " " + EnvUtils.getVersionName());
        setContentView(text);
    }
}
