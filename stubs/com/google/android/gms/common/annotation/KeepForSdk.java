// Stand-in for a play-services internal marker annotation; it carries no behaviour.
package com.google.android.gms.common.annotation;

public @interface KeepForSdk {
}
