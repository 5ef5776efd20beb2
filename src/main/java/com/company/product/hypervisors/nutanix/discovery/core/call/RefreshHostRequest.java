/*
 * Holds one NutanixHost on a request built on AbstractRequest.
 */
package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.services.core.request.AbstractRequest;

/**
 * The refresh of one Nutanix host.
 */
public class RefreshHostRequest extends AbstractRequest {

    /**
     * final: the host given to the constructor is the only one this request ever returns.
     */
    private final NutanixHost nutanixHost;

    public RefreshHostRequest(NutanixHost nutanixHost) {
        this.nutanixHost = nutanixHost;
    }

    public NutanixHost getNutanixHost() {
        return nutanixHost;
    }
}
