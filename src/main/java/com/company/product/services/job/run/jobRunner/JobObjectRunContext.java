/*
 * Holds the per-object state of one job run: the source being processed, its retry counters and
 * priority, the locking choice, VM power states, identifiers of temporary snapshots, save points
 * and images, and a success flag. It points back to the run-wide JobRunContext, from which it
 * takes the job and its stop status. Actions working on the object can park their own state
 * objects here, keyed by class, and read them back later. One such state,
 * FederatedBackupCopyState, decides isBackupCopyFromOrToFederatedRepository. Most setters return
 * this, so calls can be chained.
 */
package com.company.product.services.job.run.jobRunner;

import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupCopyState;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class JobObjectRunContext {

    private JobRunContext parentContext;

    private SourceObject sourceObject;
    private final SourceObjectInfo srcInfo;

    private JobObject replicationJobObject;

    private boolean lockSourceExclusively;
    private boolean skipSwap;

    private boolean skipUnusedBlocks;

    private int maxRetryCount;
    private int retryCount;
    private Integer priority;

    private JobExecutionStep jobExecutionStep;

    /**
     * One state per runtime class; adding another state of the same class replaces the earlier
     * one.
     */
    private Map<Class, Object> actionStates = new HashMap<>(5);

    private VmSummaryProvider.POWER_STATE sourceVmPowerState;
    private VmSummaryProvider.POWER_STATE replicaVmPowerState;

    private byte[] backupCustomState;
    private String backupTargetVid;

    /**
     * Starts true, so the object counts as successful until setSuccess(false) is called.
     */
    private boolean isSuccess = true;

    private String temporarySnapshotId;

    private String[] temporarySavePointUuids;

    private String failoverTargetVid;

    private String temporaryAmiVid;

    private boolean skipVmVerification = false;

    /**
     * Volatile, so a lock container set by one thread is seen by other threads that call getLocks.
     */
    protected volatile LockContainer locks;

    public JobObjectRunContext(JobRunContext parentContext, SourceObject sourceObject,
                               SourceObjectInfo srcInfo,
                               boolean lockSourceExclusively,
                               boolean skipSwap,
                               int maxRetryCount,
                               JobExecutionStep jobExecutionStep,
                               Integer priority,
                               boolean skipUnusedBlocks) {
        this.parentContext = parentContext;
        this.sourceObject = sourceObject;
        this.srcInfo = srcInfo;
        this.lockSourceExclusively = lockSourceExclusively;
        this.skipSwap = skipSwap;
        this.skipUnusedBlocks = skipUnusedBlocks;
        this.maxRetryCount = maxRetryCount;
        this.priority = priority;
        this.retryCount = 0;
        this.jobExecutionStep = jobExecutionStep;
    }

    /**
     * Shorter constructor: skipSwap stays false, priority stays null and retryCount starts at 0,
     * all by field defaults.
     */
    public JobObjectRunContext(JobRunContext parentContext,
                               SourceObject sourceObject,
                               SourceObjectInfo srcInfo,
                               boolean lockSourceExclusively,
                               int maxRetryCount,
                               JobExecutionStep jobExecutionStep,
                               boolean skipUnusedBlocks) {
        this.parentContext = parentContext;
        this.sourceObject = sourceObject;
        this.srcInfo = srcInfo;
        this.lockSourceExclusively = lockSourceExclusively;
        this.maxRetryCount = maxRetryCount;
        this.jobExecutionStep = jobExecutionStep;
        this.skipUnusedBlocks = skipUnusedBlocks;
    }

    public boolean isLockSourceExclusively() {
        return lockSourceExclusively;
    }

    public void addActionState(Object actionState) {
        // Keyed by the runtime class from getClass(), so a subclass instance is found only through
        // getActionState with that exact subclass, not with its parent type. A null argument
        // throws NullPointerException.
        actionStates.put(actionState.getClass(), actionState);
    }

    public void removeActionState(Class clazz) {
        actionStates.remove(clazz);
    }

    public boolean hasActionState(Class clazz) {
        return actionStates.containsKey(clazz);
    }

    public void increaseRetryCount() {
        // Only counts; comparing retryCount with maxRetryCount is left to the caller.
        retryCount++;
    }

    public void resetRetryCount() {
        retryCount = 0;
    }

    public boolean isStopped() {
        // True when the whole run is stopped, or when this source's vid from srcInfo is in the
        // run's set of stopped source vids. This lets one source be stopped while the others keep
        // running.
        return parentContext.isStopped() || parentContext.isInStoppedSourceVids(srcInfo.getVid());
    }

    public JobRunContext getParentContext() {
        return parentContext;
    }

    public Job getJob() {
        return parentContext.getJob();
    }

    public Integer getPriority() {
        return priority;
    }

    /**
     * The unchecked cast holds because states are stored under their exact class. Returns null
     * when no state of that class was added, or when it has since been removed.
     */
    @SuppressWarnings("unchecked")
    public <T> T getActionState(Class<T> stateClass) {
        return (T) actionStates.get(stateClass);
    }

    public SourceObject getSourceObject() {
        return sourceObject;
    }

    public void setSourceObject(SourceObject sourceObject) {
        this.sourceObject = sourceObject;
    }

    public SourceObjectInfo getSrcInfo() {
        return srcInfo;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public JobExecutionStep getJobExecutionStep() {
        return jobExecutionStep;
    }

    public void setJobExecutionStep(JobExecutionStep jobExecutionStep) {
        this.jobExecutionStep = jobExecutionStep;
    }

    public boolean isSkipSwap() {
        return skipSwap;
    }

    public boolean isSkipUnusedBlocks() {
        return skipUnusedBlocks;
    }

    public JobObjectRunContext setSourceVmPowerState(VmSummaryProvider.POWER_STATE sourceVmPowerState) {
        this.sourceVmPowerState = sourceVmPowerState;
        return this;
    }

    /**
     * False both when the state is some other value and when it was never set and is still null;
     * the replica check below follows the same rule.
     */
    public boolean isSourceVmPowerOn() {
        return sourceVmPowerState == VmSummaryProvider.POWER_STATE.ON;
    }

    public JobObjectRunContext setReplicaVmPowerState(VmSummaryProvider.POWER_STATE replicaVmPowerState) {
        this.replicaVmPowerState = replicaVmPowerState;
        return this;
    }

    public boolean isReplicaVmPowerOn() {
        return replicaVmPowerState == VmSummaryProvider.POWER_STATE.ON;
    }

    public byte[] getBackupCustomState() {
        return backupCustomState;
    }

    public JobObjectRunContext setBackupCustomState(byte[] backupCustomState) {
        this.backupCustomState = backupCustomState;
        return this;
    }

    public String getBackupTargetVid() {
        return backupTargetVid;
    }

    public JobObjectRunContext setBackupTargetVid(String backupTargetVid) {
        this.backupTargetVid = backupTargetVid;
        return this;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public JobObjectRunContext setSuccess(boolean success) {
        isSuccess = success;
        return this;
    }

    public String getTemporarySnapshotId() {
        return temporarySnapshotId;
    }

    public JobObjectRunContext setTemporarySnapshotId(String temporarySnapshotId) {
        this.temporarySnapshotId = temporarySnapshotId;
        return this;
    }

    public String[] getTemporarySavePointUuids() {
        return temporarySavePointUuids;
    }

    public JobObjectRunContext setTemporarySavePointUuids(String[] temporarySavePointUuids) {
        this.temporarySavePointUuids = temporarySavePointUuids;
        return this;
    }

    /**
     * Appends through ArrayUtils.addAll, which builds a new array: for example, [a] plus [b, c]
     * gives [a, b, c]. When the current array is still null, the result is a copy of the added
     * one, so this works without a prior setTemporarySavePointUuids.
     */
    public JobObjectRunContext addTemporarySavePointUuids(String[] temporarySavePointUuids) {
        this.temporarySavePointUuids = ArrayUtils.addAll(this.temporarySavePointUuids, temporarySavePointUuids);
        return this;
    }

    public JobObject getReplicationJobObject() {
        return replicationJobObject;
    }

    public void setReplicationJobObject(JobObject replicationJobObject) {
        this.replicationJobObject = replicationJobObject;
    }

    public String getFailoverTargetVid() {
        return failoverTargetVid;
    }

    public JobObjectRunContext setFailoverTargetVid(String failoverTargetVid) {
        this.failoverTargetVid = failoverTargetVid;
        return this;
    }

    public String getTemporaryAmiVid() {
        return temporaryAmiVid;
    }

    public JobObjectRunContext setTemporaryAmiVid(String temporaryAmiVid) {
        this.temporaryAmiVid = temporaryAmiVid;
        return this;
    }

    public LockContainer getLocks() {
        return locks;
    }

    public JobObjectRunContext setLocks(LockContainer locks) {
        this.locks = locks;
        return this;
    }

    public boolean isBackupCopyFromOrToFederatedRepository() {
        // True exactly while a FederatedBackupCopyState has been added and not removed.
        return getActionState(FederatedBackupCopyState.class) != null;
    }

    public boolean isSkipVmVerification() {
        return skipVmVerification;
    }

    public JobObjectRunContext setSkipVmVerification(boolean skipVmVerification) {
        this.skipVmVerification = skipVmVerification;
        return this;
    }
}
