// Stand-in for a play-services internal marker annotation; it carries no behaviour.
package com.selteza.android.gms.common.annotation;

public @interface KeepForSdk {
}
