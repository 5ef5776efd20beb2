/*
 * Request to refresh one HypervHost, which is passed to the only constructor and read back through
 * getHypervHost; it extends AbstractRequest.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.services.core.request.AbstractRequest;

/**
 * The host is given only through the constructor and has no setter, so it is fixed per request.
 */
public class RefreshHypervHostRequest extends AbstractRequest {
    public RefreshHypervHostRequest(HypervHost hypervHost) {
        this.hypervHost = hypervHost;
    }

    public HypervHost getHypervHost() {
        return hypervHost;
    }

    /**
     * Not final, though nothing in this class reassigns it after construction.
     */
    private HypervHost hypervHost;
}
