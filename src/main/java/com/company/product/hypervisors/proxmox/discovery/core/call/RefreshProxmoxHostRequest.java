/*
 * Holds the Proxmox host to refresh, which is set once in the constructor and never changed
 * afterwards.
 */
package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.services.core.request.AbstractRequest;

/**
 * Extends AbstractRequest directly rather than AsyncSupportedRequest.
 */
public class RefreshProxmoxHostRequest extends AbstractRequest {
    public RefreshProxmoxHostRequest(ProxmoxHost proxmoxHost) {
        this.proxmoxHost = proxmoxHost;
    }

    public ProxmoxHost getProxmoxHost() {
        return proxmoxHost;
    }

    private ProxmoxHost proxmoxHost;
}
