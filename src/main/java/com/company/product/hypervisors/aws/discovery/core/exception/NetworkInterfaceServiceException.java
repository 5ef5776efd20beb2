/*
 * Wraps a cause from the network interface service, passing it to the GenericServiceException
 * constructor.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A failure of the network interface service.
 */
public class NetworkInterfaceServiceException extends GenericServiceException {

    public NetworkInterfaceServiceException(Throwable cause) {
        super(cause);
    }
}
