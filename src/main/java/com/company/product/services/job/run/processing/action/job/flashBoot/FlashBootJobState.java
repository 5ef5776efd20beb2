/*
 * Holds the mutable flash boot state that the job actions of one run share through the run
 * context, plus a map of locks per job object id.
 */
package com.company.product.services.job.run.processing.action.job.flashBoot;

import com.company.product.services.util.lock.model.LockContainer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Run state of a flash boot job: whether its VMs are starting or being discarded, and the locks
 * each job object holds while its VM runs from the backup, keyed by job object id.
 */
public class FlashBootJobState {

    /**
     * STARTING while the VMs are booted; RUNNING_VMS once booted VMs run from their backups;
     * FAILED when none could be booted; DISCARDING once the VMs are to be discarded.
     */
    public enum STATE {
        STARTING,
        RUNNING_VMS,
        FAILED,
        DISCARDING
    }

    /**
     * Volatile because one thread changes it while WaitForFlashBootStop polls it from another.
     */
    private volatile STATE state;

    /**
     * A concurrent map, so several threads can add or remove entries; the getter hands out this
     * live map.
     */
    private final Map<Long, LockContainer> jobObjectLocks = new ConcurrentHashMap<>();

    public FlashBootJobState(STATE state) {
        this.state = state;
    }

    public STATE getState() {
        return state;
    }

    public FlashBootJobState setState(STATE state) {
        this.state = state;
        return this;
    }

    public Map<Long, LockContainer> getJobObjectLocks() {
        return jobObjectLocks;
    }
}
