/*
 * A typed wrapper with no logic; the method, href, content type and body that the builder passes
 * in are what gets sent.
 */
package com.company.product.libs.vcloud.service.call.composeVApp;

import com.company.product.libs.vcloud.service.call.VcloudRequest;

/**
 * Moves the VMs of one vApp into another (recomposeVApp action).
 */
public class RecomposeVAppRequest extends VcloudRequest {

    public RecomposeVAppRequest(String method, String href, String contentType, String body) {
        super(method, href, contentType, body);
    }
}
