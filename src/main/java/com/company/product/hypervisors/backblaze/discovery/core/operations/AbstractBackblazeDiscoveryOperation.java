package com.company.product.hypervisors.backblaze.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

/**
 * Common base for the Backblaze discovery operations; it adds nothing to its parent.
 */
public class AbstractBackblazeDiscoveryOperation extends AbstractDiscoveryOperation {
}
