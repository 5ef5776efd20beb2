/*
 * Wraps a cause in GenericServiceException and can carry the discovery item involved. The
 * constructor does not set the item, so it stays null until setDiscoveryItem is called.
 */
package com.company.product.hypervisors.netapp.discovery.core.exception;

import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.core.service.GenericServiceException;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NetAppDiscoveryServiceException extends GenericServiceException {
    private NetAppDiscoveryItem discoveryItem;

    public NetAppDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
    
}
