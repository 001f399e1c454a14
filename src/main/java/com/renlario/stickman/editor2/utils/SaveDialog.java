/*
 * Builds the dialogs for saving an item. confirmOverride asks yes/no before an overwrite. show
 * pre-fills name, author, pack and kinematic flag from UnitMeta and checks the name and pack live
 * while they are typed. On Save it passes the values to the listener and remembers the last
 * non-empty pack name in the default shared preferences. Both text watchers share one two-element
 * validity array, and long-pressing the name field restores the remembered pack.
 */
package com.renlario.stickman.editor2.utils;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.renlario.stickman.editor2.skeleton.model.UnitMeta;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SaveDialog {

    private static final String PREF_PACK_NAME = "savedialog.packname";

    public static void confirmOverride(Context ctx, String name, final Runnable run) {
        String message = String.format(Locale.getDefault(), "%s %s?", ctx.getString(R.string.override_ask), name);
        new MaterialDialog.Builder(ctx)
                .title(message)
                .backgroundColor(ctx.getResources().getColor(R.color.medium_grey))
                .contentColor(Color.WHITE)
                .positiveColor(ctx.getResources().getColor(R.color.bright_green))
                .positiveText(android.R.string.yes)
                .onPositive((materialDialog, dialogAction) -> {
                    // Only the positive button is wired, and a null run simply closes the dialog.
                    if (run != null) run.run();
                })
                .canceledOnTouchOutside(false)
                .show();
    }

    /**
     * allowPullAssets switches the name rule to a strict character pattern and shows the advanced
     * section; itemDir is used only in the other mode, to look for an existing .ati file.
     */
    public static void show(Context ctx, final File itemDir,
                            final OnNameSelected listener,
                            @NonNull UnitMeta unitMeta,
                            final int id,
                            final boolean allowPullAssets) {
        View content = LayoutInflater.from(ctx).inflate(R.layout.save_dialog, null);
        final EditText et = (EditText) content.findViewById(R.id.prompt_edit);
        final EditText etAuthor = (EditText) content.findViewById(R.id.prompt_author);
        final EditText etPack = (EditText) content.findViewById(R.id.save_item_pack);
        final TextView tvWarn = (TextView) content.findViewById(R.id.warning_save);
        final CheckBox cbDefaultKinematic = (CheckBox) content.findViewById(R.id.save_item_default_kinematic);

        cbDefaultKinematic.setChecked(unitMeta.kinematicDefault);
        etAuthor.setText(unitMeta.author);
        // A new item gets "item_" plus the current time in whole seconds; an existing one gets a
        // suffix, so "hero" becomes "hero_copy".
        String name = TextUtils.isEmpty(unitMeta.name) ? "item_" + System.currentTimeMillis() / 1000 : unitMeta.name + "_copy";
        et.setText(name);

        etPack.setText(unitMeta.pack);

        content.findViewById(R.id.save_item_advanced).setVisibility(allowPullAssets ? View.VISIBLE : View.GONE);

        // The watchers are attached after the fields are filled and the dialog is shown, so the
        // pre-filled values are not validated until edited; this matches the initial all-valid
        // state below and leaves Save enabled at first.
        final MaterialDialog dialog = new MaterialDialog.Builder(ctx)
                .customView(content, true)
                .title(R.string.save_item)
                .backgroundColor(ctx.getResources().getColor(R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(ctx.getResources().getColor(R.color.bright_green))
                .positiveText(R.string.save)
                .onPositive((materialDialog, dialogAction) -> {
                    // label keeps the typed text, while saveAs replaces spaces with underscores,
                    // so "my hero" gives label "my hero" and name "my_hero"; an empty pack is
                    // passed on as "@".
                    String saveAs = et.getEditableText().toString();
                    String author = etAuthor.getText().toString();
                    String pack = etPack.getText().toString();

                    String label = saveAs;
                    saveAs = saveAs.replace(" ", "_");

                    if (listener != null) {
                        listener.onNameSelected(label,
                                saveAs, author, TextUtils.isEmpty(pack) ? "@" : pack, id,
                                cbDefaultKinematic.isChecked());
                    }

                    // Runs after the listener returns; an empty pack field leaves the remembered
                    // pack unchanged.
                    String packName = etPack.getText().toString();
                    if (!TextUtils.isEmpty(packName)) {
                        PreferenceManager.getDefaultSharedPreferences(ctx)
                                .edit().putString(PREF_PACK_NAME, packName).apply();
                    }
                })
                .canceledOnTouchOutside(false)
                .show();

        // Validity of the name (index 0) and pack (index 1). Saving is enabled only when both are valid.
        final boolean[] valid = {true, true};

        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                MDButton posBtn = dialog.getActionButton(DialogAction.POSITIVE);
                String s1 = s.toString();
                // In this mode the name must be one or more ASCII letters, digits or underscores;
                // no warning text or file check is used.
                if (allowPullAssets) {
                    Pattern pattern = Pattern.compile("[a-zA-Z0-9_]+");
                    Matcher matcher = pattern.matcher(s1);
                    valid[0] = matcher.matches();
                    posBtn.setEnabled(valid[0] && valid[1]);
                } else {
                    // An empty name hides the warning but still disables Save.
                    if (TextUtils.isEmpty(s1)) {
                        tvWarn.setVisibility(View.GONE);
                        valid[0] = false;
                        posBtn.setEnabled(false);
                        return;
                    }
                    if (!FileUtils.isGoodFileName(s1)) {
                        tvWarn.setVisibility(View.VISIBLE);
                        tvWarn.setText(R.string.illegal_symbols);
                        valid[0] = false;
                        posBtn.setEnabled(false);
                        return;
                    }
                    // The name passed both checks, so Save follows the pack state; the existence
                    // check below can still turn it off.
                    valid[0] = true;
                    posBtn.setEnabled(valid[1]);
                    // Looks for the typed text plus ".ati" inside itemDir.
                    File file = new File(itemDir, s1 + ".ati");
                    if (file.exists()) {
                        tvWarn.setVisibility(View.VISIBLE);
                        tvWarn.setText(R.string.file_exists);
                        valid[0] = false;
                        posBtn.setEnabled(false);
                    } else {
                        tvWarn.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Setting the pack text fires the pack watcher, so the restored value is validated at
        // once; returning true consumes the long click.
        et.setOnLongClickListener(v -> {
            String pref = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_PACK_NAME, "");
            etPack.setText(pref);
            return true;
        });

        etPack.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                // The pack must be letters, a dot, then letters, such as "abc.def"; "my.pack1"
                // fails because of the digit, and an empty field counts as valid.
                Pattern pattern = Pattern.compile("[a-zA-Z]+\\.[a-zA-Z]+");

                Matcher matcher = pattern.matcher(text);
                valid[1] = matcher.matches() || TextUtils.isEmpty(text);
                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(valid[0] && valid[1]);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Receives the typed text as label, the underscored form as originalLabel, "@" as pack when
     * the field was empty, the id passed to show and the checkbox state.
     */
    public interface OnNameSelected {
        void onNameSelected(String label, String originalLabel, String author, String pack, int id, boolean defKin);
    }
}
