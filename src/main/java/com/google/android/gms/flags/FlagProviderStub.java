/*
 * Server-side binder stub that decodes flag transactions and calls the abstract FlagProvider
 * methods a subclass supplies. Code 1 runs init. Codes 2 to 5 read a name, a default and a source,
 * call the typed getter, and write no-exception followed by the value.
 */
package com.google.android.gms.flags;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.flags.BaseStub;
import com.google.android.gms.internal.flags.ParcelCodecs;

/**
 * Binder stub that serves a flag provider.
 */
public abstract class FlagProviderStub extends BaseStub implements FlagProvider  {
  public FlagProviderStub() {
    super("com.google.android.gms.flags.IFlagProvider");
  }

  /**
   * Returns null for a null binder and the same-process object when the binder already holds a
   * FlagProvider. Otherwise it wraps the binder in a FlagProviderProxy.
   */
  public static FlagProvider asInterface(IBinder iBinder) {
    if (iBinder == null) {
      return null;
    }
    IInterface local = iBinder.queryLocalInterface("com.google.android.gms.flags.IFlagProvider");
    if (local instanceof FlagProvider) {
      return (FlagProvider) local;
    }
    return new FlagProviderProxy(iBinder);
  }

  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags)
          throws RemoteException {
    switch (code) {
      case 1:
        init(IObjectWrapper.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;

      case 2:
        // Java evaluates arguments left to right, so the reads follow the name, default, source
        // order of the request.
        boolean booleanFlagValue = getBooleanFlagValue(data.readString(), ParcelCodecs.readBoolean(data),
                data.readInt());
        reply.writeNoException();
        ParcelCodecs.writeBoolean(reply, booleanFlagValue);
        return true;

      case 3:
        // Both ints are read in order: the first is the default value, the second the source.
        int intFlagValue = getIntFlagValue(data.readString(), data.readInt(), data.readInt());
        reply.writeNoException();
        reply.writeInt(intFlagValue);
        return true;

      case 4:
        long longFlagValue = getLongFlagValue(data.readString(), data.readLong(),
                data.readInt());
        reply.writeNoException();
        reply.writeLong(longFlagValue);
        return true;

      case 5:
        String stringFlagValue = getStringFlagValue(data.readString(), data.readString(),
                data.readInt());
        reply.writeNoException();
        reply.writeString(stringFlagValue);
        return true;

      // Returning false reports that the code was not handled here.
      default:
        return false;
    }
  }
}
