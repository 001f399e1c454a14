// Stand-in for the play-services flags internals: the client side of the flag provider binder.
package com.google.android.gms.flags;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.common.BaseProxy;
import com.google.android.gms.internal.common.Codecs;
import com.google.android.gms.internal.flags.ParcelCodecs;

/** Writes each call in the layout FlagProviderStub reads: code 1 init, codes 2 to 5 the getters. */
public class FlagProviderProxy extends BaseProxy implements FlagProvider {
  FlagProviderProxy(IBinder binder) {
    super(binder, "com.google.android.gms.flags.IFlagProvider");
  }

  @Override
  public void init(IObjectWrapper data) throws RemoteException {
    Parcel parcel = obtainAndWriteInterfaceToken();
    Codecs.writeStrongInterface(parcel, data);
    transactAndReadException(1, parcel).recycle();
  }

  @Override
  public boolean getBooleanFlagValue(String name, boolean defaultValue, int source)
      throws RemoteException {
    Parcel parcel = obtainAndWriteInterfaceToken();
    parcel.writeString(name);
    ParcelCodecs.writeBoolean(parcel, defaultValue);
    parcel.writeInt(source);
    Parcel reply = transactAndReadException(2, parcel);
    boolean value = ParcelCodecs.readBoolean(reply);
    reply.recycle();
    return value;
  }

  @Override
  public int getIntFlagValue(String name, int defaultValue, int source) throws RemoteException {
    Parcel parcel = obtainAndWriteInterfaceToken();
    parcel.writeString(name);
    parcel.writeInt(defaultValue);
    parcel.writeInt(source);
    Parcel reply = transactAndReadException(3, parcel);
    int value = reply.readInt();
    reply.recycle();
    return value;
  }

  @Override
  public long getLongFlagValue(String name, long defaultValue, int source) throws RemoteException {
    Parcel parcel = obtainAndWriteInterfaceToken();
    parcel.writeString(name);
    parcel.writeLong(defaultValue);
    parcel.writeInt(source);
    Parcel reply = transactAndReadException(4, parcel);
    long value = reply.readLong();
    reply.recycle();
    return value;
  }

  @Override
  public String getStringFlagValue(String name, String defaultValue, int source)
      throws RemoteException {
    Parcel parcel = obtainAndWriteInterfaceToken();
    parcel.writeString(name);
    parcel.writeString(defaultValue);
    parcel.writeInt(source);
    Parcel reply = transactAndReadException(5, parcel);
    String value = reply.readString();
    reply.recycle();
    return value;
  }
}
