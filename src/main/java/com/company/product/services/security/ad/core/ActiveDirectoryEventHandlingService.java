/*
 * Runs the directory group synchronization on a timer, for the master tenant only. When a tenant
 * is enabled, tenantEnable registers the periodic task, keyed to the discovery frequency setting,
 * but only if that tenant is the master. On each tick the base class calls runPeriodicDiscovery,
 * which hands the work to ActiveDirectoryService.
 */
package com.company.product.services.security.ad.core;

import com.company.product.services.core.service.AbstractPeriodicUpdateService;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsConstants;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Synchronizes the AD groups with the directory as often as the Active Directory discovery
 * frequency setting asks. The AD domains belong to the master tenant, so only its tick runs the
 * synchronization.
 */
@Service
public class ActiveDirectoryEventHandlingService extends AbstractPeriodicUpdateService implements TenantLifecycleAware {

    @Autowired
    private ActiveDirectoryService activeDirectoryService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            // The localized task name and the frequency setting key are passed to the base class,
            // which owns the schedule.
            setupPeriodicUpdates(Lang.get("services.ad.task.periodic.sync"), SettingsConstants.SYSTEM_ACTIVE_DIRECTORY_DISCOVERY_FREQ);
        }
    }

    @Override
    protected String getActionName() {
        return Lang.get("autoupdate.scheduled.active.directory.sync.action.name");
    }

    @Override
    protected void runPeriodicDiscovery() throws GenericServiceException {
        // The tenant is checked again at run time, so a tick running in any other tenant's context
        // does nothing.
        if (MultitenancyInfoService.isMasterTenant()) {
            activeDirectoryService.synchronizeActiveDirectory();
        }
    }
}
