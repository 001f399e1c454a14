/*
 * Builds two modal dialogs for a unit's extra settings. showMaskDialog switches a unit between the
 * two hide mask modes and writes to the scene's Masks as soon as a radio button becomes checked,
 * so its OK button only closes the dialog. showAdvancedDialog edits the unit's number (0 to 9) and
 * its kinematics flag, but writes nothing until Apply is pressed. It then applies both values to
 * the scene's active frames for the reference unit's name.
 */
package com.renlario.stickman.features.editor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.units.Masks;
import com.renlario.stickman.units.Scene;
import com.renlario.stickman.units.Unit;
import com.shawnlin.numberpicker.NumberPicker;
import com.google.inject.internal.Preconditions;

class AdvancedUnitProperties {

    static void showMaskDialog(Context context, Unit unit) {
        final Masks masks = unit.getScene().mMasks;
        // Precondition: the unit must already have a mask mode other than NO, or checkState throws
        // IllegalStateException.
        Preconditions.checkState(masks.getMode(unit) != Masks.MODE.NO);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View customView = inflater.inflate(R.layout.dialog_unit_mask, null);
        RadioButton below = customView.findViewById(R.id.advanced_mask_below);
        RadioButton above = customView.findViewById(R.id.advanced_mask_above);
        // Every mode other than HIDE_BELOW preselects the above button.
        if (masks.getMode(unit) == Masks.MODE.HIDE_BELOW) {
            below.setChecked(true);
        } else {
            above.setChecked(true);
        }
        // Only the newly checked button writes; its callback with false is ignored, so each switch
        // sets the mode once.
        below.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                masks.setMode(unit, Masks.MODE.HIDE_BELOW);
            }
        });
        above.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                masks.setMode(unit, Masks.MODE.HIDE_ABOVE);
            }
        });
        new MaterialDialog.Builder(context)
                .customView(customView, true)
                .backgroundColor(context.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(context.getResources().getColor(com.lansatro.commons.R.color.bright_green))
                .positiveText(android.R.string.ok)
                .show();
    }

    static void showAdvancedDialog(Context context, Unit referenceUnit) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View customView = inflater.inflate(R.layout.dialog_unit_advanced, null);
        TextView desc = customView.findViewById(R.id.advanced_num_description);
        desc.setText(String.format(context.getString(R.string.set_unit_number), referenceUnit.getNumber()));

        NumberPicker numberPicker = customView.findViewById(R.id.advanced_number_picker);
        // Labels 0 to 9 match their indexes one to one, so the picker value is both the index into
        // numbers and the chosen number.
        final String[] numbers = new String[10];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = Integer.toString(i);
        }
        numberPicker.setMinValue(0);
        numberPicker.setValue(referenceUnit.getNumber());
        numberPicker.setMaxValue(numbers.length - 1);
        ToggleButton ikToggle = customView.findViewById(R.id.advanced_ik_toggle);
        ikToggle.setChecked(referenceUnit.mUseKinematics);
        final Scene scene = referenceUnit.getScene();
        new MaterialDialog.Builder(context)
                .customView(customView, true)
                .backgroundColor(context.getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(context.getResources().getColor(com.lansatro.commons.R.color.bright_green))
                .positiveText(R.string.apply)
                .onPositive((dialog, which) -> {
                    // Read when Apply is pressed, so toggling and then dismissing the dialog any
                    // other way changes nothing.
                    final boolean IKenabled = ikToggle.isChecked();
                    // Targets units by the reference unit's name across the active frames, not
                    // only this instance.
                    scene.applyOnActiveFrames(referenceUnit.getName(), unit -> unit.mUseKinematics = IKenabled);
                    // Parsing numbers[index] gives the index back, for example picker value 4
                    // yields 4.
                    final int value = Integer.parseInt(numbers[numberPicker.getValue()]);
                    scene.applyOnActiveFrames(referenceUnit.getName(), unit -> unit.setNumber(value));
                })
                .show();
    }
}
