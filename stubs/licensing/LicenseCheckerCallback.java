// Stand-in for the licence-check callback of the app-store licensing client (package licensing);
// written from its caller LicensingFragment.
package licensing;

/** Receives the answer of {@link LicenseChecker#checkAccess}. */
public interface LicenseCheckerCallback {
    /** The licence was confirmed; reason is a {@link Policy} code. */
    void allow(int reason);

    /** The licence was refused; reason is {@link Policy#NOT_LICENSED} or {@link Policy#RETRY}. */
    void dontAllow(int reason);

    /** The check itself could not be made; errorCode tells why. */
    void applicationError(int errorCode);
}
