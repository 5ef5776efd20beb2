/*
 * Carries new connection parameters for an existing discovery item, plus the item itself. The
 * inherited fields hold the new values, and discoveryItem names the item they apply to.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;

/**
 * Inherited setters return CreateVmwareDiscoveryItemRequest, so call setDiscoveryItem and
 * setConfirmed first in a chain.
 */
public class UpdateVmwareDiscoveryItemRequest extends CreateVmwareDiscoveryItemRequest {
    public VmwareDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public UpdateVmwareDiscoveryItemRequest setDiscoveryItem(VmwareDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    /**
     * The item whose parameters change; null until setDiscoveryItem is called, since no
     * constructor sets it.
     */
    private VmwareDiscoveryItem discoveryItem;
    /**
     * A Boolean, so null (never set) stays distinct from false.
     */
    private Boolean confirmed;

    public Boolean getConfirmed() {
        return confirmed;
    }

    public UpdateVmwareDiscoveryItemRequest setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }
}
