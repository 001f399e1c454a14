/*
 * Public constants naming the measurement dynamite module and its version.
 */
package com.google.android.gms.dynamite.descriptors.com.google.android.gms.measurement.dynamite;

import com.google.android.gms.common.util.DynamiteApi;
import com.google.android.gms.common.util.RetainForClient;

@DynamiteApi
@RetainForClient
public class ModuleDescriptor {

  @RetainForClient
  public static final String MODULE_ID = "com.google.android.gms.measurement.dynamite";

  /**
   * Version 7; compared as an int against other versions.
   */
  @RetainForClient
  public static final int MODULE_VERSION = 7;
}
