/*
 * Spring component that plugs transporter discovery into AbstractPeriodicUpdateService. run
 * registers the periodic task under a localized name and the transporter discovery frequency
 * setting. runPeriodicDiscovery is the hook that hands each run to
 * DiscoverAllTransportersOperation, with the request built by buildSyncIgnoreLocks.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.core.service.AbstractPeriodicUpdateService;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.transporter.core.call.DiscoverAllTransporterRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Rediscovers every transporter of each tenant as often as the tenant's transporter discovery
 * frequency setting asks.
 */
@Component
public class SetupTransporterPeriodicDiscoveryOperation extends AbstractPeriodicUpdateService {

    @Autowired
    private DiscoverAllTransportersOperation discoverAllTransportersOperation;

    public void run() {
        setupPeriodicUpdates(Lang.get("services.transporter.task.periodic.discovery"), SettingsConstants.SYSTEM_TRANSPORTER_DISCOVERY_FREQ);
    }

    @Override
    protected String getActionName() {
        // Localized label for the scheduled action, separate from the task name used in run.
        return Lang.get("autoupdate.scheduled.transporter.auto.refresh.action.name");
    }

    @Override
    protected void runPeriodicDiscovery() throws GenericServiceException {
        // Exceptions from the discovery propagate as GenericServiceException to whoever calls this
        // hook.
        discoverAllTransportersOperation.run(DiscoverAllTransporterRequest.buildSyncIgnoreLocks());
    }
}
