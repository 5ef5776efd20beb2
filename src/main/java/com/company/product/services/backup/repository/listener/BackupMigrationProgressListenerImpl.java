/*
 * Turns raw job-state reports from a migration job into updates on a ProgressListener and an info
 * alert that names the source, the target and the bytes copied so far. Byte counters carry over
 * between attempts: when a report's copied total falls below the previous one, the earlier totals
 * are added to a running offset so that the logged totals keep growing. Each report runs under the
 * stored account with the log prefix captured at construction, and the raw report is kept for
 * getLastReport.
 */
package com.company.product.services.backup.repository.listener;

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
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.RenderingUtils;

import java.util.List;
import java.util.Set;

public class BackupMigrationProgressListenerImpl implements JobProgressListener {

    private Alerter alerter;
    private RunAsService runAsService;
    private String sourceName;
    private String targetName;
    private AccountInfo accountInfo;
    private ProgressListener progressListener;
    private JobStateInfo lastReport;
    /**
     * Captured in the constructor and set again at the start of every report, so report alerts use
     * the prefix that was in effect when the listener was built.
     */
    private final String parentThreadLogPrefix;

    /**
     * Raw totals from the most recent DataTransferInfo of the current attempt; null until the
     * first such report.
     */
    private Long lastTotalCopied;
    private Long lastTotalCopiedUncompressed;
    /**
     * Sum of the final raw totals of earlier attempts, starting at zero, added to each new raw
     * total.
     */
    private Long lastTotalCopiedBeforeRetrying = 0L;
    private Long lastTotalCopiedUncompressedBeforeRetrying = 0L;

    public BackupMigrationProgressListenerImpl(Alerter alerter, RunAsService runAsService,
            String sourceName, String targetName,
            AccountInfo accountInfo, ProgressListener progressListener) {
        this.alerter = alerter;
        this.parentThreadLogPrefix = alerter.getLogPrefix();
        this.runAsService = runAsService;
        this.sourceName = sourceName;
        this.targetName = targetName;
        this.accountInfo = accountInfo;
        this.progressListener = progressListener;
    }

    @Override
    public boolean report(JobStateInfo raw) {
        // Holds the outcome set inside the lambda: false after a caught exception, otherwise true.
        Boolean[] result = new Boolean[1];
        runAsService.runAsNoException(() -> {
            try {
                alerter.setLogPrefix(parentThreadLogPrefix);
                long calculatedTotalCopied = 0;
                long calculatedTotalCopiedUncompressed = 0;
                boolean incompleteSavepoint = false;

                if (raw instanceof DataTransferInfo) {
                    DataTransferInfo dataTransferInfo = (DataTransferInfo)raw;

                    Long totalCopied = dataTransferInfo.getTotalCopied();
                    Long totalCopiedUncompressed = dataTransferInfo.getTotalCopiedUncompressed();

                    // A drop in the raw total means a new attempt. For example, reports of 500 and
                    // then 200 move 500 into the offset, so 700 is logged. Only the compressed
                    // total is compared, but both offsets are advanced together.
                    if (lastTotalCopied != null && lastTotalCopied > totalCopied) {
                        lastTotalCopiedBeforeRetrying += lastTotalCopied;
                        lastTotalCopiedUncompressedBeforeRetrying += lastTotalCopiedUncompressed;
                    }

                    calculatedTotalCopied = totalCopied + lastTotalCopiedBeforeRetrying;
                    calculatedTotalCopiedUncompressed = totalCopiedUncompressed
                            + lastTotalCopiedUncompressedBeforeRetrying;

                    // The raw values are stored, not the adjusted ones, so the next drop check
                    // compares values from within one attempt.
                    lastTotalCopied = totalCopied;
                    lastTotalCopiedUncompressed = totalCopiedUncompressed;
                    incompleteSavepoint = dataTransferInfo.isIncompleteSavepoint();
                }

                Job.JobState jobState = raw.getState();
                boolean isFailed = Job.JobState.FAILED.equals(jobState);

                // Progress is on a 0 to 10000 scale. An unfinished report supplies its own value,
                // a failed report keeps the listener's current value so it does not show
                // completion, and any other report counts as 10000, which applyState logs as
                // 100.0.
                Integer progress = raw instanceof UnfinishedJobStateInfo ?
                        ((UnfinishedJobStateInfo)raw).getProgress().intValue() :
                        isFailed ? progressListener.getCurrentProgress() : 10000;

                // Only finished reports add the localized note about an incomplete savepoint to
                // the alert.
                boolean finalState = raw instanceof FinishedJobStateInfo;

                applyState(jobState, progress, calculatedTotalCopied,
                        calculatedTotalCopiedUncompressed, finalState, incompleteSavepoint);
            } catch (Exception e) {
                // Any exception from processing is logged and makes report return false, but the
                // raw report is still recorded below.
                alerter.error(e);
                result[0] = false;
            } finally {
                // Resetting in finally keeps the prefix set above from leaking into later logging,
                // even after an exception.
                alerter.resetLogPrefix();
            }

            // Recorded whether or not processing succeeded.
            lastReport = raw;
            if (result[0] == null) {
                result[0] = true;
            }
        }, accountInfo);
        return result[0];
    }

    /**
     * Pushes the progress value to the listener, then logs it divided by 100 with the byte totals;
     * reports other than DataTransferInfo log both totals as zero.
     */
    private void applyState(Job.JobState state, Integer progress, Long totalCopied,
            Long totalCopiedUncompressed, boolean finalState, boolean incompleteSavepoint) {

        progressListener.report(progress);
        alerter.l7info("activity.backup.federated.repo.migration.savepoint.processing.report.received",
                state,
                progress / 100f,
                sourceName,
                targetName,
                RenderingUtils.prettyBytes(totalCopied),
                RenderingUtils.prettyBytes(totalCopiedUncompressed),
                finalState
                        ? Lang.get(
                        "activity.backup.federated.repo.migration.savepoint.processing.report.incomplete",
                        incompleteSavepoint)
                        : "");
    }

    @Override
    public void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> transportModes,
            boolean isSource) {
        // empty
    }

    /**
     * Logical steps are neither stored nor logged; the call always returns false.
     */
    public boolean reportLogicalSteps(List<LogicalStepInfo> logicalStepsInfo) {
        return false;
    }

    @Override
    public JobStateInfo getLastReport() {
        return lastReport;
    }
}
