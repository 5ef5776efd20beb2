/*
 * Hooks into the tenant lifecycle so that the stored auto-update state is handled once per start.
 * Only the enable callback for the master tenant during startup triggers it, and any failure goes
 * to the main alerter instead of back into the lifecycle.
 */
package com.company.product.services.autoupdate.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Picks the product update up where the last run of the product left it: once the master tenant
 * is enabled at startup, the stored update state is loaded and settled (an update that finished
 * while the product was down goes on with the transporters, an interrupted one is failed, a
 * schedule is set up again).
 */
@Service("autoUpdateEventHandlingService")
public class AutoUpdateEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private AutoUpdateService autoUpdateService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (request.isStartup() && request.isMasterTenant()) {
            // Catches Throwable, so even an Error raised here is reported and does not escape the
            // tenant enable callback.
            try {
                autoUpdateService.handleAutoUpdateStateOnStart();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }
}
