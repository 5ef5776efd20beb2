package com.company.product.services.multitenancy.core.lifecycle;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import org.springframework.stereotype.Service;

/**
 * Takes part in the tenant lifecycle plans for the tenant statistics, which the MSP data collection gathers on its own schedule; no step needs more than the defaults.
 */
@Service
public class TenantStatsUpdater implements TenantLifecycleAware {
}
