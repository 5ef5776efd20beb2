package com.company.product.services.bandwidth.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import org.springframework.stereotype.Service;

/**
 * Takes part in the tenant lifecycle plans for the bandwidth throttling rules, which are read from the tenant's database when a job runs.
 */
@Service
public class BandwidthThrottlingEventHandlingService implements TenantLifecycleAware {
}
