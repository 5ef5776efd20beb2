/*
 * Offers two constructors: one for a message the discovery composes itself and one wrapping an
 * underlying cause. The integration rewraps either form as HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the discovery of an AWS account.
 */
public class AwsDiscoveryServiceException extends GenericServiceException {

    public AwsDiscoveryServiceException(String message) {
        super(message);
    }

    public AwsDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
