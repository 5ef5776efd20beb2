/*
 * Carries the outcome of one data copy action back to its caller: a result code, a text reason, a
 * retry flag and plugin-side details such as the plugin reason, duration, last job state and event
 * id. The static factories fix the result code and, for failed and stopped, the retry flag.
 * Callers then chain the setters, each of which returns this, to add the rest.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.call;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult.REASON;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy.ACTION_RESULT;
import com.company.product.utils.Utils;

public class RunDataCopyResponse {

    /**
     * Null until setResult is called; each static factory sets it.
     */
    private ACTION_RESULT result;
    private String reason;
    /**
     * Defaults to false, so succeeded and skipped responses ask for no retry unless setRetry is
     * called afterwards.
     */
    private boolean retry;
    private REASON pluginReason;
    private Long durationMs;
    private JobStateInfo lastPluginJobState;
    private ID pluginEventId;

    public static RunDataCopyResponse succeeded() {
        return new RunDataCopyResponse().setResult(ACTION_RESULT.OK);
    }

    public static RunDataCopyResponse skipped() {
        return new RunDataCopyResponse().setResult(ACTION_RESULT.SKIPPED);
    }

    public static RunDataCopyResponse failed(boolean retry) {
        return new RunDataCopyResponse().setResult(ACTION_RESULT.FAILED).setRetry(retry);
    }

    public static RunDataCopyResponse stopped(boolean retry) {
        return new RunDataCopyResponse().setResult(ACTION_RESULT.STOPPED).setRetry(retry);
    }

    /**
     * Returns false whenever no plugin reason is stored, so a null argument never matches;
     * otherwise enum identity decides.
     */
    public boolean hasPluginReason(REASON pluginReason) {
        return this.pluginReason != null && this.pluginReason == pluginReason;
    }

    public RunDataCopyResponse setPluginReason(REASON pluginReason) {
        this.pluginReason = pluginReason;
        return this;
    }

    public REASON getPluginReason() {
        return pluginReason;
    }

    public Long getDurationMs() {
        return durationMs;
    }

    public RunDataCopyResponse setDurationMs(Long durationMs) {
        this.durationMs = durationMs;
        return this;
    }

    public ACTION_RESULT getResult() {
        return result;
    }

    public String getReason() {
        return reason;
    }

    public RunDataCopyResponse setResult(ACTION_RESULT result) {
        this.result = result;
        return this;
    }

    public RunDataCopyResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    /**
     * Replaces any earlier text reason with the description built from the throwable; whichever
     * setReason runs last wins.
     */
    public RunDataCopyResponse setReason(Throwable t) {
        this.reason = Utils.getDescription(t);
        return this;
    }

    public JobStateInfo getLastPluginJobState() {
        return lastPluginJobState;
    }

    public RunDataCopyResponse setLastPluginJobState(JobStateInfo lastPluginJobState) {
        this.lastPluginJobState = lastPluginJobState;
        return this;
    }

    public boolean getRetry() {
        return retry;
    }

    public RunDataCopyResponse setRetry(boolean retry) {
        this.retry = retry;
        return this;
    }

    public ID getPluginEventId() {
        return pluginEventId;
    }

    public RunDataCopyResponse setPluginEventId(ID pluginEventId) {
        this.pluginEventId = pluginEventId;
        return this;
    }

    /**
     * True only when the plugin reason is INCOMPLETE_BACKUP_WITH_FULL; with no plugin reason set,
     * equals(null) gives false.
     */
    public boolean isFailedByIncompleteSavepoint() {
        return REASON.INCOMPLETE_BACKUP_WITH_FULL.equals(getPluginReason());
    }
}
