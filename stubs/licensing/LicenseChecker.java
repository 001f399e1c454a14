// Stand-in for the licence checker of the app-store licensing client (package licensing); written
// from its caller LicensingFragment. There is no licence server here: every check is refused.
package licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Client of the licence server. This stand-in reaches no server and holds no key: each
 * {@link #checkAccess} is answered with {@link LicenseCheckerCallback#dontAllow} and reason
 * {@link Policy#NOT_LICENSED}, delivered later on the main thread as a server answer would be.
 * It never allows.
 */
public class LicenseChecker {
    private final Context mContext;
    private final Policy mPolicy;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** The key is accepted for signature compatibility and not used. */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mContext = context;
        mPolicy = policy;
    }

    /** Starts a check; the refusal arrives on the main thread after this call returns. */
    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(() -> {
            if (mPolicy instanceof ServerManagedPolicy) {
                ((ServerManagedPolicy) mPolicy).processServerResponse(Policy.NOT_LICENSED);
            }
            callback.dontAllow(Policy.NOT_LICENSED);
        });
    }

    /** The cached decision, without asking a server: what the policy allows (never, here). */
    public boolean quickCheckAccess() {
        return mPolicy != null && mPolicy.allowAccess();
    }

    /** Drops answers not yet delivered. */
    public synchronized void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
