/*
 * Subclass of VcloudRequest with no extra state; the constructor forwards method, href, media type
 * and body unchanged.
 */
package com.company.product.libs.vcloud.service.call.composeVm;

import com.company.product.libs.vcloud.service.call.VcloudRequest;

/**
 * Reconfigures a VM: its name, description, network connections and guest customization.
 */
public class ConfigVmRequest extends VcloudRequest {

    public ConfigVmRequest(String method, String href, String contentType, String body) {
        super(method, href, contentType, body);
    }
}
