/*
 * Receives progress reports from a running job and forwards them to a JobObjectRunListener, under
 * the account given at construction, while writing log lines. report turns each raw state into a
 * progress value and copied-byte totals that survive counter restarts. applyState then passes the
 * progress on, and reportDataCopyStats decides whether data copy is reported as ongoing or
 * finished. Fields carry state from one call to the next (last counters, last state, last progress
 * and a finished flag), so reports must reach one instance in order. The log prefix captured at
 * construction is applied inside each run-as call.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class JobProgressListenerImpl implements JobProgressListener {
    private Alerter alerter;
    private RunAsService runAsService;
    private String sourceName;
    private String targetName;
    private AccountInfo accountInfo;
    private JobObjectRunListener jobObjectRunListener;
    /**
     * Raw report from the most recent report call, returned by getLastReport; it is stored even
     * when processing that report threw.
     */
    private JobStateInfo lastReport;
    /**
     * State of the previous report. reportDataCopyStats reads it before report overwrites it, and
     * that is how a move out of DATA_COPY is detected.
     */
    private Job.JobState lastJobState;
    /**
     * Raw counters from the previous DataTransferInfo. They stay null until the first one arrives,
     * so the first report is never taken for a restart.
     */
    private Long lastTotalCopied;
    private Long lastTotalCopiedUncompressed;
    /**
     * Sums of the raw totals reached before each counter restart; starting at zero lets them be
     * added to without a null check.
     */
    private Long lastTotalCopiedBeforeRetrying = 0L;
    private Long lastTotalCopiedUncompressedBeforeRetrying = 0L;
    private final String parentThreadLogPrefix;
    /**
     * Some job manager report data copy as finished on every progress report after actually finished datacopy
     */
    private boolean dataCopyFinishedReported;
    /**
     * Progress of the last UnfinishedJobStateInfo, reused when a finished report is STOPPED or
     * FAILED; it is 0 if none has arrived.
     */
    private int lastProgress;

    public JobProgressListenerImpl(Alerter alerter, RunAsService runAsService,
                                   String sourceName, String targetName,
                                   AccountInfo accountInfo, JobObjectRunListener jobObjectRunListener) {
        this.alerter = alerter;
        this.parentThreadLogPrefix = alerter.getLogPrefix();
        this.runAsService = runAsService;
        this.sourceName = sourceName;
        this.targetName = targetName;
        this.accountInfo = accountInfo;
        this.jobObjectRunListener = jobObjectRunListener;
    }


    @Override
    public boolean report(JobStateInfo raw) {
        // One-element array lets the lambda hand a value back. It stays null unless the catch sets
        // false, and is then set to true.
        final Boolean[] result = new Boolean[1];
        boolean hasLogPrefix = parentThreadLogPrefix != null;
        runAsService.runAsNoException(() -> {
            try {
                if (hasLogPrefix) {
                    alerter.setLogPrefix(this.parentThreadLogPrefix);
                }

                long calculatedTotalCopied = 0;
                long calculatedTotalCopiedUncompressed = 0;
                boolean incompleteSavepoint = false;
                if (raw instanceof DataTransferInfo) {
                    DataTransferInfo dataTransferInfo = (DataTransferInfo) raw;
                    Long totalCopied = dataTransferInfo.getTotalCopied();
                    Long totalCopiedUncompressed = dataTransferInfo.getTotalCopiedUncompressed();
                    // A raw total lower than the previous one means the copy restarted from zero,
                    // so the previous raw totals are banked. Example: raw 100, 300, then 50 banks
                    // 300 and reports 350; a following raw 120 reports 420.
                    if (lastTotalCopied != null && lastTotalCopied > totalCopied) {
                        lastTotalCopiedBeforeRetrying = lastTotalCopiedBeforeRetrying + lastTotalCopied;
                        lastTotalCopiedUncompressedBeforeRetrying = lastTotalCopiedUncompressedBeforeRetrying + lastTotalCopiedUncompressed;
                    }

                    calculatedTotalCopied = totalCopied + lastTotalCopiedBeforeRetrying;
                    calculatedTotalCopiedUncompressed = totalCopiedUncompressed + lastTotalCopiedUncompressedBeforeRetrying;

                    // The raw values are kept, not the calculated ones, so the next comparison
                    // sees the transfer's own counter.
                    lastTotalCopied = totalCopied;
                    lastTotalCopiedUncompressed = totalCopiedUncompressed;
                    incompleteSavepoint = dataTransferInfo.isIncompleteSavepoint();
                }

                Job.JobState jobState = raw.getState();
                // Progress is in hundredths of a percent, since applyState logs progress/100. A
                // report without progress, such as a finished one, counts as 10000, that is 100%.
                int progress = raw instanceof UnfinishedJobStateInfo ? ((UnfinishedJobStateInfo) raw).getProgress() : 10000;
                if (raw instanceof UnfinishedJobStateInfo) {
                    lastProgress = ((UnfinishedJobStateInfo) raw).getProgress();
                }

                boolean finalState = raw instanceof FinishedJobStateInfo;
                if (finalState && (jobState == Job.JobState.STOPPED || jobState == Job.JobState.FAILED)) {
                    //in case job is stopped or failed, we don't know the progress
                    progress = lastProgress;
                }

                // The banked totals are passed apart from the calculated ones, so the listener
                // gets both the running total and the part copied before restarts.
                applyState(jobState, progress, calculatedTotalCopied, calculatedTotalCopiedUncompressed,
                        lastTotalCopiedBeforeRetrying, lastTotalCopiedUncompressedBeforeRetrying, finalState, incompleteSavepoint);
            } catch (Exception e) {
                // Any failure is logged and makes report return false; the finally still restores
                // the log prefix.
                alerter.error(e);
                result[0] = false;
            } finally {
                if (hasLogPrefix) {
                    alerter.resetLogPrefix();
                }
            }
            // Updated only after applyState, because reportDataCopyStats compares the new state
            // with this previous one.
            this.lastJobState = raw.getState();
            this.lastReport = raw;
            if (result[0] == null) {
                result[0] = true;
            }
        }, accountInfo);

        return result[0];

    }

    /**
     * Order of steps: progress goes to the listener first, then the data copy stats, then the log
     * line.
     */
    private void applyState(Job.JobState state, Integer progress, Long totalCopied, Long totalCopiedUncompressed,
                            Long totalCopiedPrevious, Long totalCopiedUncompressedPrevious,
                            boolean finalState, boolean incompleteSavepoint) {
        jobObjectRunListener.reportProgress(progress);

        reportDataCopyStats(state, totalCopied, totalCopiedUncompressed,
                totalCopiedPrevious, totalCopiedUncompressedPrevious, finalState, incompleteSavepoint);

        // Logs progress as a percent (4550 becomes 45.5) and byte counts through
        // RenderingUtils.prettyBytes; the incomplete-savepoint text is added only for final
        // reports.
        alerter.l7info("services.jobrunner.jo.action.vm.processing.report.received",
                state, (float) progress/100, sourceName, targetName, RenderingUtils.prettyBytes(totalCopied),
                RenderingUtils.prettyBytes(totalCopiedUncompressed),
                finalState ? Lang.get("services.jobrunner.jo.action.vm.processing.report.incomplete", incompleteSavepoint) : "");

    }

    private void reportDataCopyStats(Job.JobState state, Long totalCopied, Long totalCopiedUncompressed,
                                     Long totalCopiedPrevious, Long totalCopiedUncompressedPrevious,
                                     boolean finalState, boolean incompleteSavepoint) {
        //know if it is data copy and if it's no longer data copy we report data copy finish:
        boolean currentIsDataCopy = Job.JobState.DATA_COPY.equals(state);
        boolean lastWasDataCopy = Job.JobState.DATA_COPY.equals(lastJobState);
        // Data copy counts as finished on a final report, or when the previous report was
        // DATA_COPY and this one is not. Example: DATA_COPY followed by another unfinished state
        // counts as finished, while two non-copy states in a row report nothing.
        boolean dataCopyFinished = finalState ||
                (lastWasDataCopy && !currentIsDataCopy);

        DateTime now = DatetimeUtils.getCurrentDatetime();
        // processChildDataCopyFinish runs on every final report, before the duplicate guard below
        // and regardless of it.
        if (finalState) {
            jobObjectRunListener.processChildDataCopyFinish(now);
        }

        if (currentIsDataCopy || dataCopyFinished) {
            // An incomplete savepoint is always reported as not finished, so it never sets the
            // flag.
            if (incompleteSavepoint) {
                dataCopyFinished = false;
            }
            if (dataCopyFinished) {
                // Only the first finished report reaches the listener; later ones return here.
                if (dataCopyFinishedReported) {
                    return;
                } else {
                    dataCopyFinishedReported = true;
                }
            }
            jobObjectRunListener.reportObjectDataCopy(now, dataCopyFinished,
                    totalCopied, totalCopiedUncompressed, totalCopiedPrevious,
                    totalCopiedUncompressedPrevious, incompleteSavepoint);
        }
    }

    @Override
    public JobStateInfo getLastReport() {
        return lastReport;
    }

    @Override
    public void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> transportModes, boolean isSource) {
        // Logs the modes joined with commas, then converts the set to JobOptions.TRANSPORTER_MODE
        // values via DtoHelperService and forwards them with the isSource flag.
        runAsService.runAsNoException(() -> {
            alerter.setLogPrefix(this.parentThreadLogPrefix);
            alerter.l7info("services.jobrunner.jo.action.vm.processing.mode.report.received",
                    StringUtils.join(transportModes, ","), sourceName, targetName);

            jobObjectRunListener.reportTransportModes(DtoHelperService.convertTo(
                    JobOptions.TRANSPORTER_MODE.class, transportModes), isSource);
        }, accountInfo);
    }

    @Override
    public boolean reportLogicalSteps(List<LogicalStepInfo> logicalStepsInfo) {
        // Holds the listener's answer from inside the lambda; it is returned unchanged.
        final Boolean[] result = new Boolean[1];
        runAsService.runAsNoException(() -> {
            alerter.setLogPrefix(this.parentThreadLogPrefix);
            result[0] = jobObjectRunListener.reportTransportLogicalStep(logicalStepsInfo);
        }, accountInfo);
        return result[0];
    }

}
