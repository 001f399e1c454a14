package com.selteza.android.gms.dynamite.descriptors.com.google.android.gms.measurement.dynamite;

import com.selteza.android.gms.common.util.DynamiteApi;
import com.selteza.android.gms.common.util.RetainForClient;

@DynamiteApi
@RetainForClient
public class ModuleDescriptor {

  @RetainForClient
  public static final String MODULE_ID = "com.selteza.android.gms.measurement.dynamite";

  /**
   * This value is a compile-time constant, so callers compiled against it keep the old number
   * until they are rebuilt.
   */
  @RetainForClient
  public static final int MODULE_VERSION = 7;
}
