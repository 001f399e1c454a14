/*
 * Decides where a dynamite module is loaded from. It reads the local version first, then the
 * remote version, then picks the local copy when it is at least as new, the remote one when it is
 * newer, or neither when both are 0.
 */
package com.google.android.gms.dynamite;

import android.content.Context;

final class HighestOrLocalVersionPolicy implements DynamiteModule.VersionPolicy {
  @Override
  public final DynamiteModule.VersionPolicy.SelectionResult selectModule(Context context, String moduleId,
      DynamiteModule.VersionPolicy.IVersions versions)
      throws DynamiteModule.LoadingException {
    DynamiteModule.VersionPolicy.SelectionResult result = new DynamiteModule.VersionPolicy.SelectionResult();
    result.localVersion = versions.getLocalVersion(context, moduleId);
    // The last argument of getRemoteVersion is true only when no local copy exists.
    if (result.localVersion != 0) {
      result.remoteVersion = versions.getRemoteVersion(context, moduleId, false);
    } else {
      result.remoteVersion = versions.getRemoteVersion(context, moduleId, true);
    }
    if (result.localVersion == 0 && result.remoteVersion == 0) {
      // No module is available.
      result.selection = 0;
    } else if (result.localVersion >= result.remoteVersion) {
      // A tie goes to the local side: local 5 and remote 5 gives -1, while local 4 and remote 5
      // gives 1.
      result.selection = -1;
    } else {
      result.selection = 1;
    }
    return result;
  }
}
