package com.company.product.services.multitenancy.core.lifecycle;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import org.springframework.stereotype.Service;

/**
 * Takes part in the tenant lifecycle plans for the tenant's default data, which its database holds from its creation; no step needs more than the defaults.
 */
@Service
public class TenantDefaultsService implements TenantLifecycleAware {
}
