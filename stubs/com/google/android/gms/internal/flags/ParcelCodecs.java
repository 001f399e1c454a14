// Stand-in for the play-services internals: parcel helpers for the flag provider binder.
package com.google.android.gms.internal.flags;

import android.os.Parcel;

public final class ParcelCodecs {
  private ParcelCodecs() {
  }

  public static boolean readBoolean(Parcel parcel) {
    return parcel.readInt() != 0;
  }

  public static void writeBoolean(Parcel parcel, boolean value) {
    parcel.writeInt(value ? 1 : 0);
  }
}
