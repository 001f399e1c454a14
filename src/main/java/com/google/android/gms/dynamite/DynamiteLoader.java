/*
 * Declares the binder interface for a remote module loader: querying a module's version for a
 * context and module id, reading the loader's own version, and creating a module, each with a
 * separate fallback variant.
 */
package com.google.android.gms.dynamite;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * IDynamiteLoader interface.
 */
public interface DynamiteLoader extends IInterface {
  int getModuleVersion(IObjectWrapper context, String moduleId, boolean loadUnknownVersion)
      throws RemoteException;

  int getModuleVersionFallback(IObjectWrapper context, String moduleId, boolean loadUnknownVersion)
      throws RemoteException;

  int getLoaderVersion() throws RemoteException;

  IObjectWrapper createModule(IObjectWrapper context, String moduleId, int moduleVersion)
      throws RemoteException;

  IObjectWrapper createModuleFallback(IObjectWrapper context, String moduleId, int moduleVersion)
      throws RemoteException;
}
