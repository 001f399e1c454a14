package com.selteza.drive;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveResourceClient;

/**
 * Signs in to Drive and hands the subclass a client. Through the local-folder Drive stand-in the
 * sign-in needs no account and succeeds once its folder exists.
 */
public abstract class BaseDriveActivity extends Activity {
    private static final String TAG = "stickman.backup";

    private DriveResourceClient mDriveResourceClient;

    /** On success calls onDriveClientReady, on failure onSignInError, both on the main thread. */
    protected void signIn() {
        Drive.signIn(this)
                .addOnSuccessListener(this, client -> {
                    mDriveResourceClient = client;
                    onDriveClientReady();
                })
                .addOnFailureListener(this, e -> {
                    Log.e(TAG, "Drive sign-in failed", e);
                    onSignInError();
                });
    }

    protected abstract void onDriveClientReady();

    protected void onSignInError() {
    }

    /** Not reached through the stand-in: its sign-in asks the user nothing. */
    protected void onUserCancel() {
    }

    protected DriveResourceClient getDriveResourceClient() {
        return mDriveResourceClient;
    }

    /** Nothing to revoke: the stand-in holds no account. */
    public static void revokeAccess(Activity activity) {
    }
}
