/*
 * Tracks one export run and the per-backup exports under it. Exports are admitted through
 * increaseRunningTransporterLoad, which hands out slots up to maxTransporterLoad. Each
 * exportSuccess or exportFail counts the result and gives its slot back, so a freed slot lets the
 * next export start. isFinishAllExports asks every VM operation whether it has ended. The
 * processed flags record that the stop or the completion has already been handled. Counters and
 * slots change only under this object's monitor; the state, reasons and list are volatile fields
 * read without it.
 */
package com.company.product.services.exportbackup.core.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.operation.model.Operation;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * An export of backups, one VM operation a backup: its locks and transporter load, how many
 * exports may run at once and how many run, how many succeeded or failed, and how it ended.
 */
public class ExportBackupOperation extends Operation {

    /**
     * Only setSucceeded and setFailed change the state. Nothing here moves it back to STARTED.
     */
    public enum STATE {
        STARTED,
        SUCCEEDED,
        FAILED
    }

    /**
     * Volatile so that threads reading the state without the monitor see the latest value.
     */
    private volatile STATE state = STATE.STARTED;
    private volatile String reason;
    private DateTime started;
    private LockContainer lockContainer;
    private Long transporterLoadRequestId;
    /**
     * Starts at 0, so increaseRunningTransporterLoad returns false until setMaxTransporterLoad
     * gives a positive limit.
     */
    private int maxTransporterLoad;
    /**
     * Guarded by this object's monitor. It counts the slots taken and not yet released.
     */
    private int runningTransporterLoad;
    private String sourceObject;
    private boolean linuxTransporter;
    private volatile List<ExportBackupVmOperation> vmOperations;
    private int successExports;
    private int failedExports;
    private volatile String commonReason;
    private boolean processedOnStop;
    private boolean processedOnCompleteAll;

    public ExportBackupOperation(String name, @N ProgressListener progressListener) {
        super(name, progressListener);
    }

    public STATE getState() {
        return state;
    }

    public boolean isSucceeded() {
        return state == STATE.SUCCEEDED;
    }

    public void setSucceeded() {
        this.state = STATE.SUCCEEDED;
    }

    /**
     * Ends the operation as failed, with the reason shown.
     */
    public void setFailed(String reason) {
        this.state = STATE.FAILED;
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    public DateTime getStarted() {
        return started;
    }

    public void setStarted(DateTime started) {
        this.started = started;
    }

    public LockContainer getLockContainer() {
        return lockContainer;
    }

    public void setLockContainer(LockContainer lockContainer) {
        this.lockContainer = lockContainer;
    }

    public Long getTransporterLoadRequestId() {
        return transporterLoadRequestId;
    }

    public void setTransporterLoadRequestId(Long transporterLoadRequestId) {
        this.transporterLoadRequestId = transporterLoadRequestId;
    }

    public synchronized void setMaxTransporterLoad(int maxTransporterLoad) {
        this.maxTransporterLoad = maxTransporterLoad;
    }

    /**
     * Takes a running slot when fewer exports run than the transporter load allows.
     */
    public synchronized boolean increaseRunningTransporterLoad() {
        // With a limit of 2, the first two calls take slots and return true. A third returns false
        // until exportSuccess or exportFail frees a slot.
        if (runningTransporterLoad < maxTransporterLoad) {
            runningTransporterLoad++;
            return true;
        }
        return false;
    }

    /**
     * Called only from synchronized methods, so it already holds the monitor. The check keeps the
     * count at zero when more results are reported than slots were taken.
     */
    private void releaseRunningTransporterLoad() {
        if (runningTransporterLoad > 0) {
            runningTransporterLoad--;
        }
    }

    public String getSourceObject() {
        return sourceObject;
    }

    public void setSourceObject(String sourceObject) {
        this.sourceObject = sourceObject;
    }

    public boolean isLinuxTransporter() {
        return linuxTransporter;
    }

    public void setLinuxTransporter(boolean linuxTransporter) {
        this.linuxTransporter = linuxTransporter;
    }

    /**
     * Returns the stored list itself, so callers share it with isFinishAllExports and
     * getFailedReasons.
     */
    public List<ExportBackupVmOperation> getVmOperations() {
        return vmOperations;
    }

    public void setVmOperations(List<ExportBackupVmOperation> vmOperations) {
        this.vmOperations = vmOperations;
    }

    public synchronized void exportSuccess() {
        successExports++;
        // Counting the result and freeing the slot happen under one lock, so no caller sees the
        // count updated but the slot still taken.
        releaseRunningTransporterLoad();
    }

    public synchronized void exportFail() {
        failedExports++;
        releaseRunningTransporterLoad();
    }

    /**
     * A failure whose cause (an unreachable share, say) fails every export alike.
     */
    public synchronized void exportFailedWithCommonReason(String commonReason) {
        // A later common reason replaces an earlier one. The failure is also counted and its slot
        // freed, as in exportFail.
        this.commonReason = commonReason;
        exportFail();
    }

    public String getCommonReason() {
        return commonReason;
    }

    public synchronized int getSuccessExports() {
        return successExports;
    }

    /**
     * Whether no export is left to run: none was queued, or each has completed, failed or stopped.
     */
    public synchronized boolean isFinishAllExports() {
        // A null list means no exports were set, and that counts as all finished.
        if (vmOperations == null) {
            return true;
        }
        for (ExportBackupVmOperation vmOperation : vmOperations) {
            if (!vmOperation.isFinished()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The reasons of the failed VM exports, in their order.
     */
    public List<String> getFailedReasons() {
        // Runs without the monitor and reads the volatile list reference once per call. A failed
        // operation with no reason adds a null entry.
        List<String> reasons = new ArrayList<>();
        if (vmOperations != null) {
            for (ExportBackupVmOperation vmOperation : vmOperations) {
                if (vmOperation.getState() == ExportBackupVmOperation.STATE.FAILED) {
                    reasons.add(vmOperation.getFailedReason());
                }
            }
        }
        return reasons;
    }

    /** Marks the stop as handled. */
    public synchronized void hasProcessedOnStop() {
        this.processedOnStop = true;
    }

    /** Marks the end of all exports as handled. */
    public synchronized void hasProcessedOnCompleteAll() {
        this.processedOnCompleteAll = true;
    }

    /**
     * True once either mark is set. No method here clears them.
     */
    public synchronized boolean hasProcessedOnCompleteAllOrStopAlready() {
        return processedOnStop || processedOnCompleteAll;
    }
}
