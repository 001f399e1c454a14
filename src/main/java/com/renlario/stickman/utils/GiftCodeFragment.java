/*
 * Lets the user unlock every product by typing a gift code tied to this device. The identifier
 * shown and copied is fixed in the constructor. Pressing OK hashes it and the device id and
 * compares either result with the typed text. On a match it records an "all" purchase, asks the
 * manifest to reload and shows a success alert whose OK closes the fragment.
 */
package com.renlario.stickman.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivel.animation.hero.maker.R;
import com.renlario.stickman.StickmanApp;
import com.renlario.stickman.units.manifest.Manifest;
import com.lansatro.commons.utils.EnvUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GiftCodeFragment extends DialogFragment {

    /**
     * Identifier shown to the user; getSingleAccountName returns null, so this is always the
     * shortened device id.
     */
    private String mId;
    private EditText mInput;
    private Button mOk;

    public GiftCodeFragment() {
        super();

        // Runs at construction, before any view exists, so the device id is read through the
        // application instance rather than an activity.
        mId = getSingleAccountName();
        if (TextUtils.isEmpty(mId)) {
            mId = getDeviceId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.gift_code, null);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        mInput = (EditText) v.findViewById(R.id.gift_input);
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // mOk is assigned further down, after this watcher is added. The callback fires
                // only on later edits, by which time the button exists, and it enables OK only
                // while the field holds text.
                mOk.setEnabled(!TextUtils.isEmpty(s));
            }
        });

        TextView idTv = (TextView) v.findViewById(R.id.gift_id);
        idTv.setText(mId);

        mOk = (Button) v.findViewById(R.id.gift_ok);
        mOk.setOnClickListener(view -> {
            // Both expected codes are recomputed on every press. code is null only when MD5 is
            // unavailable, and then the press does nothing.
            final String code = getMd5Hash(mId);
            final String deviceId = getMd5Hash(getDeviceId());
            if (code != null) {
                String unlockCode = mInput.getText().toString().trim();
                // The typed text is trimmed and compared case-sensitively, and the hash of either
                // identifier is accepted.
                boolean match = code.equals(unlockCode) || deviceId.equals(unlockCode);
                if (match) {
                    DbUtils.unlock(getActivity(), "all");

                    // Runs after the purchase row is written, so the reload sees the new unlock.
                    Manifest.getInstance().requestReload();

                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setMessage(R.string.success);
                    adb.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                        dismiss();
                    });
                    adb.create().show();
                } else {
                    Toast.makeText(getActivity(), "WRONG CODE", Toast.LENGTH_SHORT).show();
                }
            }
        });

        View copy = v.findViewById(R.id.gift_copy);
        copy.setOnClickListener(view -> {
            copyId();
            Toast.makeText(getActivity(), R.string.copied, Toast.LENGTH_SHORT).show();
        });
    }

    private String getSingleAccountName() {
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Phones get no title bar, while tablets get the enter-code title.
        if (!EnvUtils.isTablet()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            dialog.setTitle(getString(R.string.gift_code_enter));
        }

        return dialog;
    }

    /**
     * Takes the first 8 of the 16 MD5 bytes of in, encoded with the platform default charset. Each
     * byte is shifted left one bit, dropping its top bit and zeroing its lowest. The 8 bytes are
     * read as an unsigned number and printed in lowercase hex without leading zeros, so after
     * padding the result has 8 to 16 digits. Returns null if MD5 is unavailable.
     */
    public static String getMd5Hash(String in) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte messageDigest[] = digest.digest();

            byte[] half = new byte[8];

            for (int i = 0; i < half.length; i++) {
                half[i] = (byte) (messageDigest[i] << 1);
            }

            BigInteger no = new BigInteger(1, half);
            String hashtext = no.toString(16);

            // pad with leading zeros to at least 8 hex digits
            while (hashtext.length() < half.length) {
                hashtext = "0" + hashtext;
            }
            return hashtext;

        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
        }
        return null;
    }

    private void copyId() {
        ClipboardManager clipboard = (ClipboardManager) getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies mId, the same text shown in the dialog, as plain text labelled "id".
        ClipData clip = ClipData.newPlainText("id", mId);
        clipboard.setPrimaryClip(clip);
    }

    private String getDeviceId() {

        String id = Settings.Secure.getString(StickmanApp.sInstance.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Keeps the first 12 characters of the platform's secure Android id.
        id = id.substring(0, 12);
        return id;
    }

}
