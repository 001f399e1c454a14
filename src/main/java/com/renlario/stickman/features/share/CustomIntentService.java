package com.renlario.stickman.features.share;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Works like IntentService: each start intent is handled in turn on one worker thread, and the
 * service stops itself once the last one is done. Unlike IntentService, a job can ask whether
 * newer start intents are already queued behind it.
 */
public abstract class CustomIntentService extends Service {

    private static final int WHAT_INTENT = 0;

    private final String mName;
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
            // Stops only if this was the latest start; a newer start keeps the service alive.
            stopSelf(msg.arg1);
        }
    }

    /**
     * The name is used for the worker thread.
     */
    public CustomIntentService(String name) {
        super();
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("CustomIntentService[" + mName + "]");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = mServiceHandler.obtainMessage(WHAT_INTENT);
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mServiceLooper.quit();
        super.onDestroy();
    }

    /**
     * True if another start intent waits behind the one being handled now. The message being
     * handled has already left the queue, so it is not counted.
     */
    protected boolean hasMessages() {
        return mServiceHandler.hasMessages(WHAT_INTENT);
    }

    /**
     * Runs on the worker thread, one intent at a time.
     */
    protected abstract void onHandleIntent(Intent intent);
}
