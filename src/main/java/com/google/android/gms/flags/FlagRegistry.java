/*
 * Keeps registered Flag objects in an insertion-ordered list and offers a static entry point that
 * passes a Context to the shared flag value provider obtained from Singletons.
 */
package com.google.android.gms.flags;

import android.content.Context;

import com.google.android.gms.common.annotation.KeepForSdk;

import java.util.ArrayList;
import java.util.Collection;

public class FlagRegistry {
  private final Collection<Flag> flags = new ArrayList<>();
  private final Collection<Flag.StringFlag> stringFlags = new ArrayList<>();
  private final Collection<Flag.StringFlag> pendingStringFlags = new ArrayList<>();

  public final void addFlag(Flag flag) {
    // Duplicates are kept, since the list does no checks.
    flags.add(flag);
  }

  /**
   * Initializes the flag provider with the given context.
   */
  @KeepForSdk
  public static void initialize(Context context) {
    Singletons.flagValueProvider().initialize(context);
  }
}
