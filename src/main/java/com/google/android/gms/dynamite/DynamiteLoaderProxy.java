/*
 * Client-side binder proxy that implements the module loader interface by marshalling each call
 * into a parcel and sending it to the remote binder under a fixed code. Each method writes the
 * context and its other arguments in declaration order, then reads one value from the reply before
 * recycling it. Codes 2 to 6 map to createModule, getModuleVersion, createModuleFallback,
 * getModuleVersionFallback and getLoaderVersion, and the remote side must read arguments in the
 * same order under the same codes.
 */
package com.google.android.gms.dynamite;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.common.BaseProxy;
import com.google.android.gms.internal.common.Codecs;

/**
 * Proxy type to access a remote Dynamite loader.
 */
public final class DynamiteLoaderProxy extends BaseProxy implements DynamiteLoader {
  /**
   * Package-private, so instances are created only from within this package.
   */
  DynamiteLoaderProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.dynamite.IDynamiteLoader");
  }

  @Override
  public final IObjectWrapper createModule(IObjectWrapper context, String moduleName, int moduleVersion)
      throws RemoteException {
    Parcel parcel = obtainAndWriteInterfaceToken();
    Codecs.writeStrongInterface(parcel, context);
    parcel.writeString(moduleName);
    parcel.writeInt(moduleVersion);
    Parcel reply = transactAndReadException(2, parcel);
    // The reply holds one strong binder, unwrapped as an IObjectWrapper; the reply is recycled
    // only after this read, because recycling gives the parcel back for reuse.
    IObjectWrapper module = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
    reply.recycle();
    return module;
  }

  @Override
  public final int getModuleVersion(IObjectWrapper context, String moduleName,
      boolean loadUnknownVersion) throws RemoteException {
    Parcel parcel = obtainAndWriteInterfaceToken();
    Codecs.writeStrongInterface(parcel, context);
    parcel.writeString(moduleName);
    // The boolean goes through Codecs rather than a Parcel primitive, so the receiving side must
    // decode it with the matching codec.
    Codecs.writeBoolean(parcel, loadUnknownVersion);
    Parcel reply = transactAndReadException(3, parcel);
    int version = reply.readInt();
    reply.recycle();
    return version;
  }

  @Override
  public final IObjectWrapper createModuleFallback(IObjectWrapper context, String moduleId,
      int minimumVersion)
      throws RemoteException {
    Parcel parcel = obtainAndWriteInterfaceToken();
    Codecs.writeStrongInterface(parcel, context);
    parcel.writeString(moduleId);
    parcel.writeInt(minimumVersion);
    Parcel reply = transactAndReadException(4, parcel);
    IObjectWrapper module = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
    reply.recycle();
    return module;
  }

  @Override
  public final int getModuleVersionFallback(IObjectWrapper context, String moduleId,
      boolean loadUnknownVersion) throws RemoteException {
    Parcel parcel = obtainAndWriteInterfaceToken();
    Codecs.writeStrongInterface(parcel, context);
    parcel.writeString(moduleId);
    Codecs.writeBoolean(parcel, loadUnknownVersion);
    Parcel reply = transactAndReadException(5, parcel);
    int version = reply.readInt();
    reply.recycle();
    return version;
  }

  @Override
  public final int getLoaderVersion() throws RemoteException {
    // No arguments follow the interface token, so the request parcel is passed straight into the
    // transaction.
    Parcel reply = transactAndReadException(6, obtainAndWriteInterfaceToken());
    int version = reply.readInt();
    reply.recycle();
    return version;
  }
}
