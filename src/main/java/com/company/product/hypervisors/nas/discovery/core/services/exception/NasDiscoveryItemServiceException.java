/*
 * Wraps a failure of the NAS discovery-item service in GenericServiceException form; it only
 * carries a cause.
 */
package com.company.product.hypervisors.nas.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

public class NasDiscoveryItemServiceException extends GenericServiceException {

    public NasDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }
}
