// Stand-in for the play-services internals: the client side of a binder interface.
package com.google.android.gms.internal.common;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BaseProxy implements IInterface {
  private final IBinder remote;
  private final String descriptor;

  protected BaseProxy(IBinder remote, String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }

  /** A fresh parcel that already carries the interface token. */
  protected Parcel obtainAndWriteInterfaceToken() {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken(descriptor);
    return data;
  }

  /**
   * Sends the call and returns the reply with its exception marker read; the caller recycles the
   * reply. The request parcel is always recycled here.
   */
  protected Parcel transactAndReadException(int code, Parcel data) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      remote.transact(code, data, reply, 0);
      reply.readException();
      return reply;
    } catch (RuntimeException e) {
      reply.recycle();
      throw e;
    } finally {
      data.recycle();
    }
  }
}
