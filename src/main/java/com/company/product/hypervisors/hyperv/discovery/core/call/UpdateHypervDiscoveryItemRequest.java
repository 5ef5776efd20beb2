/*
 * Extends CreateHypervDiscoveryItemRequest with the discovery item to update and a confirmed flag.
 * Each setter returns this subclass type, so a chain that uses them keeps the update type.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;

/**
 * Inherited setters return CreateHypervDiscoveryItemRequest, so call setDiscoveryItem and
 * setConfirmed first in a chain.
 */
public class UpdateHypervDiscoveryItemRequest extends CreateHypervDiscoveryItemRequest {
    public HypervDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public UpdateHypervDiscoveryItemRequest setDiscoveryItem(HypervDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    /**
     * Null until setDiscoveryItem is called; no constructor sets it.
     */
    private HypervDiscoveryItem discoveryItem;
    /**
     * A Boolean, so null (never set) stays distinct from false.
     */
    private Boolean confirmed;

    public Boolean getConfirmed() {
        return confirmed;
    }

    /**
     * Passing null puts the flag back into its unset state.
     */
    public UpdateHypervDiscoveryItemRequest setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }
}
