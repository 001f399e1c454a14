/*
 * Builds a new movie Scene from a source scene by interpolating between each pair of neighbouring
 * source frames, spreading the work over a fixed thread pool. generate first copies scene-wide
 * settings and masks, plus audio and unit animations when the run reaches the last frame. It then
 * hands each worker a slice of source segments through doGenerateSlice and joins the results in
 * submission order. A second parallel pass updates bounding boxes, and a final step applies
 * frame-by-frame unit animations. Progress goes to an optional Handler as SIGNAL_* messages, and
 * the pool is shut down when generate exits.
 */
package com.renlario.stickman.units;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.util.Pair;

import com.renlario.stickman.features.audio.AudioData;
import com.renlario.stickman.generator.interpolator.ConstantLengthInterpolator;
import com.renlario.stickman.generator.interpolator.IInterpolator;
import com.google.common.base.Optional;
import com.google.inject.internal.Preconditions;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generates movies by interpolating original scene frames.
 */
public class MovieGenerator {
    private static final String TAG = "MovieGenerator";
    public static final int SIGNAL_GENERATOR_STARTED = 100;
    public static final int SIGNAL_FRAME_COMPLETED = 101;
    public static final int SIGNAL_GENERATOR_IS_DONE = 102;

    /**
     * Modulus for progress messages; at 1, every segment sends one message.
     */
    private static final int LOG_THROTTLE = 1;

    @WorkerThread
    public static Scene generate(@NonNull Scene original, boolean parallel, @Nullable Handler h) throws InterruptedException, ExecutionException {
        // Covers the whole scene: segments from frame 0 up to the last frame.
        return generate(original, 0, original.getFramesNumber() - 1, parallel, h);
    }

    @WorkerThread
    public static Scene generate(@NonNull Scene original, int start, int end, boolean parallel, Handler h)
            throws InterruptedException, ExecutionException {
        // At least two frames are needed, since every segment interpolates frame i toward frame i
        // + 1.
        Preconditions.checkArgument(original.getFrames().size() > 1);

        if (h != null) h.obtainMessage(SIGNAL_GENERATOR_STARTED).sendToTarget();

        int numThreads = parallel ? Runtime.getRuntime().availableProcessors(): 1;
        ExecutorService executor = Executors.newFixedThreadPool(numThreads);
        try {

        final Scene movie = new Scene(original.mSettings);
        movie.mIsMovie = true;
        movie.mUnitsAssets = original.mUnitsAssets;
        movie.mSize = original.mSize;
        movie.mInterframesNum = original.mInterframesNum;
        movie.mSource = original;

        // Speed values are fetched once per source frame; doGenerateSlice reads them later through
        // movie.getSpeedMod.
        movie.mSpeedMods = original.mSpeedModifier.getFineSpeedValues(original.getFramesNumber());
        original.mMasks.copyInto(movie.mMasks);
        // Audio and unit animations are carried over only when the range ends at the last source
        // frame; any other range gets empty audio.
        if (end == original.getFramesNumber() -1) {
            // movie has all frames
            movie.mAudioData = original.mAudioData.copy();
            movie.mUnitAnimations.putAll(original.mUnitAnimations);
        } else {
            movie.mAudioData = new AudioData();
            // todo: copy applicable frame animations
        }

        // 1. spread the burden among threads using Futures
        List<Future<List<Frame>>> frameGenerationFutures = new LinkedList<>();
        // Each index i in [start, end) is one segment, from frame i to frame i + 1, and the last
        // thread takes the remainder; start 0, end 9 and four threads give part 2 and slices
        // [0,2), [2,4), [4,6), [6,9).
        int rangeLength = end - start;
        int part = rangeLength / numThreads;
        // A counter shared by all threads, so progress numbers rise across the whole run instead
        // of restarting in each slice.
        AtomicInteger progress = new AtomicInteger();
        for (int i= 0; i < numThreads; i++) {
            int slice_start = i * part;
            int slice_end = i < (numThreads - 1) ? (i + 1) * part : rangeLength;
            Log.e("MovieGenerator", slice_start + " " + slice_end + " :" + rangeLength);
            frameGenerationFutures.add(
                    executor.submit(() -> doGenerateSlice(start + slice_start, start + slice_end, original, movie, progress, h))
            );
        }

        // 2. simulate barrier - wait until every thread is done
        long startMillis = System.currentTimeMillis();
        // Futures are read in submission order, so slices are appended in frame order whichever
        // thread finishes first; get() rethrows a worker's failure as ExecutionException.
        for (Future<List<Frame>> future: frameGenerationFutures) {
            movie.mFrames.addAll(future.get());
        }
        Log.d(TAG, "generating took " + (System.currentTimeMillis() - startMillis));

        // 3. same for bounding box update
        List<Future<?>> frameUpdateFutures = new LinkedList<>();
        int framesNumber = movie.mFrames.size();
        part = framesNumber / numThreads;
        for (int i= 0; i < numThreads; i++) {
            int slice_start = i * part;
            int slice_end = i < (numThreads - 1) ? (i + 1) * part : framesNumber;
            Log.e("MovieGenerator", slice_start + " " + slice_end + " :" + framesNumber);
            frameUpdateFutures.add(
                    executor.submit(() -> {
                        // Only frames with transparency get their bounding boxes recomputed;
                        // slice_end - 1 is passed as the slice's last index.
                        for (Frame frame: movie.getFramesRange(slice_start, slice_end - 1)) {
                            if (frame.hasTransparency()) {
                                frame.updateBoundingBoxes();
                            }
                        }
                    })
            );
        }
        startMillis = System.currentTimeMillis();
        for (Future<?> future: frameUpdateFutures) {
            future.get();
        }
        Log.d(TAG, "adjusting took " + (System.currentTimeMillis() - startMillis));
        movie.ffToStart();

        // frame by frame hybrid animations
        applyFrameAnimation(original.mUnitAnimations, movie);
        return movie;
        } finally {
            // shutdownNow interrupts workers that are still running when a get() throws or the
            // caller is interrupted; doGenerateSlice checks the interrupt flag after each segment.
            executor.shutdownNow();
        }
    }

