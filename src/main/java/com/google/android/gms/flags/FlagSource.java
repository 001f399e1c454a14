/*
 * Source-retained annotation type, dropped at compile time, declaring one int constant equal to 0.
 */
package com.google.android.gms.flags;

import com.google.android.gms.common.annotation.KeepForSdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@KeepForSdk
public @interface FlagSource {
  @KeepForSdk
  int G = 0;
}
