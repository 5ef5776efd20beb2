/*
 * Adapts job progress callbacks for one site recovery item. Each report is unpacked into a
 * progress value and byte counters, forwarded to a generic ProgressListener, and logged through
 * the Alerter. The work runs under the stored account through RunAsService, using the log prefix
 * captured when the listener was built. Only successful reports change what getLastReport returns.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.RenderingUtils;

import java.util.List;
import java.util.Set;

public class SiteRecoveryActionItemProgressListener implements JobProgressListener {

    private Alerter alerter;
    private RunAsService runAsService;
    private String sourceName;
    private String targetName;
    private AccountInfo accountInfo;
    private JobStateInfo lastReport = null;
    private ProgressListener progressListener;
    /**
     * Captured once at construction so that report can restore the creator's prefix on every call.
     */
    private final String parentThreadLogPrefix;

    public SiteRecoveryActionItemProgressListener(Alerter alerter,
                                        RunAsService runAsService,
                                        String sourceName,
                                        String targetName,
                                        AccountInfo accountInfo,
                                        ProgressListener progressListener) {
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
        // A one-element array lets the lambda hand back its result, because a lambda cannot assign
        // to a local variable.
        Boolean[] result = new Boolean[1];
        runAsService.runAsNoException(() -> {
            try {
                // The prefix is set before any logging and reset in finally, so a failed report
                // also leaves the alerter without it.
                alerter.setLogPrefix(parentThreadLogPrefix);

                long totalCopied = 0L;
                long totalCopiedUncompressed = 0L;

                // Only data-transfer states carry byte counters; other states log zero for both.
                if (raw instanceof DataTransferInfo) {
                    totalCopied = ((DataTransferInfo) raw).getTotalCopied();
                    totalCopiedUncompressed = ((DataTransferInfo) raw).getTotalCopiedUncompressed();
                }

                final Job.JobState jobState = raw.getState();
                // finished states report full progress (100.00%)
                final Integer progress = raw instanceof UnfinishedJobStateInfo ? ((UnfinishedJobStateInfo) raw).getProgress().intValue() : 10000;

                reportStateAndProcess(jobState, progress, totalCopied, totalCopiedUncompressed);
                // Stored only after processing succeeds, so a report that throws keeps the
                // previous last report.
                lastReport = raw;
                result[0] = true;
            } catch (Exception e) {
                // Failures are logged and turned into false instead of propagating to the caller.
                alerter.error(e);
                result[0] = false;
            } finally {
                alerter.resetLogPrefix();
            }
        }, accountInfo);
        return result[0];
    }

    @Override
    public JobStateInfo getLastReport() {
        return lastReport;
    }

    @Override
    public void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> transportModes, boolean isSource) {
        // No data need to be collected from this method at the moment.
    }

    /**
     * Ignores its input and always accepts.
     */
    public boolean reportLogicalSteps(List<LogicalStepInfo> logicalStepInfo) {
        return true;
    }

    private void reportStateAndProcess(Job.JobState state, Integer progress, Long totalCopied, long totalCopiedUncompressed) {
        progressListener.report(progress);
        // The float cast happens before the division, so progress 4550 logs as 45.5 where integer
        // division would give 45; finished states log 100.0.
        alerter.l7info("services.jobrunner.jo.action.vm.processing.report.received", state, (float) progress / 100, sourceName, targetName, RenderingUtils.prettyBytes(totalCopied), RenderingUtils.prettyBytes(totalCopiedUncompressed), "");
    }
}