    /**
     * Internal method - generates slice [start; end).
     *
     * @param start start frame of the slice
     * @param end end frame of the slice
     * @param src original movie
     * @param movie destination movie
     */
    static List<Frame> doGenerateSlice(int start, int end,
                                @NonNull Scene src, @NonNull Scene movie,
                                @NonNull AtomicInteger progress,
                                @Nullable Handler h) {
        List<Frame> frames = new LinkedList<>();

        // An empty slice, such as the leading slices when there are fewer segments than threads,
        // yields no frames and sends no progress messages.
        if (start == end) return frames;

        IInterpolator interpolator = new ConstantLengthInterpolator();

        for (int i = start; i < end; i ++) {
            if (h != null && i % LOG_THROTTLE == 0) {
                Message frameProgress = h.obtainMessage(SIGNAL_FRAME_COMPLETED);
                frameProgress.arg1 = progress.incrementAndGet();
                // arg2 is the segment count of the whole source, whatever start and end are.
                frameProgress.arg2 = src.mFrames.size() - 1;
                frameProgress.sendToTarget();
            }
            // The step count per segment scales with that segment's speed modifier, is truncated,
            // and has a floor of one: speed 0.5 with 3 interframes gives 1.5, so 1, and speed 0.2
            // gives 0, which is raised to 1.
            int desiredStepsNumber = (int) (movie.getSpeedMod(i) * movie.mInterframesNum);
            desiredStepsNumber = Math.max(desiredStepsNumber, 1);

            List<Frame> generated = interpolator.interpolate(
                    src.mFrames.get(i), src.mFrames.get(i + 1), desiredStepsNumber, movie
            );
            // Thread.interrupted also clears the flag; on an interrupt or a null result, the
            // frames built so far are returned.
            if (Thread.interrupted() || generated == null) {
                Log.d(TAG, "generate: interrupted");
                return frames;
            }
            frames.addAll(generated);
        }

        return frames;
    }

    /**
     * For each animated unit, walks the movie frames that match the animation's source range. On
     * movie indices divisible by the period it advances the unit's state; on other indices it
     * re-applies the held state's first value. The state starts at (0, false) for each unit. The
     * period counts from movie frame 0, not from the range start, so with period 3 the state
     * advances at indices 0, 3 and 6.
     */
    private static void applyFrameAnimation(
            HashMap<String, FBFAnimation> unitAnimations,
            Scene scene
    ) {
        for (String unitName : unitAnimations.keySet()) {
            Pair<Integer, Boolean> unitState = new Pair<>(0, false);
            FBFAnimation animation = unitAnimations.get(unitName);
            if (animation == null) {
                continue;
            }
            int[] srcRange = translateSrcRangeToMovieRange(
                    scene, animation.startFrame, animation.endFrame);
            for (int frameIndex = srcRange[0]; frameIndex < srcRange[1];
                    frameIndex++) {
                Frame frame = scene.getFrameByIndex(frameIndex);
                Optional<Unit> unitOnFrame = frame.findUnitByExactName(unitName);
                if (unitOnFrame.isPresent()) {
                    if ((frameIndex % animation.period) == 0) {
                        unitState = unitOnFrame.get().nextState(unitState, animation.loop);
                    } else {
                        unitOnFrame.get().setAssetsState(unitState.first);
                    }
                }
            }
        }
    }

    /**
     * Maps a source frame range to movie indices by finding, for each bound, the first movie frame
     * whose mOriginFrameIndex equals it. Start and end both -1 mean the whole source. A bound with
     * no match falls back to 0 or to the last movie index. If movie frames 8 and 20 are the first
     * to originate from source frames 2 and 5, the result is {8, 20}.
     */
    private static int[] translateSrcRangeToMovieRange(
            Scene movie,
            int srcStartFrame,
            int srcEndFrame) {
        Preconditions.checkArgument(movie.isMovie());

        if ((srcEndFrame == -1) && (srcStartFrame == -1)) {
            srcEndFrame = movie.mSource.getFramesNumber() - 1;
            srcStartFrame = 0;
        }
        Preconditions.checkArgument(srcEndFrame > srcStartFrame);

        // -1 marks a bound not yet found, so only the first matching frame is kept for each bound.
        int[] range = {-1, -1};

        for (int frameIndex = 0; frameIndex < movie.getFramesNumber();
                frameIndex++) {
            if (range[0] == -1) {
                if (movie.getFrameByIndex(frameIndex).mOriginFrameIndex
                        == srcStartFrame) {
                    range[0] = frameIndex;
                }
            }
            if (range[1] == -1) {
                if (movie.getFrameByIndex(frameIndex).mOriginFrameIndex
                        == srcEndFrame) {
                    range[1] = frameIndex;
                }
            }
        }
        if (range[0] == -1) {
            range[0] = 0;
        }
        if (range[1] == -1) {
            range[1] = movie.getFramesNumber() - 1;
        }
        return range;
    }
}
