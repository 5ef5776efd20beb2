/*
 * Receives job state reports for a bare-metal recovery and turns each one into a progress update
 * and a log line. Each report runs under the stored account through RunAsService. Transferred byte
 * counts are read when the report is a DataTransferInfo. Progress is taken from an
 * UnfinishedJobStateInfo, and any other state counts as complete. A report that completes without
 * an exception becomes the last report; an exception is logged and answered with false.
 */
package com.company.product.hypervisors.physical.bmr.core.listeners;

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

public class BmrProgressListener implements JobProgressListener {

	private Alerter alerter;
	private RunAsService runAsService;
	private String sourceName;
	private String targetName;
	private AccountInfo accountInfo;
	private String sessionUuid;
	/**
	 * Replaced only after a report has been processed without an exception, so a failed report
	 * leaves the previous value in place.
	 */
	private JobStateInfo lastReport = null;
	private ProgressListener progressListener;
	/**
	 * Captured once at construction from the alerter's current log prefix.
	 */
	private final String parentThreadLogPrefix;

	public BmrProgressListener(final Alerter alerter, final RunAsService runAsService, String sessionUuid, final String sourceName,
			final String targetName, final AccountInfo accountInfo, final ProgressListener progressListener) {
		this.alerter = alerter;
		this.parentThreadLogPrefix = alerter.getLogPrefix();
		this.runAsService = runAsService;
		this.sessionUuid = sessionUuid;
		this.sourceName = sourceName;
		this.targetName = targetName;
		this.accountInfo = accountInfo;
		this.progressListener = progressListener;
	}

	@Override
	public boolean report(JobStateInfo raw) {
		// A one-element array lets the lambda hand its answer back, because a lambda cannot assign
		// a local variable of the enclosing method.
		final Boolean[] result = new Boolean[1];
		runAsService.runAsNoException(() -> {
				try {
					long totalCopied = 0;
					long totalCopiedUncompressed = 0;
					if (raw instanceof DataTransferInfo) {
						DataTransferInfo progress = (DataTransferInfo)raw;
						totalCopied = progress.getTotalCopied();
						totalCopiedUncompressed = progress.getTotalCopiedUncompressed();
					}

					Job.JobState jobState = raw.getState();
					// A report that is not unfinished counts as complete with 10000. For example,
					// 10000 is logged as 100.0 and an unfinished 2550 as 25.5, after the division
					// by 100 in reportStateAndProcess.
					Integer progress = raw instanceof UnfinishedJobStateInfo ? ((UnfinishedJobStateInfo) raw).getProgress() : 10000;
					reportStateAndProcess(jobState, progress, totalCopied, totalCopiedUncompressed);
					lastReport = raw;
					result[0] = true;
				} catch (Exception ex) {
					this.alerter.error(ex);
					result[0] = false;
				} finally {
					// Runs on success and on failure, so the alerter's log prefix is reset after
					// every report.
					this.alerter.resetLogPrefix();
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

	}

	/**
	 * Report job logical steps. These steps provide detailed description of what job is currently doing.
	 *
	 * @param logicalStepInfo list of logical steps
	 * @return true if steps were reported successfully and job can continue
	 */
	public boolean reportLogicalSteps(List<LogicalStepInfo> logicalStepInfo) {
		// Returns false for every list, including an empty one.
		return false;
	}

	public ProgressListener getProgressListener() {
		return this.progressListener;
	}

	private void reportStateAndProcess(Job.JobState state, Integer progress, Long totalCopied, long totalCopiedUncompressed) {
		// The listener gets the progress value unchanged, for example 10000 for a finished state;
		// only the log line divides it by 100.
		progressListener.report(progress);
		this.alerter.l7info("physical.bmr.processing.report.received", sessionUuid, state, progress / 100.0F, this.sourceName,
				this.targetName, RenderingUtils.prettyBytes(totalCopied), RenderingUtils.prettyBytes(totalCopiedUncompressed), "");
	}
}
