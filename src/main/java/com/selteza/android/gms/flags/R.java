package com.selteza.android.gms.flags;

public final class R {
  private R() {}
}
