/*
 * Holds the per-item state that the steps of one site recovery action item share while they run.
 * The progress listener, source info, replication job object and retry limit are fixed in the
 * constructor. The rest are mutable results that earlier steps write and later steps or cleanups
 * read: temporary snapshot and save point ids, temporaryAmiVid, the failover target vid and the
 * failure flag. The typed state map lets a step leave an object for a later step without this
 * class knowing its type. The setters return this, so several can be chained.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * State of one item of a site recovery action while its steps run: the item's source, the
 * replication job object it comes from, the objects its steps create, and the states the steps
 * hand on to each other (keyed by their exact class).
 */
public class RunSiteRecoveryActionItemContext {

    private final ProgressListener progressListener;
    private final SourceObjectInfo srcInfo;
    private final JobObject replicationJobObject;
    private final int maxRetryCount;
    /**
     * Starts at the value given to the constructor and only grows through increaseRetryCount; this
     * class never compares it with maxRetryCount.
     */
    private int retryCount;

    /**
     * Keyed by getClass() of the stored object, so a lookup must use the exact runtime class. A
     * state of a subclass B of A is found under B.class but not under A.class. Storing a second
     * state of the same class replaces the first.
     */
    private final Map<Class, Object> actionStates = new HashMap<>(5);

    private boolean skipSwap;
    private VmSummaryProvider.POWER_STATE sourceVmPowerState;
    private String temporarySnapshotId;
    private String[] temporarySavePointUuids;
    private String temporaryAmiVid;
    private String failoverTargetVid;
    /**
     * Volatile, so a value set by one thread is seen by another thread that reads it afterwards,
     * without further locking.
     */
    private volatile boolean runActionFailed;

    public RunSiteRecoveryActionItemContext(ProgressListener progressListener, SourceObjectInfo srcInfo,
                                            JobObject replicationJobObject, int maxRetryCount, int retryCount) {
        this.progressListener = progressListener;
        this.srcInfo = srcInfo;
        this.replicationJobObject = replicationJobObject;
        this.maxRetryCount = maxRetryCount;
        this.retryCount = retryCount;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public SourceObjectInfo getSrcInfo() {
        return srcInfo;
    }

    /**
     * The replication job object whose target is this item's object; null when there is none.
     */
    public JobObject getReplicationJobObject() {
        return replicationJobObject;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void increaseRetryCount() {
        retryCount++;
    }

    /**
     * The state must not be null, since its class is the key.
     */
    public void addActionState(Object actionState) {
        actionStates.put(actionState.getClass(), actionState);
    }

    public boolean hasActionState(Class clazz) {
        return actionStates.containsKey(clazz);
    }

    @SuppressWarnings("unchecked")
    public <T> T getActionState(Class<T> stateClass) {
        // The unchecked cast holds because each entry is stored under its own class; a class with
        // no entry gives null.
        return (T) actionStates.get(stateClass);
    }

    public void removeActionState(Class clazz) {
        actionStates.remove(clazz);
    }

    public boolean isSkipSwap() {
        return skipSwap;
    }

    public RunSiteRecoveryActionItemContext setSkipSwap(boolean skipSwap) {
        this.skipSwap = skipSwap;
        return this;
    }

    public RunSiteRecoveryActionItemContext setSourceVmPowerState(VmSummaryProvider.POWER_STATE sourceVmPowerState) {
        this.sourceVmPowerState = sourceVmPowerState;
        return this;
    }

    /**
     * An unset power state counts as not on.
     */
    public boolean isSourceVmPowerOn() {
        return sourceVmPowerState == VmSummaryProvider.POWER_STATE.ON;
    }

    public String getTemporarySnapshotId() {
        return temporarySnapshotId;
    }

    public RunSiteRecoveryActionItemContext setTemporarySnapshotId(String temporarySnapshotId) {
        this.temporarySnapshotId = temporarySnapshotId;
        return this;
    }

    public String[] getTemporarySavePointUuids() {
        // Returns the stored array itself, not a copy, so changing its elements changes this
        // context's state.
        return temporarySavePointUuids;
    }

    public RunSiteRecoveryActionItemContext setTemporarySavePointUuids(String[] temporarySavePointUuids) {
        this.temporarySavePointUuids = temporarySavePointUuids;
        return this;
    }

    /**
     * Appends to the current uuids; for example {a} plus {b, c} gives {a, b, c}.
     */
    public RunSiteRecoveryActionItemContext addTemporarySavePointUuids(String[] temporarySavePointUuids) {
        // ArrayUtils.addAll returns a new array. When the current uuids are null it gives a copy
        // of the new ones, and when both are null the field stays null.
        this.temporarySavePointUuids = ArrayUtils.addAll(this.temporarySavePointUuids, temporarySavePointUuids);
        return this;
    }

    public String getTemporaryAmiVid() {
        return temporaryAmiVid;
    }

    public RunSiteRecoveryActionItemContext setTemporaryAmiVid(String temporaryAmiVid) {
        this.temporaryAmiVid = temporaryAmiVid;
        return this;
    }

    public String getFailoverTargetVid() {
        return failoverTargetVid;
    }

    public RunSiteRecoveryActionItemContext setFailoverTargetVid(String failoverTargetVid) {
        this.failoverTargetVid = failoverTargetVid;
        return this;
    }

    /**
     * Whether a step of the item's main run failed or stopped; the cleanups read it.
     */
    public boolean isRunActionFailed() {
        return runActionFailed;
    }

    public RunSiteRecoveryActionItemContext setRunActionFailed(boolean runActionFailed) {
        this.runActionFailed = runActionFailed;
        return this;
    }
}
