/*
 * Adds to the create request's fields the stored discovery item being edited and the user's answer
 * to an API version warning.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;

/**
 * The edit of a vCloud Director discovery item. Inherited setters return
 * CreateVcloudDiscoveryItemRequest, so setDiscoveryItem and setConfirmed come first in a chain.
 */
public class UpdateVcloudDiscoveryItemRequest extends CreateVcloudDiscoveryItemRequest {

    private VcloudDiscoveryItem discoveryItem;

    /**
     * Whether the user confirmed to go on with an API version outside the supported range.
     */
    private Boolean confirmed;

    public VcloudDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Returns this typed as the subclass, so chaining continues with setConfirmed or, once, with
     * an inherited setter.
     */
    public UpdateVcloudDiscoveryItemRequest setDiscoveryItem(VcloudDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    /**
     * A boxed Boolean, so null means no answer was given, which differs from false.
     */
    public Boolean getConfirmed() {
        return confirmed;
    }

    public UpdateVcloudDiscoveryItemRequest setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }
}
