/*
 * Is only ever built from a cause together with the vCenter involved. Handlers read the vCenter
 * back through HasVirtualCenterReference. There is no constructor with a message alone or with no
 * arguments.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.hypervisors.vcloud.discovery.core.call.VirtualCenterDiscoveryItem;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.service.GenericServiceException;

/**
 * A vCenter of the vCloud Director could not be reached over the network.
 */
public class VirtualCenterNetworkServiceException extends GenericServiceException implements HasVirtualCenterReference {

    /**
     * Set only by the constructor and never reassigned afterwards, so the getter returns exactly
     * what was passed, null included.
     */
    private VirtualCenterDiscoveryItem vcenterDiscoveryItem;

    public VirtualCenterNetworkServiceException(Throwable cause, @N VirtualCenterDiscoveryItem vcenterDiscoveryItem) {
        super(cause);
        this.vcenterDiscoveryItem = vcenterDiscoveryItem;
    }

    @Override
    public VirtualCenterDiscoveryItem getVcenterDiscoveryItem() {
        return vcenterDiscoveryItem;
    }
}
