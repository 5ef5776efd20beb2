package com.company.product.services.bandwidth.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import org.springframework.stereotype.Service;

/**
 * Takes part in the tenant lifecycle plans for the bandwidth allocation of running jobs, which is made by each job run; no step needs more than the defaults.
 */
@Service
public class BandwidthAllocationService implements TenantLifecycleAware {
}
