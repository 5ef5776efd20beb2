/*
 * Describes an inventory discovery for one tenant by UUID: the nodes to discover now, the
 * previously discovered nodes, and whether to refresh from the master. Setters return this so
 * calls can be chained, and toString prints all four fields.
 */
package com.company.product.services.multitenancy.core.call;

import java.util.List;

public class InventoryTenantDiscoveryRequest {


    private String tenantUuid;

    /**
     * Raw List types carry no element type, so callers must cast elements when reading them.
     */
    private List discoverNodes;
    private List oldDiscoverNodes;
    /**
     * Defaults to false unless set.
     */
    private boolean refreshFromMaster;



    public List getDiscoverNodes() {
        return discoverNodes;
    }

    public InventoryTenantDiscoveryRequest setDiscoverNodes(List discoverNodes) {
        this.discoverNodes = discoverNodes;
        return this;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public InventoryTenantDiscoveryRequest setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    public List getOldDiscoverNodes() {
        return oldDiscoverNodes;
    }

    public InventoryTenantDiscoveryRequest setOldDiscoverNodes(List oldDiscoverNodes) {
        this.oldDiscoverNodes = oldDiscoverNodes;
        return this;
    }

    public InventoryTenantDiscoveryRequest setRefreshFromMaster(boolean refreshFromMaster) {
        this.refreshFromMaster = refreshFromMaster;
        return this;
    }

    public boolean isRefreshFromMaster() {
        return refreshFromMaster;
    }

    @Override
    public String toString() {
        // Each list prints through its own toString, and a null field prints as null.
        return "InventoryTenantDiscoveryRequest{" +
                "tenantUuid='" + tenantUuid + '\'' +
                ", discoverNodes=" + discoverNodes +
                ", oldDiscoverNodes=" + oldDiscoverNodes +
                ", refreshFromMaster=" + refreshFromMaster +
                '}';
    }
}
