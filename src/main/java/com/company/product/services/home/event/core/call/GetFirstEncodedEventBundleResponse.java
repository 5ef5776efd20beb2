package com.company.product.services.home.event.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The first stored event bundle, encrypted for the browser to send.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetFirstEncodedEventBundleResponse {

    /**
     * The bundle's file name, which marks the bundle completed once it is sent.
     */
    private String uuid;

    /**
     * The bundle, encrypted.
     */
    private String bundleFileContents;

    /**
     * The key the bundle was encrypted with, itself encrypted.
     */
    private String key;
}
