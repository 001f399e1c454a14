/*
 * Declares a second binder loader interface whose create calls pass a callback wrapper along with
 * the context, module id and minimum version, with a separate fallback variant.
 */
package com.google.android.gms.dynamite;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * IDynamiteLoaderV2 interface.
 */
public interface DynamiteLoaderV2 extends IInterface {
  IObjectWrapper createModuleWithCallback(IObjectWrapper context, String moduleId,
      int minimumVersion, IObjectWrapper callback) throws RemoteException;
  IObjectWrapper createModuleWithCallbackFallback(IObjectWrapper context, String moduleId,
      int minimumVersion, IObjectWrapper callback) throws RemoteException;
}
