package com.company.product.libs.vcloud.service.call.importVmIntoExistingVApp;

import com.company.product.libs.vcloud.service.call.VcloudRequest;

/**
 * Imports a VM of an attached vCenter into an existing vApp.
 */
public class ImportVmIntoExistingVAppRequest extends VcloudRequest {

    public ImportVmIntoExistingVAppRequest(String method, String href, String contentType, String body) {
        super(method, href, contentType, body);
    }
}
