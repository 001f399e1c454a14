// Stand-in for the play-services internals: the types the version policies need. No module is
// loaded here.
package com.google.android.gms.dynamite;

import android.content.Context;

public final class DynamiteModule {
  private DynamiteModule() {
  }

  public interface VersionPolicy {
    SelectionResult selectModule(Context context, String moduleId, IVersions versions)
        throws LoadingException;

    interface IVersions {
      int getLocalVersion(Context context, String moduleId);

      int getRemoteVersion(Context context, String moduleId, boolean forceStaging)
          throws LoadingException;
    }

    /** selection: -1 the local module, 1 the remote one, 0 none. */
    class SelectionResult {
      public int localVersion = 0;
      public int remoteVersion = 0;
      public int selection = 0;
    }
  }

  public static class LoadingException extends Exception {
    public LoadingException(String message) {
      super(message);
    }

    public LoadingException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
