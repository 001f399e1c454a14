// Stand-in for the play-services flags internals. No flag service exists here, so every flag
// keeps its default value.
package com.google.android.gms.flags;

import android.content.Context;

public final class Singletons {
  private static final FlagValueProvider FLAG_VALUE_PROVIDER = new FlagValueProvider();

  private Singletons() {
  }

  public static FlagValueProvider flagValueProvider() {
    return FLAG_VALUE_PROVIDER;
  }

  public static final class FlagValueProvider {
    FlagValueProvider() {
    }

    /** Nothing to connect to: the flags keep their defaults. */
    public void initialize(Context context) {
    }
  }
}
