package com.renlario.stickman.features.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;

import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.features.packcreator.CreatePackActivity;

/**
 * Hosts SettingsFragment, a framework PreferenceFragment, through the framework fragment manager.
 * The "sub_items" extra (the "Items" entry) opens the pack creator instead.
 * The fragment's revoke entry opens the context menu on this activity, which hands it back.
 */
public class Settings extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("sub_items", false)) {
            startActivity(new Intent(this, CreatePackActivity.class));
            finish();
            return;
        }
        // The framework manager restores the fragment on recreation, so it is added only once.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getFragmentManager().findFragmentById(android.R.id.content).onCreateContextMenu(menu, v, menuInfo);
    }
}
