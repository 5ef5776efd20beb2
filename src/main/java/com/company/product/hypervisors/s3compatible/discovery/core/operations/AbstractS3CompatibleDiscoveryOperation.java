package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

/**
 * Common base for the S3 compatible discovery operations; it adds nothing to its parent.
 */
public class AbstractS3CompatibleDiscoveryOperation extends AbstractDiscoveryOperation {
}
