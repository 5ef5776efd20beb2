/*
 * Rediscovers every transporter host that is currently not accessible, before the site recovery
 * job goes on, but only when the setting system.transporter.discovery.before.job.run is true;
 * otherwise it succeeds at once. It walks all hosts from TransporterService and checks for a job
 * stop before each one. Each inaccessible host gets a discovery request that is told to skip when
 * its lock cannot be taken. A discovery error on one host is logged and the loop moves on, so a
 * single failing host does not fail the action.
 */
package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.AbstractSiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refresh all the inaccessible transporters. This action only runs when the corresponding setting
 * flag is enabled.
 */
@Component("SiteRecoveryRefreshInaccessibleTransporter")
@Scope("prototype")
public class SiteRecoveryRefreshInaccessibleTransporter extends AbstractSiteRecoveryAction
		implements SupportsMainSiteRecoveryActionRun {

	@Autowired
	private TransporterService transporterService;
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	public static final String BEAN_NAME = "SiteRecoveryRefreshInaccessibleTransporter";

	@Override
	public int getRunWeight() {
		return 1;
	}

	@Override
	public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) {
		try {
			// The setting defaults to false when it is absent, which leaves the refresh disabled.
			boolean needDiscoverTransporterBeforeJobRun =
					settingsService.getBooleanValue(
							"system.transporter.discovery.before.job.run",
							false);

			if (!needDiscoverTransporterBeforeJobRun) {
				return RunSiteRecoveryActionResponse.succeeded();
			}

			return doRefreshInaccessibleTransporters(request.getJobRunContext());
		} catch (Throwable t) {
			// Errors outside the per-host loop, such as from reading the setting or listing
			// transporters, fail the whole action.
			alerter.error(t);
			return RunSiteRecoveryActionResponse.failed(t);
		}
	}

	private RunSiteRecoveryActionResponse doRefreshInaccessibleTransporters(
			JobRunContext jobRunContext) throws TransporterServiceException {
		Collection<TransporterHost> allTransporters = transporterService.getAllTransporters();
		for (TransporterHost th : allTransporters) {

			// Checked before each host, so after a stop the remaining hosts are not rediscovered
			// and the action reports stopped rather than succeeded.
			if (jobRunContext.isStopped()) {
				return RunSiteRecoveryActionResponse.stopped();
			}

			if (!th.isAccessible()) {
				DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
						.setTransporterHost(th);
				// Asks discovery to skip this host when its lock cannot be taken, instead of
				// waiting on it.
				discoverRequest.setSkipOnLockFail(true);
				try {
					transporterService.discover(discoverRequest);
				} catch (TransporterServiceException e) {
					alerter.error(e);
				}
			}
		}
		return RunSiteRecoveryActionResponse.succeeded();
	}

}
