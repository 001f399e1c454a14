/*
 * Shows one fixed help message about selecting points, growing bones from gallery pictures, moving
 * and zooming the view and saving, with a single OK button that only dismisses it.
 */
package com.renlario.stickman.editor2.help;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * First-launch help of the item editor.
 */
public class EditorHelpDialog extends DialogFragment {

    /**
     * The empty public constructor lets the framework recreate the dialog after its state is
     * restored.
     */
    public EditorHelpDialog() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("Tap a point to select it and drag it to move it with its branch. "
                        + "Tap a picture in the gallery to grow a new bone with it from the selected point; "
                        + "tap the first gallery button to draw a new picture, long-press a picture to edit it. "
                        + "Drag the empty space to move the view, pinch to zoom. "
                        + "Save when the item has at least two points.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
