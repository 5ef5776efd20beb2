/*
 * Offers the usual four constructors plus one that also records a vCenter. Handlers can read that
 * vCenter through HasVirtualCenterReference without knowing this class.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.hypervisors.vcloud.discovery.core.call.VirtualCenterDiscoveryItem;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of a vCloud discovery service or operation; other failures are wrapped in it. When it
 * happened on a vCenter of the director, it names that vCenter.
 */
public class VcloudDiscoveryServiceException extends GenericServiceException implements HasVirtualCenterReference {

    /**
     * Stays null unless the two-argument constructor set it. For every other constructor,
     * getVcenterDiscoveryItem returns null.
     */
    private VirtualCenterDiscoveryItem vcenterDiscoveryItem;

    public VcloudDiscoveryServiceException() {
        super();
    }

    public VcloudDiscoveryServiceException(String message) {
        super(message);
    }

    public VcloudDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VcloudDiscoveryServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * The only constructor that records a vCenter. It keeps the cause but sets no message of its
     * own.
     */
    public VcloudDiscoveryServiceException(Throwable cause, @N VirtualCenterDiscoveryItem vcenterDiscoveryItem) {
        super(cause);
        this.vcenterDiscoveryItem = vcenterDiscoveryItem;
    }

    @Override
    public VirtualCenterDiscoveryItem getVcenterDiscoveryItem() {
        return vcenterDiscoveryItem;
    }
}
