package com.google.android.gms.flags;

public final class R {
  private R() {}
}
