// Stand-in for com.flurry.android.FlurryAgent (a third-party analytics service client); written
// from its caller initFlurry. It sends nothing anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/** Analytics entry point. Building the agent only records the settings; no data leaves the app. */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /** Collects the agent settings; {@link #build} applies them. */
    public static class Builder {
        private boolean mLogEnabled;
        private boolean mCaptureUncaughtExceptions;
        private long mContinueSessionMillis = 10000L;
        private int mLogLevel = Log.WARN;

        public Builder withLogEnabled(boolean logEnabled) {
            mLogEnabled = logEnabled;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            mCaptureUncaughtExceptions = capture;
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            mContinueSessionMillis = millis;
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            mLogLevel = logLevel;
            return this;
        }

        /**
         * "Starts" the agent for this key: with logging enabled it logs the settings; nothing is
         * sent and no exception handler is installed.
         */
        public void build(Context context, String apiKey) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            if (mLogEnabled) {
                Log.println(mLogLevel, TAG, "analytics off (stand-in): captureUncaught="
                        + mCaptureUncaughtExceptions + " continueSessionMillis=" + mContinueSessionMillis);
            }
        }
    }
}
