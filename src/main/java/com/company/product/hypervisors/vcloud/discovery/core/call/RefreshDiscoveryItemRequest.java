/*
 * Describes one refresh of a stored vCloud discovery item and inherits from AsyncSupportedRequest;
 * both setters return this typed as RefreshDiscoveryItemRequest, so they chain in either order.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

/**
 * A refresh of a vCloud Director discovery item. The vCenter items, when given, are the vCenters
 * the user has just entered; they are checked and stored before the director is read.
 */
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

    private VcloudDiscoveryItem discoveryItem;

    /**
     * Null when the caller sets no vCenters; the setter stores the given list itself, not a copy.
     */
    private List<VirtualCenterDiscoveryItem> vcenterItems;

    public VcloudDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public RefreshDiscoveryItemRequest setDiscoveryItem(VcloudDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public List<VirtualCenterDiscoveryItem> getVcenterItems() {
        return vcenterItems;
    }

    public RefreshDiscoveryItemRequest setVcenterItems(List<VirtualCenterDiscoveryItem> vcenterItems) {
        this.vcenterItems = vcenterItems;
        return this;
    }
}
