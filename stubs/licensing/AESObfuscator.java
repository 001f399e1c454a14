// Stand-in for the AES obfuscator of the app-store licensing client (package licensing); written
// from its caller LicensingFragment. No answer is ever stored, so it holds its inputs only.
package licensing;

/** Holds the salt, application id and device id that tie stored licence data to this device. */
public class AESObfuscator implements Obfuscator {
    private final byte[] mSalt;
    private final String mApplicationId;
    private final String mDeviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        mSalt = salt == null ? new byte[0] : salt.clone();
        mApplicationId = applicationId;
        mDeviceId = deviceId;
    }
}
