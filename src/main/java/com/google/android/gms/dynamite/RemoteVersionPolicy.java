/*
 * Picks between the local and remote copies of a named module by comparing their version numbers.
 * It prefers the remote copy when it is at least as new, and reports 0 when neither copy exists.
 */
package com.google.android.gms.dynamite;

import android.content.Context;

final class RemoteVersionPolicy implements DynamiteModule.VersionPolicy {
  @Override
  public final DynamiteModule.VersionPolicy.SelectionResult selectModule(Context context, String name,
      DynamiteModule.VersionPolicy.IVersions versions)
      throws DynamiteModule.LoadingException {
    DynamiteModule.VersionPolicy.SelectionResult result = new DynamiteModule.VersionPolicy.SelectionResult();
    result.localVersion = versions.getLocalVersion(context, name);
    // Unlike the two highest-version policies, the remote lookup here always passes true.
    result.remoteVersion = versions.getRemoteVersion(context, name, true);
    if (result.localVersion == 0 && result.remoteVersion == 0) {
      // No module is available.
      result.selection = 0;
    } else if (result.remoteVersion >= result.localVersion) {
      // A tie goes to remote: local 3 and remote 3 give 1. Only a strictly newer local version,
      // such as local 5 against remote 0, reaches -1.
      result.selection = 1;
    } else {
      result.selection = -1;
    }
    return result;
  }
}
