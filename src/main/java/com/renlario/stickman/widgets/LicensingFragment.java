/*
 * Runs a license check inside a dialog that outside touches cannot dismiss, and reports the
 * result. Each onStart and each press of the check button calls doCheck, which asks a lazily
 * created LicenseChecker and receives the answer in MyLicenseCheckerCallback. An allowed result
 * notifies mUnlockCallback and dismisses the dialog; a refusal shows the status and an alert
 * offering retry or help, then reports failure; an application error only updates the status text.
 * Cancelling the dialog or pressing quit finishes the host activity.
 */
package com.renlario.stickman.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.features.help.HtmlTutorial;
import com.lansatro.commons.utils.Analytics;

import java.util.Locale;

import licensing.AESObfuscator;
import licensing.LicenseChecker;
import licensing.LicenseCheckerCallback;
import licensing.ServerManagedPolicy;

public class LicensingFragment extends DialogFragment {

    private Button mCheckLicenseButton;
    private TextView mStatusText;
    private ProgressBar mProgress;
    private LicenseChecker mChecker;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the fragment;
     * result display goes through it rather than touching views directly from the callback.
     */
    private Handler mHandler;
    private LicenseCheckerCallback mLicenseCheckerCallback;

    public OnLicenseChecked mUnlockCallback;

    public LicensingFragment(){
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        mHandler = new Handler();
    }

    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0 };

    /**
     * Inflated without a parent; the dialog takes the returned view as its content.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.licensing, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getString(R.string.checking_license));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Checks on every start, so returning to the fragment repeats the check; onViewCreated has
        // already filled the view fields that doCheck uses.
        doCheck();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mStatusText = (TextView) view.findViewById(R.id.license_status);
        mCheckLicenseButton = (Button) view.findViewById(R.id.check_license_button);
        mProgress = (ProgressBar) view.findViewById(R.id.license_progress);

        mCheckLicenseButton.setOnClickListener(view1 -> doCheck());
    }

    @Override
    public void onCancel(DialogInterface dialog){
        super.onCancel(dialog);
        // Cancelling, such as with the back key, closes the whole activity.
        getActivity().finish();
    }

    /**
     * Result 1 builds the retry variant and any other value builds the help variant; both offer a
     * quit button that finishes the activity.
     */
    protected void showDialog(int result) {
        boolean bRetry = (result == 1);
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.unlicensed_dialog_title)
            .setMessage(bRetry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body)
            .setPositiveButton(bRetry ? R.string.retry_button : R.string.help, new DialogInterface.OnClickListener() {
                boolean mRetry = bRetry;
                public void onClick(DialogInterface dialog, int which) {
                    if (mRetry) {
                        doCheck();
                    } else {
                        Analytics.event("error", "license", "no_license");
                        // The help page picks the license_ru tutorial only when the default
                        // language is ru, otherwise license_en.
                        String lang = Locale.getDefault().getLanguage().toLowerCase();
                        Intent intent = new Intent(getActivity(), HtmlTutorial.class);
                        intent.putExtra("tut_extra", "ru".equals(lang) ? "license_ru" : "license_en");
                        startActivity(intent);
                    }
                }
            })
            .setNegativeButton(R.string.quit_button, (dialog, which) -> {
                getActivity().finish();
            })
            .create()
            .show();
    }

    private void doCheck() {
        // The button stays disabled until displayResult re-enables it, so a second check cannot be
        // started from the button while one is pending.
        mCheckLicenseButton.setEnabled(false);
        mStatusText.setText(R.string.checking_license);
        getChecker().checkAccess(mLicenseCheckerCallback);
    }

    public boolean quickCheck(){
        return getChecker().quickCheckAccess();
    }

    public static LicenseChecker createChecker() {
        Context app = StickmanApp.sInstance;
        String deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        ServerManagedPolicy policy = new ServerManagedPolicy(app, new AESObfuscator(SALT, app.getPackageName(), deviceId));
        LicenseChecker checker = new LicenseChecker(app, policy, "YOUR_BASE64_PUBLIC_KEY");
        return checker;
    }

    /**
     * One checker per fragment, shared by doCheck and quickCheck and released in onDestroy.
     */
    private LicenseChecker getChecker(){
        if (mChecker == null) mChecker = createChecker();
        return mChecker;
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        @Override
        public void allow(int reason) {
            if (mUnlockCallback != null) mUnlockCallback.onSuccess();
            dismissAllowingStateLoss();
        }

        public void dontAllow(int reason) {
            String result = getString(R.string.dont_allow);
            displayResult(result);
            // Only reason 291 gets the retry variant of the alert; any other reason gets the help
            // variant. The failure message passed on is empty.
            displayDialog(reason == 291);
            if (mUnlockCallback != null) mUnlockCallback.onFail("");
        }

        /**
         * Only the status text changes here; no alert is shown and mUnlockCallback is not told.
         */
        public void applicationError(int errorCode) {
            String result = String.format(getString(R.string.application_error), errorCode);
            displayResult(result);
        }
    }

    public interface OnLicenseChecked{
        void onSuccess();
        void onFail(String message);
    }

    private void displayResult(final String result) {
        mHandler.post(() -> {
            mStatusText.setText(result);
            mProgress.setVisibility(View.INVISIBLE);
            mCheckLicenseButton.setEnabled(true);
        });
    }

    private void displayDialog(final boolean showRetry) {
        mHandler.post(() -> {
            // The post can run after the fragment is detached, when getActivity would be null, so
            // the alert is skipped then.
            if (isAdded()) showDialog(showRetry ? 1 : 0);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mChecker != null) mChecker.onDestroy();
    }
}
