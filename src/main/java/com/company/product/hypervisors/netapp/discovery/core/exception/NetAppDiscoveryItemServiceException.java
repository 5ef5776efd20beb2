/*
 * Wraps a cause in GenericServiceException for discovery-item service failures. It has no
 * constructor that takes only a message.
 */
package com.company.product.hypervisors.netapp.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class NetAppDiscoveryItemServiceException extends GenericServiceException{
    
    public NetAppDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }
    
}
