/*
 * Passes progress up a chain of listeners. report stores the value, maps it from its own scale
 * onto from..to, and passes it to its writer and to its parent, which maps it again onto its own
 * range, so the root's writer gets the progress of the whole work. withSpan makes child listeners
 * that share the same StopState object, so the stopped flag, stop reasons, callbacks and parent
 * stop listener are common to the whole tree. Stop state is guarded by locking the StopState,
 * while the stopped flag and parent stop listener are volatile, so isStopped reads them without a
 * lock.
 */
package com.company.product.services.core.progress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Progress and stop requests of a piece of work.
 *
 * <p>A listener takes progress from 0 to 100, or from 0 to 10000 when it is of high precision, and
 * maps it linearly onto the range it was made for: the range of its parent for a listener made
 * with {@link #withSpan}, else the range given to create, which its writer gets. A listener and all
 * the listeners made from it share one stop state: stopping any of them stops them all.
 */
public class ProgressListener implements StopListener {

    /**
     * Full-scale values that report divides by: 100 for normal listeners and 10000 for
     * high-precision ones.
     */
    private static final int SCALE = 100;
    private static final int HIGH_PRECISION_SCALE = 10000;

    /**
     * Gets the reasons when the work is stopped.
     */
    @FunctionalInterface
    public interface StopCallback {
        void onStop(List<String> reasons);
    }

    /**
     * What a listener and the listeners made from it share.
     */
    private static final class StopState {
        /**
         * Volatile so isStopped can read it without locking; it is written only inside
         * synchronized (stopState).
         */
        private volatile boolean stopped;
        /**
         * Every reason passed to stop, in order, including those given after the first stop;
         * guarded by locking the StopState.
         */
        private final List<String> reasons = new ArrayList<>();
        /**
         * Callbacks waiting for the first stop; they stay in the list afterwards, but stopped
         * being true keeps stop from running them again.
         */
        private final List<StopCallback> callbacks = new ArrayList<>();
        /**
         * Set by setParentStopListener on any listener of the tree; a later call replaces the
         * earlier one for all of them.
         */
        private volatile StopListener parentStopListener;
    }

    /**
     * Null for a root listener made by a create method; withSpan sets it so that each report
     * climbs to the root.
     */
    private final ProgressListener parent;
    private final int from;
    private final int to;
    private final boolean highPrecision;
    private final ProgressWriter writer;
    /**
     * Set only by createHighPrecisionWithPartialProgress; child listeners never get one.
     */
    private final ProgressWriter partialWriter;
    private final StopState stopState;
    /**
     * Kept in this listener's own scale, before mapping, so bump adds to the raw value last
     * reported.
     */
    private volatile int currentProgress;

    private ProgressListener(ProgressListener parent, int from, int to, boolean highPrecision, ProgressWriter writer,
                             ProgressWriter partialWriter, StopState stopState) {
        this.parent = parent;
        this.from = from;
        this.to = to;
        this.highPrecision = highPrecision;
        this.writer = writer;
        this.partialWriter = partialWriter;
        this.stopState = stopState;
    }

    /**
     * A listener whose writer gets the progress from 0 to 100.
     */
    public static ProgressListener create(ProgressWriter writer) {
        return create(0, 100, writer);
    }

    /**
     * A listener whose writer gets the progress mapped onto from..to.
     */
    public static ProgressListener create(int from, int to, ProgressWriter writer) {
        // Each create call makes a fresh StopState, so separate roots never stop each other.
        return new ProgressListener(null, from, to, false, writer, null, new StopState());
    }

    /**
     * Like create with a writer, for callbacks that give a result.
     */
    public static ProgressListener create(int from, int to, ProgressCallback callback) {
        // The cast selects the ProgressWriter overload; without it, the call would resolve to this
        // method again.
        return create(from, to, (ProgressWriter) callback);
    }

    /**
     * A high-precision listener (0 to 10000) whose writer gets the progress mapped onto from..to.
     */
    public static ProgressListener createHighPrecision(int from, int to, ProgressWriter writer) {
        return new ProgressListener(null, from, to, true, writer, null, new StopState());
    }

    /**
     * Like createHighPrecision; the partial writer, if any, also gets the progress as reported,
     * before it is mapped.
     */
    public static ProgressListener createHighPrecisionWithPartialProgress(int from, int to, ProgressWriter writer,
                                                                          ProgressWriter partialWriter) {
        return new ProgressListener(null, from, to, true, writer, partialWriter, new StopState());
    }

    /**
     * A listener for a part of this work, of the same precision, whose progress covers from..to of
     * this one's.
     */
    public ProgressListener withSpan(int from, int to) {
        return withSpan(from, to, null, highPrecision);
    }

    public ProgressListener withSpan(int from, int to, boolean highPrecision) {
        return withSpan(from, to, null, highPrecision);
    }

    /**
     * Like withSpan; the writer, if any, also gets the part's progress mapped onto from..to.
     */
    public ProgressListener withSpan(int from, int to, ProgressWriter writer, boolean highPrecision) {
        // from..to are read in the parent's scale: the value this child maps is passed to
        // parent.report, which divides by the parent's own scale, whatever the child's precision.
        // The child gets no partial writer and shares this stopState.
        return new ProgressListener(this, from, to, highPrecision, writer, null, stopState);
    }

    public boolean isHighPrecision() {
        return highPrecision;
    }

    /**
     * Reports the progress of this listener's work, from 0 to 100 (or 10000 for high precision).
     */
    public ProgressListener report(int progress) {
        // No clamping is done, so a progress outside 0..scale maps outside from..to.
        currentProgress = progress;
        if (partialWriter != null) {
            partialWriter.writeProgress(progress);
        }
        int scale = highPrecision ? HIGH_PRECISION_SCALE : SCALE;
        // Example: a child made with withSpan(20, 60) of a normal parent gets report(50), and 20 +
        // 40 * 50 / 100 = 40; at high precision, report(2500) gives 20 + 40 * 2500 / 10000 = 30.
        // The long cast keeps (to - from) * progress from overflowing int when the range and a
        // 0..10000 progress are both large.
        int mapped = (int) (from + (long) (to - from) * progress / scale);
        if (writer != null) {
            writer.writeProgress(mapped);
        }
        if (parent != null) {
            // Recursion up the tree: each ancestor stores, writes and maps the value in turn, so
            // one report can reach several writers.
            parent.report(mapped);
        }
        return this;
    }

    /**
     * Reports the progress raised by the amount.
     */
    public ProgressListener bump(int amount) {
        // Example: after report(30), bump(5) reports 35; the sum is taken on this listener's raw
        // value.
        return report(currentProgress + amount);
    }

    /**
     * The last progress reported to this listener, in its own scale.
     */
    public int getCurrentProgress() {
        return currentProgress;
    }

    /**
     * Asks the work to stop.
     */
    public ProgressListener stop() {
        return stop(null);
    }

    /**
     * Asks the work to stop, for the reason. The stop callbacks run on the first request.
     */
    public ProgressListener stop(String reason) {
        List<StopCallback> toRun;
        List<String> reasons;
        synchronized (stopState) {
            // The reason is recorded even on a repeated stop, so all reasons are kept while
            // getFirstStoppedReason still returns the earliest one.
            if (reason != null) {
                stopState.reasons.add(reason);
            }
            // Only the first call gets past here; later calls return without running callbacks.
            if (stopState.stopped) {
                return this;
            }
            stopState.stopped = true;
            // Callbacks and reasons are copied under the lock and run after it, so other threads
            // calling stop, addCallback or getFirstStoppedReason aren't blocked while callbacks
            // run, and every callback sees the same fixed list of reasons.
            toRun = new ArrayList<>(stopState.callbacks);
            reasons = Collections.unmodifiableList(new ArrayList<>(stopState.reasons));
        }
        for (StopCallback callback : toRun) {
            callback.onStop(reasons);
        }
        return this;
    }

    /**
     * Whether the work was asked to stop, here or by the parent stop listener.
     */
    @Override
    public boolean isStopped() {
        StopListener parentStopListener = stopState.parentStopListener;
        // Read once into a local so the null check and the call see the same value even if another
        // thread sets it in between. A stop seen only through the parent stop listener doesn't run
        // the stop callbacks, since only stop runs them.
        return stopState.stopped || (parentStopListener != null && parentStopListener.isStopped());
    }

    /**
     * The first reason given for stopping, or null.
     */
    public String getFirstStoppedReason() {
        synchronized (stopState) {
            // Locked because reasons is a plain ArrayList that stop may be adding to at the same
            // time.
            return stopState.reasons.isEmpty() ? null : stopState.reasons.get(0);
        }
    }

    /**
     * @throws ExecutionStoppedException when the work was asked to stop
     */
    public ProgressListener assertNotStopped() throws ExecutionStoppedException {
        if (isStopped()) {
            // The message is the first reason; with none given, ExecutionStoppedException falls
            // back to its default text.
            throw new ExecutionStoppedException(getFirstStoppedReason());
        }
        return this;
    }

    /**
     * Runs the callback when the work is asked to stop, at once if it was already.
     */
    public ProgressListener addCallback(StopCallback callback) {
        List<String> reasons = null;
        synchronized (stopState) {
            // Checking and adding under the same lock as stop means a callback is either in the
            // list before stop copies it or sees stopped here and runs at once, so it is never
            // missed and never run twice.
            if (stopState.stopped) {
                reasons = Collections.unmodifiableList(new ArrayList<>(stopState.reasons));
            } else {
                stopState.callbacks.add(callback);
            }
        }
        if (reasons != null) {
            callback.onStop(reasons);
        }
        return this;
    }

    /**
     * Makes the work count as stopped also while the other listener says so.
     */
    public ProgressListener setParentStopListener(StopListener parentStopListener) {
        // Stored in the shared stopState, so every listener of the tree checks it; a later call
        // replaces it and null removes it.
        stopState.parentStopListener = parentStopListener;
        return this;
    }
}
