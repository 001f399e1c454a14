package com.renlario.stickman.features.settings;

import android.os.Bundle;

import com.renlario.stickman.editor2.BaseActivity;

/**
 * Hosts SettingsFragment, a framework PreferenceFragment, through the framework fragment manager.
 * The "sub_items" extra is not read.
 */
public class Settings extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework manager restores the fragment on recreation, so it is added only once.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
