package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

/**
 * Common base for the Azure discovery operations; it adds nothing to its parent.
 */
public class AbstractAzureDiscoveryOperation extends AbstractDiscoveryOperation {
}
