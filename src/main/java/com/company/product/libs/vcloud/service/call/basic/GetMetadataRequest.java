/*
 * Adds nothing to VcloudRequest; the method, href, media type and body given to the constructor
 * are all that it sends.
 */
package com.company.product.libs.vcloud.service.call.basic;

import com.company.product.libs.vcloud.service.call.VcloudRequest;

/**
 * Adds metadata entries to a vApp or VM.
 */
public class GetMetadataRequest extends VcloudRequest {

    public GetMetadataRequest(String method, String href, String contentType, String body) {
        super(method, href, contentType, body);
    }
}
