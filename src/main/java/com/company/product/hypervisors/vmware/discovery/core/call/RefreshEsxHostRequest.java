/*
 * Names one stored ESXi host to refresh. Like the VM refresh requests it extends AbstractRequest,
 * not AsyncSupportedRequest as the item refresh requests do.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.services.core.request.AbstractRequest;

/**
 * The host is given only through the constructor and has no setter, so it is fixed per request.
 */
public class RefreshEsxHostRequest extends AbstractRequest {

    private final EsxHost esxHost;

    public RefreshEsxHostRequest(EsxHost esxHost) {
        this.esxHost = esxHost;
    }

    public EsxHost getEsxHost() {
        return esxHost;
    }
}
