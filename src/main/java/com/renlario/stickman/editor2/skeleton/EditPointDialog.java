/*
 * Shows a modal dialog for editing one EditPoint's settings: fixed, faceable, kinematic stop, and
 * an attach type of none, master or slave. The controls start from the point's state, with base
 * points limited. Nothing changes until Apply, which writes every control back and then dismisses.
 * Any dismissal runs the optional callback. A help button opens a popup over the dialog, and Back
 * closes that popup before it closes the dialog.
 */
package com.renlario.stickman.editor2.skeleton;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renlario.stickman.editor2.skeleton.model.EditPoint;
import com.lansatro.fingerpaint.R;

public class EditPointDialog {
    public static void show(Context context, EditPoint point, Runnable previewInduq) {
        View layout = LayoutInflater.from(context).inflate(R.layout.edit_point_dialog_new, null);
        RadioButton attachTypeNone = (RadioButton) layout.findViewById(R.id.point_settings_attach_type_none);
        RadioButton attachTypeMaster = (RadioButton) layout.findViewById(R.id.point_settings_attach_type_master);
        RadioButton attachTypeSlave = (RadioButton) layout.findViewById(R.id.point_settings_attach_type_slave);
        CheckBox isFixed = (CheckBox) layout.findViewById(R.id.point_settings_is_fixed);
        CheckBox isFreezed = (CheckBox) layout.findViewById(R.id.point_settings_faceable);
        CheckBox isKinematicsStop = (CheckBox) layout.findViewById(R.id.point_settings_stop_kinematics);

        // A base point can't be set fixed or faceable and always counts as a kinematic stop, while
        // only a base point may pick slave.
        isFixed.setEnabled(!point.isBase());
        isFixed.setText(point.isBase() ? R.string.point_fixed_disabled : R.string.point_fixed);
        isFixed.setChecked(point.mFixed);

        isFreezed.setEnabled(!point.isBase());
        // Faceable starts checked only when the point's semantic name is exactly "head"; a null
        // name leaves it unchecked.
        isFreezed.setChecked("head".equals(point.mSemanticName));

        attachTypeSlave.setEnabled(point.isBase());
        attachTypeSlave.setText(point.isBase() ? R.string.att_sett_slave : R.string.att_sett_slave_disabled);

        // Because the box is forced checked for the base point, Apply stores true there.
        isKinematicsStop.setChecked(point.isBase() || point.mKinematicStop);
        isKinematicsStop.setEnabled(!point.isBase());

        // Attach codes are 0 none, 1 master and 2 slave, and any other value shows as none; this
        // runs before the listeners are set, so it does not trigger them.
        if (point.mAttachable == 1)
            attachTypeMaster.setChecked(true);
        else if (point.mAttachable == 2)
            attachTypeSlave.setChecked(true);
        else
            attachTypeNone.setChecked(true);

        // Clears all three radios and rechecks the one that fired, so exactly one stays checked;
        // the unchecked events this causes are ignored by the isChecked test.
        CompoundButton.OnCheckedChangeListener attachTypeCheckListener = (buttonView, isChecked) -> {
            if (isChecked) {
                attachTypeNone.setChecked(false);
                attachTypeMaster.setChecked(false);
                attachTypeSlave.setChecked(false);
                int id = buttonView.getId();
                if (id == R.id.point_settings_attach_type_none)
                    attachTypeNone.setChecked(true);
                else if (id == R.id.point_settings_attach_type_master)
                    attachTypeMaster.setChecked(true);
                else if (id == R.id.point_settings_attach_type_slave)
                    attachTypeSlave.setChecked(true);
            }
        };

        attachTypeNone.setOnCheckedChangeListener(attachTypeCheckListener);
        attachTypeMaster.setOnCheckedChangeListener(attachTypeCheckListener);
        attachTypeSlave.setOnCheckedChangeListener(attachTypeCheckListener);

        MaterialDialog dialog = null;

        View pointsHelpLayout = LayoutInflater.from(context).inflate(R.layout.points_help, null);
        PopupWindow pointsHelpPopup = new PopupWindow(pointsHelpLayout);
        // The help popup spans the full height and wraps its width.
        pointsHelpPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pointsHelpPopup.setOutsideTouchable(false);

        final MaterialDialog.Builder mdb = new MaterialDialog.Builder(context);
        mdb.customView(layout, true)
                .backgroundColor(context.getResources().getColor(R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(context.getResources().getColor(R.color.bright_green))
                .positiveText(R.string.apply)
                .onPositive((dial, which) -> {
                    // autoDismiss is off, so Apply must dismiss the dialog itself after writing.
                    point.setFixed(isFixed.isChecked());
                    point.getOwnUnit().setFaceable(point, isFreezed.isChecked());

                    // Slave is written as 2 on the unit's base point rather than on this point;
                    // with none or master, only this point changes.
                    if (attachTypeNone.isChecked())
                        point.mAttachable = 0;
                    else if (attachTypeMaster.isChecked())
                        point.mAttachable = 1;
                    else point.getOwnUnit().getBasePoint().mAttachable = 2;

                    point.mKinematicStop = isKinematicsStop.isChecked();
                    dial.dismiss();
                })
                .dismissListener(dialog1 -> {
                    // Runs on every dismissal, whether from Apply or Back, so the callback runs
                    // whether or not any settings were applied.
                    if (previewInduq != null)
                        previewInduq.run();
                    dialog1.dismiss();
                })
                .neutralColor(context.getResources().getColor(R.color.light_grey))
                .neutralText(R.string.help)
                .onNeutral((dial, which) -> {
                    // Help shows the popup centered over the dialog layout without closing the
                    // dialog, since autoDismiss is off.
                    pointsHelpPopup.showAtLocation(layout, Gravity.CENTER, 0, 0);
                })
                .autoDismiss(false)
                .canceledOnTouchOutside(false);
        dialog = mdb.show();

        // back closes the help popup first, if it is showing
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            // Consuming Back only while the popup shows keeps the dialog open; otherwise returning
            // false lets the dialog handle Back as usual.
            if (keyCode == KeyEvent.KEYCODE_BACK && pointsHelpPopup.isShowing()) {
                pointsHelpPopup.dismiss();
                return true;
            } else
                return false;
        });
    }
}
