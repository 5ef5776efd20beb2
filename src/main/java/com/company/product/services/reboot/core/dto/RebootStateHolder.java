/*
 * Mutable record of a reboot's progress. It starts from empty() in state NONE and is updated
 * through chained setters that return the same holder. Its copy constructor gives readers a copy
 * whose activity list is independent of the source.
 */
package com.company.product.services.reboot.core.dto;

import com.company.product.services.core.progress.ProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a reboot of the product is: its state, why it failed, which activities kept running, and
 * its progress.
 */
public class RebootStateHolder {

    /**
     * NONE is what empty() starts with; a holder moves to the other states only through setState.
     */
    public enum STATE {
        NONE,
        REBOOTING,
        STOP_RUNNING_ACTIVITIES_FAILED,
        FAILED
    }

    private STATE state;
    private String failureReason;
    private List<String> runningActivities;
    private ProgressListener progressListener;

    /**
     * Private, so empty() and the copy constructor are the only ways to get an instance.
     */
    private RebootStateHolder() {
        this.state = STATE.NONE;
    }

    /**
     * A copy.
     */
    public RebootStateHolder(RebootStateHolder that) {
        this.state = that.state;
        this.failureReason = that.failureReason;
        // Only the list itself is copied: its strings and the progress listener stay shared with
        // the source, and a null list stays null.
        this.runningActivities = that.runningActivities == null ? null : new ArrayList<>(that.runningActivities);
        this.progressListener = that.progressListener;
    }

    /**
     * No reboot.
     */
    public static RebootStateHolder empty() {
        return new RebootStateHolder();
    }

    public STATE getState() {
        return state;
    }

    public RebootStateHolder setState(STATE state) {
        this.state = state;
        return this;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public RebootStateHolder setFailureReason(String failureReason) {
        this.failureReason = failureReason;
        return this;
    }

    public List<String> getRunningActivities() {
        return runningActivities;
    }

    public RebootStateHolder setRunningActivities(List<String> runningActivities) {
        // Stores the caller's list itself, so later changes to that list show through this holder.
        this.runningActivities = runningActivities;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public RebootStateHolder setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }
}
