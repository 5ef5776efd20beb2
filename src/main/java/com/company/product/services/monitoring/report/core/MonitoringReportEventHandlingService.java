package com.company.product.services.monitoring.report.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import org.springframework.stereotype.Service;

/**
 * Takes part in the tenant lifecycle plans for the monitoring reports, whose schedules each hypervisor's report integration keeps.
 */
@Service
public class MonitoringReportEventHandlingService implements TenantLifecycleAware {
}
