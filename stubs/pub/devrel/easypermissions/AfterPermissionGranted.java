// Stand-in for pub.devrel.easypermissions.AfterPermissionGranted (EasyPermissions 1.x, a
// third-party runtime-permission helper); written from its caller SavedFragment.
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a no-argument method of a permission-result receiver that
 * {@link EasyPermissions#onRequestPermissionsResult} runs when every permission of the request
 * with this code was granted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    /** The request code. */
    int value();
}
