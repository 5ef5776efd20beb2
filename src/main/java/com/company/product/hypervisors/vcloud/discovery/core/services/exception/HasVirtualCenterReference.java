/*
 * Lets a handler ask any exception that implements it for the vCenter involved, without knowing
 * the exception's class.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.hypervisors.vcloud.discovery.core.call.VirtualCenterDiscoveryItem;

/**
 * A failure that names the vCenter of the vCloud Director it happened on.
 */
public interface HasVirtualCenterReference {

    VirtualCenterDiscoveryItem getVcenterDiscoveryItem();
}
