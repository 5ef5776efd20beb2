/*
 * Carries a prepared network configuration update. Like the other request types, it stores nothing
 * beyond the four base values.
 */
package com.company.product.libs.vcloud.service.call.composeVApp;

import com.company.product.libs.vcloud.service.call.VcloudRequest;

/**
 * Replaces the network configuration section of a vApp.
 */
public class UpdateNetworkConfigSectionRequest extends VcloudRequest {

    public UpdateNetworkConfigSectionRequest(String method, String href, String contentType, String body) {
        super(method, href, contentType, body);
    }
}
