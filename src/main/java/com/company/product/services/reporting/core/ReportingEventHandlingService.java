package com.company.product.services.reporting.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import org.springframework.stereotype.Service;

/**
 * Takes part in the tenant lifecycle plans for reporting. Scheduled reports are read from the tenant's settings when they are due, so no step needs more than the defaults.
 */
@Service
public class ReportingEventHandlingService implements TenantLifecycleAware {
}
