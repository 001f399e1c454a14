// Stand-in for the play-services internals: parcel helpers for binder proxies.
package com.google.android.gms.internal.common;

import android.os.IInterface;
import android.os.Parcel;

public final class Codecs {
  private Codecs() {
  }

  public static void writeStrongInterface(Parcel parcel, IInterface value) {
    parcel.writeStrongBinder(value == null ? null : value.asBinder());
  }

  public static void writeBoolean(Parcel parcel, boolean value) {
    parcel.writeInt(value ? 1 : 0);
  }
}
