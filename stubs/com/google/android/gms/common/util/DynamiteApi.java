// Stand-in for a play-services internal marker annotation; it carries no behaviour.
package com.google.android.gms.common.util;

public @interface DynamiteApi {
}
