/*
 * Routes lifecycle events to WatchFragment: ON_RESUME calls startAnimation and ON_PAUSE calls
 * stopAnimation.
 */
package com.renlario.stickman.features.landing;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class WatchFragment_LifecycleAdapter implements GeneratedAdapter {
    final WatchFragment mReceiver;

    WatchFragment_LifecycleAdapter(WatchFragment receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // There are no any-event handlers, so calls flagged onAny do nothing.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            // When a logger is present, approveCall lets each method run only once per event
            // dispatch.
            if (!hasLogger || logger.approveCall("startAnimation", 1)) {
                mReceiver.startAnimation();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("stopAnimation", 1)) {
                mReceiver.stopAnimation();
            }
        }
    }
}
