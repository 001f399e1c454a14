// Stand-in for the licence policy type of the app-store licensing client (package licensing);
// written from its caller LicensingFragment (which handles reason 291, RETRY, apart).
package licensing;

/** Decides from the last licence answer whether the app may run. */
public interface Policy {
    /** The licence server confirmed the licence. */
    int LICENSED = 0x0100;
    /** The licence server refused the licence. */
    int NOT_LICENSED = 0x0231;
    /** No usable answer; the check may be tried again. */
    int RETRY = 0x0123;

    /** Whether the last recorded answer allows use. */
    boolean allowAccess();
}
