/*
 * Client-side binder proxy for the callback-taking loader interface. Both methods write the
 * context, module name, version and callback in that order. They send them under code 2, or code 3
 * for the fallback, and unwrap the single binder in the reply as an IObjectWrapper.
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
public final class DynamiteLoaderV2Proxy extends BaseProxy implements DynamiteLoaderV2 {
  DynamiteLoaderV2Proxy(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.dynamite.IDynamiteLoaderV2");
  }

  @Override
  public final IObjectWrapper createModuleWithCallback(IObjectWrapper context, String moduleName,
      int moduleVersion, IObjectWrapper callback) throws RemoteException {
    Parcel parcel = obtainAndWriteInterfaceToken();
    Codecs.writeStrongInterface(parcel, context);
    parcel.writeString(moduleName);
    parcel.writeInt(moduleVersion);
    // The callback is written last, after the version int, so the remote side must read it there;
    // reordering these writes would shift every later field.
    Codecs.writeStrongInterface(parcel, callback);
    Parcel reply = transactAndReadException(2, parcel);
    IObjectWrapper module = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
    reply.recycle();
    return module;
  }

  @Override
  public final IObjectWrapper createModuleWithCallbackFallback(IObjectWrapper context,
      String moduleName, int moduleVersion, IObjectWrapper callback) throws RemoteException {
    Parcel parcel = obtainAndWriteInterfaceToken();
    Codecs.writeStrongInterface(parcel, context);
    parcel.writeString(moduleName);
    parcel.writeInt(moduleVersion);
    Codecs.writeStrongInterface(parcel, callback);
    // The payload is identical to createModuleWithCallback; only the transaction code differs.
    Parcel reply = transactAndReadException(3, parcel);
    IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
    reply.recycle();
    return result;
  }
}
