/*
 * Adds two things to the create request's connection fields: the NutanixDiscoveryItem being
 * updated and a Boolean confirmation flag.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;

/**
 * Inherited setters return CreateNutanixDiscoveryItemRequest, so call setDiscoveryItem and
 * setConfirmed first in a chain.
 */
public class UpdateNutanixDiscoveryItemRequest extends CreateNutanixDiscoveryItemRequest {
    public NutanixDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Returns the subclass type, so the chain may continue with setConfirmed or with any inherited
     * setter.
     */
    public UpdateNutanixDiscoveryItemRequest setDiscoveryItem(NutanixDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    private NutanixDiscoveryItem discoveryItem;
    /**
     * A Boolean, so null (never set) stays distinct from false.
     */
    private Boolean confirmed;

    /**
     * May return null; unboxing that into a boolean throws NullPointerException.
     */
    public Boolean getConfirmed() {
        return confirmed;
    }

    public UpdateNutanixDiscoveryItemRequest setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }
}
