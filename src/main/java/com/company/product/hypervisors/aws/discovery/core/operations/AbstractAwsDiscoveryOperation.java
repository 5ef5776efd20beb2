package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

/**
 * Common base for the AWS discovery operations; it adds nothing to its parent.
 */
public class AbstractAwsDiscoveryOperation extends AbstractDiscoveryOperation {
}
