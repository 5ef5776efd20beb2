/*
 * Redeclares DiscoveryItem's proxy transporter methods without bodies, so every implementation
 * must answer them itself. The setters return AssignedDiscoveryItem, so calls can be chained.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.state.Alert;

/**
 * A discovery item that a tenant's transporter can reach through a proxy transporter, and whose
 * state the tenant's discovery sets.
 */
public interface AssignedDiscoveryItem extends DiscoveryItem {

    @Override
    boolean hasProxyTransporter();

    @Override
    String getProxyTransporterVid();

    AssignedDiscoveryItem setProxyTransporterVid(String proxyTransporterVid);

    AssignedDiscoveryItem setProxyTransporterVidPrevious(String proxyTransporterVidPrevious);

    /**
     * Sets the state after a refresh (or a failed one) of the item.
     */
    void changeState(boolean refresh, boolean inaccessible, Alert newAlert);
}
