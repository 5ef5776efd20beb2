/*
 * Runs as a main-run job action that, when a boolean setting enables it, walks every transporter
 * host and asks the transporter service to discover each one not marked accessible. run reads the
 * setting and returns skipped unless it is true. Otherwise it delegates to
 * doRefreshInaccessibleTransporters. A failure of one host's discovery is reported and the loop
 * goes on, while any other throwable ends the action with a failed response. A stopped job context
 * ends the walk early with a stopped response.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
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
 * Rediscovers inaccessible transporters, if any, during job processing
 *
 */
@Component("RefreshInaccessibleTransporter")
@Scope("prototype")
public class RefreshInaccessibleTransporter extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "RefreshInaccessibleTransporter";

    @Autowired
    private TransporterService transporterService;

    @Autowired @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.REFRESH_TRANSPORTER_ACTION_WEIGHT;
    }

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            // The default of false means discovery stays off unless this key is explicitly set to
            // true, in which case the action reports skipped rather than succeeded.
            boolean needDiscoverTransporterBeforeJobRun = settingsService.getBooleanValue("system.transporter.discovery.before.job.run", false);
            if(!needDiscoverTransporterBeforeJobRun) {
                return RunJobActionResponse.skipped();
            }

            // Discover transporters
            return doRefreshInaccessibleTransporters(request.getContext());
        } catch(Throwable t) {
            // This catch covers failures outside the per-host loop, such as the settings lookup or
            // getAllTransporters, and turns them into a failed response after reporting them.
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    private RunJobActionResponse doRefreshInaccessibleTransporters(JobRunContext jobRunContext) throws TransporterServiceException {
        Collection<TransporterHost> allTransporters = transporterService.getAllTransporters();
        for(TransporterHost th : allTransporters) {
            // Stop is checked before each host, so a stop request takes effect between
            // discoveries, never in the middle of one.
            if(jobRunContext.isStopped()) {
                return RunJobActionResponse.stopped();
            }

            if (th.isAccessible()) {
                continue;
            }
            DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                                                                 .setTransporterHost(th);
            // Each request is flagged to skip on lock failure; how that flag is honoured is up to
            // the transporter service.
            discoverRequest.setSkipOnLockFail(true);
            try {
                transporterService.discover(discoverRequest);
            } catch (TransporterServiceException e) {
                // A failing host is only reported, so the remaining hosts are still discovered and
                // the overall result stays succeeded.
                alerter.error(e);
            }
        }

        // Reached when the collection is empty, when every host was accessible, or when some
        // discoveries failed; all of these count as succeeded.
        return RunJobActionResponse.succeeded();
    }
}
