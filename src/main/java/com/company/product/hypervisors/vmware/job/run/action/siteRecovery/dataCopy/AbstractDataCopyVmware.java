/*
 * Adds two helpers to AbstractDataCopy for the VMware subclasses. One reads the differential mode
 * state from the action item context and may switch retry off on a data copy response. The other
 * digs the stop listener out of the inherited runDataCopyRequest.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

/**
 * Base for the VMware data copies of site recovery actions (failover and failback replication).
 */
public abstract class AbstractDataCopyVmware extends AbstractDataCopy {

	/**
	 * The action item context must hold a GetDifferentialModeResponse. Retry is turned off only
	 * when that state asks for no retry after a run; otherwise the response is left as it was.
	 */
	protected void prohibitRetryOnDifferentialError(RunSiteRecoveryActionItemContext context, RunDataCopyResponse response) {
		GetDifferentialModeResponse differentialModeResponse = context.getActionState(GetDifferentialModeResponse.class);

		if (differentialModeResponse.isDoNotRetryAfterRun()) {
			// The info line is logged before retry is switched off, so the reason is recorded
			// whenever retry is refused.
			alerter.l7info("vmware.services.jobrunner.jo.action.data.copy.cbt.fail");
			response.setRetry(false);
		}
	}

	/**
	 * The stop listener of the last plugin call, null before the first call.
	 */
	protected StopListener getStopListener() {
		// Either the request or its plugin request may be null, so both are checked before the
		// listener is read.
		JobStopListener listener = runDataCopyRequest != null && runDataCopyRequest.getPluginRequest() != null
				? runDataCopyRequest.getPluginRequest().getJobStopListener() : null;
		// A listener of another JobStopListener type also gives null, so callers cannot tell it
		// apart from no call at all.
		return listener instanceof StopListener ? (StopListener) listener : null;
	}
}
