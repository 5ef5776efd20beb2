/*
 * Ties the scheduled sending of support bundles to the tenant lifecycle and to the schedule
 * setting. When the master tenant is enabled at startup it registers the support storage folder
 * and adds this instance to the alerter's listeners. After each tenant is enabled it starts the
 * scheduling as the system user of that tenant, and any change of the schedule setting updates the
 * scheduling.
 */
package com.company.product.services.support.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.support.core.operations.ScheduleSupportBundleSendingOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps the scheduled sending of support bundles in line with the tenant's schedule setting: it is
 * set up when the tenant is enabled, and set up again when the setting changes.
 */
@Service
public class SupportEventHandlingService implements TenantLifecycleAware {

    /**
     * Key compared against each SettingChangedEvent; events about every other setting return at
     * once.
     */
    private static final String SCHEDULE_SETTING = "system.send.support.bundles.schedule";

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private ScheduleSupportBundleSendingOperation scheduleSupportBundleSendingOperation;

    @Autowired
    private StorageFolderService storageFolderService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Both conditions must hold, so the folder and listeners are set up once per start and not
        // for each tenant or for a later re-enable.
        if (request.isMasterTenant() && request.isStartup()) {
            storageFolderService.register(CommonConstants.PATH_SUPPORT, true, false);
            alerter.addListenersForInstance(this);
        }
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // Starts the scheduling under the system identity of the tenant named by request.getTid();
        // runAsSystemNoException is used, and this method declares no exception.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                scheduleSupportBundleSendingOperation.startScheduling();
                return null;
            }
        }.runAsSystemNoException(request.getTid());
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        if (!event.is(SCHEDULE_SETTING)) {
            return;
        }
        // Any Throwable is caught and given to the alerter, so a failed reschedule does not
        // propagate to whoever published the setting change.
        try {
            scheduleSupportBundleSendingOperation.updateScheduling();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
