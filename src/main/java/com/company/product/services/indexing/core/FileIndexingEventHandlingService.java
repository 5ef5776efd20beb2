package com.company.product.services.indexing.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import org.springframework.stereotype.Service;

/**
 * Takes part in the tenant lifecycle plans for the file indexing, which is run by the backup jobs; no step needs more than the defaults.
 */
@Service
public class FileIndexingEventHandlingService implements TenantLifecycleAware {
}
