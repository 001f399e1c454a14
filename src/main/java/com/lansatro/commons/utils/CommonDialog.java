package com.lansatro.commons.utils;

import android.app.Activity;
import android.graphics.Color;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.commons.R;

public class CommonDialog {

    public interface Validator {
        /**
         * @return the error to show, or null when text is acceptable
         */
        String validate(String text);
    }

    public interface Callback {
        void onInput(String text);
    }

    /**
     * Asks for a line of text, prefilled with prefill. While the validator reports an error, it
     * is shown on the field and OK stays disabled; OK hands the text to callback.
     */
    public static void askForInput2(Activity activity, String title, String prefill, final Validator validator, final Callback callback) {
        MaterialDialog dialog = styled(activity)
                .title(title)
                .input(null, prefill, (d, input) -> check(d, validator, input.toString()))
                .alwaysCallInputCallback()
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive((d, which) -> callback.onInput(d.getInputEditText().getText().toString()))
                .show();
        check(dialog, validator, prefill);
    }

    private static void check(MaterialDialog dialog, Validator validator, String text) {
        String error = validator.validate(text);
        dialog.getInputEditText().setError(error);
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(error == null);
    }

    /**
     * Asks before closing the activity, unless the user chose earlier not to be asked for
     * prefKey. OK finishes the activity, remembering a ticked "don't ask again".
     * @return true when the dialog is shown, false when the caller should close at once
     */
    public static boolean askClosingConfirmation2(final Activity activity, final String prefKey) {
        if (PrefUtils.getBoolean(prefKey, false)) {
            return false;
        }
        styled(activity)
                .content(R.string.close_confirmation)
                .checkBoxPromptRes(R.string.do_not_ask_again, false, null)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive((d, which) -> {
                    if (d.isPromptCheckBoxChecked()) {
                        PrefUtils.writeBoolean(prefKey, true);
                    }
                    activity.finish();
                })
                .show();
        return true;
    }

    private static MaterialDialog.Builder styled(Activity activity) {
        return new MaterialDialog.Builder(activity)
                .backgroundColor(activity.getResources().getColor(R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .positiveColor(activity.getResources().getColor(R.color.bright_green));
    }
}
