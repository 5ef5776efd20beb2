/*
 * Hooks into the tenant lifecycle: after a tenant is enabled, it queues one task that calls
 * startMonitoringAlertTemplate on every registered AlertTemplateServiceIntegration. Failures are
 * reported through the monitoring alerter and never propagate, whether they come from queueing or
 * from a single integration.
 */
package com.company.product.services.monitoring.alert.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.monitoring.alert.core.integration.AlertTemplateServiceIntegration;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Once a tenant is enabled, starts the monitoring of its alert templates in every hypervisor's
 * alert template integration, as a system task of the tenant.
 */
@Service
public class AlertTemplateEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * The task runs under the tenant's system account, built from the request's tenant id. The
     * enable step returns once the task is queued, not once monitoring has started.
     */
    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        try {
            taskExecutorService.queue(Lang.get("monitoring.services.alert.template.initialization"),
                    BasicAccountInfo.createSystem(request.getTid()), factory -> startMonitoringAlertTemplates());
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Each integration has its own try block catching Throwable, so one that fails to start does
     * not keep the rest from starting.
     */
    private void startMonitoringAlertTemplates() {
        for (AlertTemplateServiceIntegration integration :
                integrationLocatorService.getIntegrations(AlertTemplateServiceIntegration.class).getIntegrations()) {
            try {
                integration.startMonitoringAlertTemplate();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }
}
