/*
 * Gives subclasses a lazily started background HandlerThread with its own Handler for jobs, plus a
 * main-thread Handler for posting results.
 */
package com.meltara.basis.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Base of a worker: jobs run on a HandlerThread, callbacks are posted to the main thread.
 */
public class BaseWorker {

    /** Read on the worker thread and the main thread. */
    protected volatile boolean running = false;

    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    protected Handler workHandler;

    private HandlerThread workThread;

    /**
     * Does nothing if the thread already runs; the thread is named after the subclass, and
     * workHandler is only set once this has been called.
     */
    protected synchronized void startWorkThread() {
        if (workThread != null) return;
        workThread = new HandlerThread(getClass().getSimpleName());
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    /**
     * quitSafely lets messages already due finish; clearing workThread lets a later
     * startWorkThread build a fresh thread and handler.
     */
    protected synchronized void stopWorkThread() {
        if (workThread == null) return;
        workThread.quitSafely();
        workThread = null;
    }
}
