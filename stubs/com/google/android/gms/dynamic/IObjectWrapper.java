// Stand-in for the play-services internals: the binder-side handle to a wrapped object.
package com.google.android.gms.dynamic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.common.BaseProxy;

public interface IObjectWrapper extends IInterface {

  abstract class Stub extends Binder implements IObjectWrapper {
    static final String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    /** A null binder gives null; a same-process binder its own object; any other a proxy. */
    public static IObjectWrapper asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IObjectWrapper) {
        return (IObjectWrapper) local;
      }
      return new Proxy(binder);
    }

    private static final class Proxy extends BaseProxy implements IObjectWrapper {
      Proxy(IBinder binder) {
        super(binder, DESCRIPTOR);
      }
    }
  }
}
