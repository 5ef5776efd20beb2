package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

/**
 * Base for Microsoft 365 discovery operations: the lock service, alerters, resolver and the
 * discovery item locking of AbstractDiscoveryOperation.
 */
public abstract class AbstractOffice365DiscoveryOperation extends AbstractDiscoveryOperation {
}
