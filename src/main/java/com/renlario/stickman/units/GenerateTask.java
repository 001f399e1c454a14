package com.renlario.stickman.units;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Packs the generation arguments so the step can run later as a Callable.
 */
public final class GenerateTask implements Callable {
    private final int start;
    private final int sliceStart;
    private final int sliceEnd;
    private final Scene original;
    private final Scene movie;
    private final AtomicInteger progress;
    private final Handler handler;

    /**
     * Captures the arguments passed on to the movie generator's generation step.
     */
    public GenerateTask(int start, int sliceStart, int sliceEnd, Scene original, Scene movie, AtomicInteger progress, Handler handler) {
        this.start = start;
        this.sliceStart = sliceStart;
        this.sliceEnd = sliceEnd;
        this.original = original;
        this.movie = movie;
        this.progress = progress;
        this.handler = handler;
    }

    @Override
    public final Object call() throws Exception {
        // The slice bounds are offset by start, as in the generator's own submit, and the result
        // is the slice's frames.
        return MovieGenerator.doGenerateSlice(this.start + this.sliceStart, this.start + this.sliceEnd, this.original, this.movie, this.progress, this.handler);
    }
}
