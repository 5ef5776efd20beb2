/*
 * Hooks the inventory refresh into the periodic machinery of AbstractPeriodicUpdateService.
 * tenantEnable hands the base class the task title and the key of the discovery frequency setting.
 * runPeriodicDiscovery supplies the work, which HypervisorDiscoveryService.refreshAll does.
 */
package com.company.product.services.hypervisor.core;

import com.company.product.services.core.service.AbstractPeriodicUpdateService;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsConstants;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Refreshes the discovery items of every platform of each tenant as often as the tenant's
 * inventory discovery frequency setting asks.
 */
@Service("hypervisorDiscoveryPeriodicUpdateService")
public class HypervisorDiscoveryPeriodicUpdateService extends AbstractPeriodicUpdateService implements TenantLifecycleAware {

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // The periodic task walks all tenants itself, so the master tenant sets it up once.
        if (request.isStartup() && request.isMasterTenant()) {
            setupPeriodicUpdates(Lang.get("services.discovery.task.periodic.updates"), SettingsConstants.SYSTEM_INVENTORY_DISCOVERY_FREQ);
        }
    }

    @Override
    protected String getActionName() {
        // The name is looked up through Lang on each call; it is not cached.
        return Lang.get("autoupdate.scheduled.inventory.auto.refresh.action.name");
    }

    /**
     * Runs in the tenant's task, so the refresh of all discovery items is done before the next
     * tenant's turn.
     */
    @Override
    protected void runPeriodicDiscovery() throws GenericServiceException {
        // A fresh request each run, with its AsyncSupportedRequest settings left at their
        // defaults.
        hypervisorDiscoveryService.refreshAll(new RefreshAllRequest());
    }
}
