/*
 * Runs submitted tasks one at a time, in submission order, on a private single-thread executor.
 */
package com.renlario.stickman.utils;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TasksQueue {

    private ExecutorService mExecutor;

    public TasksQueue() {
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public <T> Single<T> schedule(Callable<T> callable) {
        // The task is queued at once, not on subscription; the Single blocks a computation thread
        // on get and reports task failures wrapped in ExecutionException.
        final Future<T> future = mExecutor.submit(callable);
        return Single.fromCallable(future::get)
                .subscribeOn(Schedulers.computation());
    }

}
