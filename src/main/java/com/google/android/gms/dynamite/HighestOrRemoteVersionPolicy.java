/*
 * Chooses between a locally bundled and a remotely provided module version, preferring the remote
 * one. The selection is 0 when neither version exists, 1 when the remote version is at least the
 * local one, and -1 otherwise.
 */
package com.google.android.gms.dynamite;

import android.content.Context;

final class HighestOrRemoteVersionPolicy implements DynamiteModule.VersionPolicy {
  @Override
  public final DynamiteModule.VersionPolicy.SelectionResult selectModule(Context context, String moduleId,
      DynamiteModule.VersionPolicy.IVersions versions)
      throws DynamiteModule.LoadingException {
    DynamiteModule.VersionPolicy.SelectionResult result = new DynamiteModule.VersionPolicy.SelectionResult();
    result.localVersion = versions.getLocalVersion(context, moduleId);
    // This lookup matches HighestOrLocalVersionPolicy; only the tie rule below differs.
    if (result.localVersion != 0) {
      result.remoteVersion = versions.getRemoteVersion(context, moduleId, false);
    } else {
      result.remoteVersion = versions.getRemoteVersion(context, moduleId, true);
    }
    if (result.localVersion == 0 && result.remoteVersion == 0) {
      result.selection = 0;
    } else if (result.remoteVersion >= result.localVersion) {
      result.selection = 1;
    } else {
      result.selection = -1;
    }
    return result;
  }
}
