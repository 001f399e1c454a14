// Stand-in for the obfuscator type of the app-store licensing client (package licensing); written
// from its caller LicensingFragment.
package licensing;

/** Something that hides the licence answer a policy keeps on the device. */
public interface Obfuscator {
}
