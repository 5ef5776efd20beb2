/*
 * Adds no fields or behaviour to VcloudRequest; only its class tells a controlAccess request apart
 * from the other prepared requests.
 */
package com.company.product.libs.vcloud.service.call.basic;

import com.company.product.libs.vcloud.service.call.VcloudRequest;

/**
 * Sets who may use a vApp (controlAccess action).
 */
public class ControlAccessRequest extends VcloudRequest {

    public ControlAccessRequest(String method, String href, String contentType, String body) {
        super(method, href, contentType, body);
    }
}
