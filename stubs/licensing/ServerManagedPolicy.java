// Stand-in for the server-managed policy of the app-store licensing client (package licensing);
// written from its caller LicensingFragment.
package licensing;

import android.content.Context;

/**
 * A policy that follows the licence server's answers. The stand-in client never receives an
 * allowing answer, so access is never allowed.
 */
public class ServerManagedPolicy implements Policy {
    private final Obfuscator mObfuscator;
    private int mLastResponse = RETRY;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        mObfuscator = obfuscator;
    }

    /** Records an answer from the checker. */
    void processServerResponse(int response) {
        mLastResponse = response;
    }

    /** Access only after a LICENSED answer, which this client never gets. */
    @Override
    public boolean allowAccess() {
        return mLastResponse == LICENSED;
    }
}
