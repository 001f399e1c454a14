package com.renlario.stickman.units;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Packs the generation arguments so the step can run later as a Callable.
 */
public final class GenerateTask implements Callable {
    private final int first;
    private final int second;
    private final int third;
    private final Scene firstScene;
    private final Scene secondScene;
    private final AtomicInteger counter;
    private final Handler handler;

    /**
     * Captures the arguments passed on to the movie generator's generation step.
     */
    public GenerateTask(int first, int second, int third, Scene firstScene, Scene secondScene, AtomicInteger counter, Handler handler) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.firstScene = firstScene;
        this.secondScene = secondScene;
        this.counter = counter;
        this.handler = handler;
    }

    @Override
    public final Object call() throws Exception {
        // Arguments are passed in constructor order, and the result is whatever the generator
        // returns.
        return MovieGenerator._lambda$generate$0(this.first, this.second, this.third, this.firstScene, this.secondScene, this.counter, this.handler);
    }
}
