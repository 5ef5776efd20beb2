package com.company.product.services.support.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import org.springframework.stereotype.Service;

/**
 * Takes part in the tenant lifecycle plans for the support bundles, whose sending is scheduled by the support bundle operations; no step needs more than the defaults.
 */
@Service
public class PeriodicBundleUploadService implements TenantLifecycleAware {
}
