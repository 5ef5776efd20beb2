package com.company.product.services.registration.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The registration bundle encrypted for the browser to send.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateEncodedCrmBundleResponse {

    /**
     * The bundle, encrypted for the browser to send.
     */
    private String bundleFileContents;

    /**
     * The key the bundle was encrypted with, itself encrypted.
     */
    private String key;
}
