package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.PrepareSourceVmService;
import com.company.product.services.job.run.processing.service.vss.call.InstallAgentResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prepares a source machine by installing an agent on it and cleans the agent installation up
 * afterwards.
 */
@Component("SiteRecoveryPrepareSourceVm")
@Scope("prototype")
public class PrepareSourceVm extends AbstractActionItemRunAction implements
		SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun {


	@Autowired
	private PrepareSourceVmService prepareSourceVmService;

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		// Errors are logged rather than returned as failures. The outcome after a throw depends
		// only on whether the job run is stopped.
		try {
			final RunSiteRecoveryActionItemContext context = request.getActionItemContext();
			final SourceObject sourceObject = context.getReplicationJobObject();

			final boolean isNativeVssSupported = isNativeVssSupported(sourceObject);
			final boolean isNativeScriptExecutionSupported = isNativeScriptExecutionSupported(sourceObject);

			// check if agent install should be skipped
			if (prepareSourceVmService.shouldSkipAgentInstallation(sourceObject, isNativeVssSupported,
					isNativeScriptExecutionSupported, null)) {
				// A skip stores no AgentHolder, so the cleanup step skips as well.
				return RunSiteRecoveryActionItemResponse.skipped();
			}

			// check VM power state; a returned holder means no installation is needed
			AgentHolder prematureAgentHolder = prepareSourceVmService.checkVmPowerState(sourceObject);
			// The holder from the power-state check is kept so that cleanup still runs against it.
			if (prematureAgentHolder != null) {
				context.addActionState(prematureAgentHolder);
				return RunSiteRecoveryActionItemResponse.succeeded();
			}

			// install the agent
			InstallAgentResponse response = prepareSourceVmService.installAgent(sourceObject,
					() -> request.getProgressListener().isStopped(), null);

			// Without host info the install counts as skipped, not failed. A null failure reason
			// becomes the text "null".
			if (response.getHostInfo() == null) {
				return RunSiteRecoveryActionItemResponse.skipped(
						String.valueOf(response.getFailureReason()));
			}

			// The holder is stored only after a successful install, and cleanup keys off its
			// presence.
			context.addActionState(new AgentHolder(response.getHostInfo()));
		} catch (Throwable t) {
			alerter.error(t);
		}
		// Also reached after a caught Throwable, so an exception yields succeeded unless the job
		// run is stopped.
		return request.getJobRunContext().isStopped() ? RunSiteRecoveryActionItemResponse.stopped()
				: RunSiteRecoveryActionItemResponse.succeeded();
	}

	@Override
	public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(
			RunSiteRecoveryActionItemRequest request) {
		try {
			final RunSiteRecoveryActionItemContext context = request.getActionItemContext();

			// nothing to do if agent wasn't installed
			if (!context.hasActionState(AgentHolder.class)) {
				return RunSiteRecoveryActionItemResponse.skipped();
			}

			final SourceObject sourceObject = context.getReplicationJobObject();
			prepareSourceVmService.cleanupAgentInstall(sourceObject,
					context.getActionState(AgentHolder.class));
		} catch (Throwable t) {
			alerter.error(t);
		}
		return request.getJobRunContext().isStopped() ? RunSiteRecoveryActionItemResponse.stopped()
				: RunSiteRecoveryActionItemResponse.succeeded();
	}


	/**
	 * Decides if the installed agent should be used to perform VSS snapshot. Should be overriden by
	 * actions who support this scenario. Returns false by default.
	 *
	 * @return true if vss operatins should be executed by the agent
	 */
	protected boolean isNativeVssSupported(SourceObject sourceObject) {
		return false;
	}


	/**
	 * Decides if the installed agent should be used to perform SSH script execution. Should be
	 * overriden by actions who support this scenario. Returns false by default.
	 *
	 * @return true if SSH script execution should be executed by the agent
	 */
	protected boolean isNativeScriptExecutionSupported(SourceObject sourceObject) {
		return false;
	}
}
