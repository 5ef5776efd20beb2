/*
 * A VcloudRequest subtype with no state of its own; the caller's method, href, media type and XML
 * body are kept unchanged.
 */
package com.company.product.libs.vcloud.service.call.composeVApp;

import com.company.product.libs.vcloud.service.call.VcloudRequest;

/**
 * Creates a new vApp in a virtual datacenter (composeVApp action).
 */
public class ComposeVAppRequest extends VcloudRequest {

    public ComposeVAppRequest(String method, String href, String contentType, String body) {
        super(method, href, contentType, body);
    }
}
