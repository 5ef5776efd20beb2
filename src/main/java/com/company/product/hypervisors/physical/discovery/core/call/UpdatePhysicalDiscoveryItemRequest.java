/*
 * Adds the item being edited and a confirmed flag to the field set of the create request. One
 * object can then carry both the existing item and the new values meant for it.
 */
package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;

/**
 * Inherited setters return CreatePhysicalDiscoveryItemRequest, so call setDiscoveryItem and
 * setConfirmed first in a chain.
 */
public class UpdatePhysicalDiscoveryItemRequest extends CreatePhysicalDiscoveryItemRequest {

    private PhysicalDiscoveryItem discoveryItem;

    /**
     * Boxed, so callers can tell null apart from an explicit false.
     */
    private Boolean confirmed;

    public PhysicalDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public UpdatePhysicalDiscoveryItemRequest setDiscoveryItem(PhysicalDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    /**
     * Returns this typed as the subclass, which keeps a chain on
     * UpdatePhysicalDiscoveryItemRequest.
     */
    public UpdatePhysicalDiscoveryItemRequest setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }
}
