/*
 * Immutable upload description built in the order identifier, file, endpointType. The endpoint
 * enum chooses which of the four bundle endpoints receives the file.
 */
package com.company.product.services.home.server.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A file to upload to one of the update server's endpoints. The identifier names the upload so
 * that it can be aborted while it runs.
 */
@Getter
@AllArgsConstructor
public class SendToUpdateServerRequest {

    public enum ENDPOINT_TYPE {
        SUPPORT_BUNDLE,
        CRM_BUNDLE,
        EVENT_BUNDLE,
        PRODUCT_USAGE_BUNDLE
    }

    private final String identifier;

    private final File file;

    private final ENDPOINT_TYPE endpointType;
}
