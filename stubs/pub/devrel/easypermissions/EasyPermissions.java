// Stand-in for pub.devrel.easypermissions.EasyPermissions (EasyPermissions 1.x, a third-party
// runtime-permission helper for the support library); written from its callers ShareFragment,
// SoundMethodDialog, SavedFragment, SettingsFragment and ExFilePickerActivity.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.Set;

/**
 * Checks and requests runtime permissions and turns the raw result into calls on the receivers.
 *
 * <p>A request goes to Android through the host (an Activity, a support Fragment or a framework
 * Fragment). When every permission is already held, the host gets the "all granted" result at once
 * and nothing is asked. When Android says a rationale should be shown, a dialog with the rationale
 * comes first: OK asks Android, Cancel reports all as denied. The host forwards Android's answer
 * from its onRequestPermissionsResult to {@link #onRequestPermissionsResult}, which calls
 * {@link PermissionCallbacks#onPermissionsGranted}/{@link PermissionCallbacks#onPermissionsDenied}
 * and, when all were granted, the receivers' methods annotated with
 * {@link AfterPermissionGranted} for that request code.
 */
public class EasyPermissions {

    /** Receives the granted and the denied part of a permission request. */
    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, @NonNull List<String> perms);

        void onPermissionsDenied(int requestCode, @NonNull List<String> perms);
    }

    private EasyPermissions() {
    }

    /** True when the context holds every permission (always true before Android 6). */
    public static boolean hasPermissions(Context context, @NonNull String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (context == null) {
            throw new IllegalArgumentException("Can't check permissions for null context");
        }
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks for the permissions on behalf of an activity; the answer comes to the activity. */
    public static void requestPermissions(@NonNull final Activity host, String rationale,
            final int requestCode, @NonNull final String... perms) {
        request(host, host, host, perm -> ActivityCompat.shouldShowRequestPermissionRationale(host, perm),
                () -> ActivityCompat.requestPermissions(host, perms, requestCode), rationale, requestCode, perms);
    }

    /** Asks for the permissions on behalf of a support fragment; the answer comes to the fragment. */
    public static void requestPermissions(@NonNull final android.support.v4.app.Fragment host,
            String rationale, final int requestCode, @NonNull final String... perms) {
        request(host.getContext(), host.getActivity(), host, host::shouldShowRequestPermissionRationale,
                () -> host.requestPermissions(perms, requestCode), rationale, requestCode, perms);
    }

    /**
     * Asks for the permissions on behalf of a framework fragment (e.g. a PreferenceFragment); the
     * answer comes to the fragment.
     */
    public static void requestPermissions(@NonNull final android.app.Fragment host, String rationale,
            final int requestCode, @NonNull final String... perms) {
        // Below Android 6 hasPermissions is always true, so these calls run on 6 and later only.
        request(host.getActivity(), host.getActivity(), host, host::shouldShowRequestPermissionRationale,
                () -> host.requestPermissions(perms, requestCode), rationale, requestCode, perms);
    }

    /**
     * Answers at once when everything is granted; else asks through ask, after the rationale
     * dialog when Android says one is due for any of the permissions.
     */
    private static void request(Context context, Activity dialogHost, Object host, Predicate<String> showRationaleFor,
            Runnable ask, String rationale, int requestCode, String[] perms) {
        if (hasPermissions(context, perms)) {
            notifyAlreadyGranted(host, requestCode, perms);
            return;
        }
        boolean showRationale = false;
        for (String perm : perms) {
            showRationale |= showRationaleFor.test(perm);
        }
        if (showRationale && dialogHost != null) {
            showRationaleDialog(dialogHost, rationale, host, requestCode, perms, ask);
        } else {
            ask.run();
        }
    }

    /**
     * Splits Android's answer into granted and denied permissions and reports both to every
     * receiver that implements {@link PermissionCallbacks}. When something was granted and nothing
     * denied, each receiver's {@link AfterPermissionGranted} methods for the request code run too.
     */
    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            boolean isGranted = i < grantResults.length
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            (isGranted ? granted : denied).add(permissions[i]);
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                PermissionCallbacks callbacks = (PermissionCallbacks) receiver;
                if (!granted.isEmpty()) {
                    callbacks.onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    callbacks.onPermissionsDenied(requestCode, denied);
                }
            }
            if (!granted.isEmpty() && denied.isEmpty()) {
                runAnnotatedMethods(receiver, requestCode);
            }
        }
    }

    private static void notifyAlreadyGranted(Object host, int requestCode, String[] perms) {
        int[] results = new int[perms.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        onRequestPermissionsResult(requestCode, perms, results, host);
    }

    private static void showRationaleDialog(Context context, String rationale, final Object host,
            final int requestCode, final String[] perms, final Runnable ask) {
        new AlertDialog.Builder(context)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> ask.run())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (host instanceof PermissionCallbacks) {
                        ((PermissionCallbacks) host).onPermissionsDenied(requestCode,
                                new ArrayList<>(Arrays.asList(perms)));
                    }
                })
                .show();
    }

    /**
     * Runs the receiver's no-argument methods annotated with this request code, including those
     * declared in its superclasses; an overridden method runs once.
     */
    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        if (receiver == null) {
            return;
        }
        Set<String> seen = new HashSet<>();
        for (Class<?> c = receiver.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            String name = c.getName();
            if (name.startsWith("android.") || name.startsWith("java.")) {
                break;
            }
            for (Method method : c.getDeclaredMethods()) {
                AfterPermissionGranted ann = method.getAnnotation(AfterPermissionGranted.class);
                if (ann == null || ann.value() != requestCode || !seen.add(method.getName())) {
                    continue;
                }
                if (method.getParameterTypes().length > 0) {
                    throw new RuntimeException("Cannot execute method " + method.getName()
                            + " because it has parameters.");
                }
                try {
                    method.setAccessible(true);
                    method.invoke(receiver);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new RuntimeException(cause);
                }
            }
        }
    }
}
