/*
 * Declares the binder interface for looking up typed flag values by name, where each getter takes
 * a caller default and an int source, plus an init call that hands the provider a wrapped object.
 */
package com.google.android.gms.flags;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * IFlagProvider interface.
 */
public interface FlagProvider extends IInterface {
  boolean getBooleanFlagValue(String name, boolean defaultValue, int source)
          throws RemoteException;

  int getIntFlagValue(String name, int defaultValue, int source)
          throws RemoteException;

  long getLongFlagValue(String name, long defaultValue, int source)
          throws RemoteException;

  String getStringFlagValue(String name, String defaultValue, int source)
          throws RemoteException;

  void init(IObjectWrapper data) throws RemoteException;
}
