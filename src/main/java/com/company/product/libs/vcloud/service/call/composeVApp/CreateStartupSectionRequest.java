/*
 * Only a type tag over VcloudRequest: the constructor hands its four arguments straight to the
 * base class.
 */
package com.company.product.libs.vcloud.service.call.composeVApp;

import com.company.product.libs.vcloud.service.call.VcloudRequest;

/**
 * Replaces the startup section of a vApp.
 */
public class CreateStartupSectionRequest extends VcloudRequest {

    public CreateStartupSectionRequest(String method, String href, String contentType, String body) {
        super(method, href, contentType, body);
    }
}
