/*
 * Shows an export dialog with video, GIF and optional youtube buttons. A click records the
 * destination in mShareData and makes sure the needed permissions are held through
 * EasyPermissions. It then builds a converting intent from SceneManager, tags it with a
 * FramesGeneratorService format and starts that service. Finally a hint dialog appears, and
 * closing it dismisses the fragment. If permissions are missing, the action resumes from
 * onPermissionsGranted. When created with a source path, the dialog hides its content and starts a
 * video export by itself. EventBus auth events are received only between onStart and onStop.
 */
package com.renlario.stickman.features.share;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.FeatureFlags;
import com.renlario.stickman.SceneManager;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.features.share.events.FailedAuthEvent;
import com.renlario.stickman.features.share.events.SuccessfulAuthEvent;
import com.renlario.stickman.utils.Crash;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

public class ShareFragment extends DialogFragment implements View.OnClickListener,
		EasyPermissions.PermissionCallbacks {

	/**
	 * Request codes tell onPermissionsGranted which export to resume after the system dialog.
	 */
	private static final int REQUEST_PERMISSION_VIDEO = 87;
	private static final int REQUEST_PERMISSION_GIF = 88;
	private static final int REQUEST_PERMISSION_YOUTUBE = 89;

	private static final String[] mStoragePermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * The youtube destination also needs account access on top of storage.
	 */
	private static final String[] mYTPermissions = new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.GET_ACCOUNTS
	};


	public static final String YOUTUBE = "youtube";
	public static final String SDCARD = "sdcard";
	public static final String GIF = "gif";

	public static final Uri CREATE_CHANNEL_URI = Uri.parse("https://www.google.com");

	private static final String TAG = "ShareFragment";
	private static final String EXTRA_PATH_TO_CONVERT = "path_convert";

	private View mRoot;
	private Button mExportGif, mExportVideo, mYt;

	private ProgressDialog mPd;
	/**
	 * Gathers the destination and optional source file; it is handed to FramesGeneratorService and
	 * then on to ShareService.
	 */
	private Bundle mShareData = new Bundle();
	/**
	 * Starts from the feature flag; newInstance(boolean) can only turn it off.
	 */
	private boolean mShowYoutubeBtn = FeatureFlags.USE_FEATURE_SHARE;

	private YoutubeProcessor mYTProcessor;

	/**
	 * Opens in auto-export mode for one given scene file.
	 */
	public static ShareFragment newInstance(String pathToConvert) {
		ShareFragment f = new ShareFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_PATH_TO_CONVERT, pathToConvert);
		f.setArguments(args);
		return f;
	}

	public static ShareFragment newInstance(boolean showYT) {
		ShareFragment f = new ShareFragment();
		// Uses &=, so the button is kept only when both the flag and showYT are true.
		f.mShowYoutubeBtn &= showYT;
		return f;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		
		mRoot = inflater.inflate(R.layout.post_shoot_frag, null);
		return mRoot;
	}
	
	@Override
	public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		d.setTitle(getString(R.string.export));
		return d;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

		mExportVideo = mRoot.findViewById(R.id.post_prod_video);
		mExportGif = mRoot.findViewById(R.id.post_prod_gif);
		mYt = mRoot.findViewById(R.id.post_prod_yt);
		mExportVideo.setOnClickListener(this);
		mExportGif.setOnClickListener(this);

		// fails when the fragment is not attached
		requireActivity();

		if (!mShowYoutubeBtn) {
			mYt.setVisibility(View.INVISIBLE);
		}

		/* if there is a path */
		if (getArguments() != null && getArguments().containsKey(EXTRA_PATH_TO_CONVERT)) {
			mShareData.putString("share.service.srcfile",
					getArguments().getString(EXTRA_PATH_TO_CONVERT));
			// Triggers the export only on first creation, so a recreated fragment doesn't start a
			// second job.
			if (savedInstanceState == null) {
				mExportVideo.callOnClick();
			}
            // In auto-export mode the buttons stay hidden, and only the hint dialog is seen.
            mRoot.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(FailedAuthEvent event){
		// Events can arrive after detachment; then nothing is touched.
		if (getActivity() == null) {
			return;
		}
		if (mPd != null) {
			mPd.dismiss();
		}
		if (mYTProcessor != null) {
        }
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(SuccessfulAuthEvent event){
		if (getActivity() == null) {
			return;
		}
		if (mPd != null) {
			mPd.dismiss();
		}
		if (mYTProcessor != null) {
        }
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.post_prod_video) {

			// The destination is stored before the permission check, so it is still set if
			// processVideo runs later from onPermissionsGranted.
			mShareData.putString("share.service.destination", SDCARD);
			if (requirePermission(mStoragePermission, REQUEST_PERMISSION_VIDEO)) {
				processVideo();
			}

		} else if (v.getId() == R.id.post_prod_yt) {

			mShareData.putString("share.service.destination", YOUTUBE);
			if (requirePermission(mYTPermissions, REQUEST_PERMISSION_YOUTUBE)) {
				processYoutube();
			}

		} else if (v.getId() == R.id.post_prod_gif) {

			mShareData.putString("share.service.destination", GIF);
			if (requirePermission(mStoragePermission, REQUEST_PERMISSION_GIF)){
				processGif();
			}
		}

	}

	/**
	 * Returns true only when every permission is already held. Otherwise it starts the request and
	 * returns false, and the result comes back through onRequestPermissionsResult.
	 */
	private boolean requirePermission(String[] requires, int requestCode) {

		if (EasyPermissions.hasPermissions(requireActivity(), requires)) {
			return true;
		}

		EasyPermissions.requestPermissions(
				ShareFragment.this,
				getString(com.lansatro.commons.R.string.rationale_ask),
				requestCode,
				requires);

		return false;
	}

	/**
	 * The GIF job carries no share data. The file name comes from the EXTRA_NAME that
	 * makeConvertingIntent put in the intent.
	 */
	private void processGif() {
		Intent intent;
		try {
			intent = SceneManager.makeConvertingIntent();
		} catch (Exception e) {
			e.printStackTrace();
			Crash.report(e);
			Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
			return;
		}
		intent.putExtra(FramesGeneratorService.EXTRA_FORMAT, FramesGeneratorService.FORMAT_GIF);

		// The service starts only while attached, but the hint is still built from the intent's
		// name.
		if (getActivity() != null) {
			getActivity().startService(intent);
		}

		String name = intent.getStringExtra(FramesGeneratorService.EXTRA_NAME);
		String hintPlusName = name + ".gif";
		showVideoHint(getActivity(), (dialog, which) -> dismiss(), hintPlusName);
	}

	private void processVideo() {
		Intent intent;
		try {
			// In auto-export mode the given file is converted with the "ext" argument; otherwise
			// the current scene is used.
			if (mShareData.containsKey("share.service.srcfile")) {
				intent = SceneManager.makeConvertingIntent(
						mShareData.getString("share.service.srcfile"), "ext");
			} else {
				intent = SceneManager.makeConvertingIntent();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Crash.report(e);
			Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
			return;
		}
		intent.putExtra(FramesGeneratorService.EXTRA_FORMAT, FramesGeneratorService.FORMAT_VIDEO);
		intent.putExtra(FramesGeneratorService.EXTRA_SHARE_DATA, mShareData);

		if (getActivity() != null) {
			getActivity().startService(intent);
		}

		String name = intent.getStringExtra(FramesGeneratorService.EXTRA_NAME);
		String hintPlusName = name + ".mp4";
		showVideoHint(getActivity(), (dialog, which) -> dismiss(), hintPlusName);
	}

	/**
	 * Static, so other screens can reuse it. The Movies folder name is added only when external
	 * storage is mounted, and the file name is added in parentheses only when it isn't empty.
	 * listener may be null.
	 */
	public static void showVideoHint(Activity activity,
									 DialogInterface.OnClickListener listener,
									 String videoName) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(R.string.video_can_be_long_title);
		String msg = activity.getString(R.string.video_can_be_long);
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			msg += String.format(
					"\n" + activity.getString(R.string.video_can_be_long_sd),
					Environment.DIRECTORY_MOVIES);
			if (!TextUtils.isEmpty(videoName)) {
				msg += String.format(" (%1$s)", videoName);
			}
		}
		dialog.setMessage(msg);
		ImageView iv = new ImageView(activity);
		iv.setImageResource(R.drawable.notif_example);
		iv.setPadding(0,0,0,15);
		dialog.setView(iv);
		dialog.setPositiveButton(android.R.string.ok, (dialog1, which) -> {
            if (listener != null){
                listener.onClick(dialog1, which);
            }
        });
		dialog.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "onActivityResult: " + requestCode);

		// Any result other than OK closes the dialog, whatever the request code.
		if (resultCode != Activity.RESULT_OK) {
			dismiss();
			return;
		}
		switch (requestCode) {
			case 993:
			case 994:
				processYoutube();
				break;
			case 995:
				// Only a result that carries extras stores the chosen account name in prefs()
				// under "account_name".
				if (data != null && data.getExtras() != null) {
					String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					prefs().edit().putString("account_name", name).apply();
					processYoutube();
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// To call Android SDK, just forward results to it
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
		Log.d(TAG, "SOME PERMISSIONS GRANTED");
		// This callback can report a partial grant, so each case checks the full set again before
		// exporting.
		switch (requestCode) {
			case REQUEST_PERMISSION_VIDEO:
				if (EasyPermissions.hasPermissions(requireContext(), mStoragePermission)) {
					processVideo();
				}
				break;
			case REQUEST_PERMISSION_GIF:
				if (EasyPermissions.hasPermissions(requireContext(), mStoragePermission)) {
					processGif();
				}
				break;
			case REQUEST_PERMISSION_YOUTUBE:
				if (EasyPermissions.hasPermissions(requireContext(), mYTPermissions)) {
				}
				break;
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		Log.d(TAG, "SOME PERMISSIONS DENIED");
		// Lists each denied permission on its own line in a short toast.
		StringBuilder sb = new StringBuilder("Permission denied: ");
		for (String perm : perms) {
			sb.append(perm).append("\n");
		}
		Toast.makeText(getContext(), sb, Toast.LENGTH_SHORT).show();
	}

	private void processYoutube() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A fixed entry is put into outState before the superclass saves its own state.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

		super.onSaveInstanceState(outState);
	}

    /**
     * Private "share" preferences opened through the application instance, so they work without an
     * attached fragment.
     */
    public static SharedPreferences prefs() {
        return StickmanApp.sInstance.getSharedPreferences("share",
				Context.MODE_PRIVATE);
    }
}
