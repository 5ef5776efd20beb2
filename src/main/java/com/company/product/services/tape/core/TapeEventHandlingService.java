/*
 * Relays every tenant lifecycle callback to the tape service and runs the periodic tape
 * rediscovery. The enable, disable and remove callbacks let whatever the tape service throws
 * propagate to the caller. The after-callbacks catch every Throwable and only report it to the
 * tape alerter, so a failure there never escapes the lifecycle step. Enabling the master tenant
 * also sets up the periodic task, and getActionName and runPeriodicDiscovery are the hooks this
 * class overrides in the periodic base class.
 */
package com.company.product.services.tape.core;

import com.company.product.services.core.service.AbstractPeriodicUpdateService;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Takes the tape devices through each tenant's lifecycle and rediscovers them as often as the
 * tenant's tape discovery frequency setting asks.
 */
@Service
public class TapeEventHandlingService extends AbstractPeriodicUpdateService implements TenantLifecycleAware {

    /**
     * Only the tape alerter is picked by qualifier name; the tape service is injected by type.
     */
    @Autowired
    @Qualifier("AlerterTape")
    private Alerter alerter;

    @Autowired
    private TapeService tapeService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Runs before the periodic setup, so if the tape service throws, the master tenant never
        // sets up the task.
        tapeService.processOnTenantEnable(request);
        // The periodic task walks all tenants itself, so the master tenant sets it up once.
        if (request.isMasterTenant()) {
            // The task title is localized text, and its run frequency follows the system tape
            // discovery frequency setting.
            setupPeriodicUpdates(Lang.get("services.tape.task.periodic.updates"), SettingsConstants.SYSTEM_TAPE_DISCOVERY_FREQ);
        }
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        try {
            tapeService.processOnTenantAfterEnable(request);
        } catch (Throwable t) {
            // Catching Throwable, Errors included, means nothing propagates from the after-enable
            // step; the failure is only reported.
            alerter.error(t);
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Unlike the after-callbacks, any failure here reaches the caller.
        tapeService.processOnTenantDisable(request);
    }

    @Override
    public void tenantAfterDisable(TenantLifecycleRequest request) {
        try {
            tapeService.processOnTenantAfterDisable(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) throws Exception {
        tapeService.processOnTenantRemove(request);
    }

    @Override
    public void tenantAfterRemove(TenantRemoveLifecycleRequest request) {
        try {
            tapeService.processOnTenantAfterRemove(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    protected String getActionName() {
        // Localized name under which the periodic refresh action is shown.
        return Lang.get("autoupdate.scheduled.tape.auto.refresh.action.name");
    }

    @Override
    protected void runPeriodicDiscovery() throws GenericServiceException {
        // Each periodic run only delegates, so failures of the discovery surface as
        // GenericServiceException from the tape service.
        tapeService.runPeriodicDiscovery();
    }
}
