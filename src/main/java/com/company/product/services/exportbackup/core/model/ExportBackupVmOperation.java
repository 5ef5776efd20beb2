/*
 * Follows the export of one backup through INITIAL, STARTED and then one of COMPLETED, FAILED or
 * STOPPED. The owning ExportBackupOperation reads isFinished and the failure reason to decide when
 * the whole run is done and why it failed. Each instance gets a random uuid and keeps the plugin
 * request that carries out the export. Completion reports full progress to the listener given at
 * construction. Fields that change are volatile, because different threads set and read them.
 */
package com.company.product.services.exportbackup.core.model;

import com.company.product.api.plugin.features.exportbackup.call.CommonExportRequest;
import com.company.product.services.core.progress.ProgressListener;

import java.util.UUID;

/**
 * The export of one backup within an export operation: the plugin request that does it, its
 * progress, and how it ended.
 */
public class ExportBackupVmOperation {

    public enum STATE {
        INITIAL,
        STARTED,
        COMPLETED,
        FAILED,
        STOPPED
    }

    /**
     * A fresh random id per instance, fixed for its lifetime.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final String boName;
    private final ProgressListener progressListener;
    private volatile CommonExportRequest pluginRequest;
    /**
     * Every instance starts in INITIAL. The export methods below are the only writers.
     */
    private volatile STATE state = STATE.INITIAL;
    private volatile String failedReason;

    public ExportBackupVmOperation(String boName, ProgressListener progressListener) {
        this.boName = boName;
        this.progressListener = progressListener;
    }

    public String getUuid() {
        return uuid;
    }

    public String getBoName() {
        return boName;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public CommonExportRequest getPluginRequest() {
        return pluginRequest;
    }

    public void setPluginRequest(CommonExportRequest pluginRequest) {
        this.pluginRequest = pluginRequest;
    }

    public STATE getState() {
        return state;
    }

    public boolean isInitialState() {
        return state == STATE.INITIAL;
    }

    /**
     * These three states are the ends; the owning operation counts an export as done only in one
     * of them.
     */
    public boolean isFinished() {
        return state == STATE.COMPLETED || state == STATE.FAILED || state == STATE.STOPPED;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }

    public void exportStarted() {
        state = STATE.STARTED;
    }

    public void exportCompleted() {
        state = STATE.COMPLETED;
        // Needs a non-null listener. Only completion reports 100; failing or stopping leaves the
        // last reported progress.
        progressListener.report(100);
    }

    public void exportStopped() {
        state = STATE.STOPPED;
    }

    public void exportFailedWithReason(String reason) {
        // The reason is written before the volatile state. A thread that reads FAILED therefore
        // also sees this reason.
        this.failedReason = reason;
        state = STATE.FAILED;
    }
}
