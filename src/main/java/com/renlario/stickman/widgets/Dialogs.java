/*
 * Holds one static helper that shows a white-on-grey notice with a large icon, a title and a
 * local-backup message. It cannot be closed by tapping outside, and nothing is reported back to
 * the caller when it closes.
 */
package com.renlario.stickman.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrivel.animation.hero.maker.R;

public class Dialogs {

	public static void showBackupWaitDialog(Activity parentActivity) {
		new MaterialDialog.Builder(parentActivity).title(R.string.backup_dialog_title_uploading_success)
		.content(R.string.backup_dialog_msg_local).iconRes(R.drawable.drive_icon_big).canceledOnTouchOutside(false)
		.backgroundColor(parentActivity.getResources().getColor(com.lansatro.commons.R.color.medium_grey)).titleColor(Color.WHITE)
		.contentColor(Color.WHITE).positiveColor(parentActivity.getResources().getColor(R.color.bright_blue))
		.positiveText(android.R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
				// The dialog is not kept anywhere, so the button callback is the only place that
				// closes it.
				dialog.dismiss();
			}
		}).show();
	}
}
