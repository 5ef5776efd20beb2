/*
 * Holds the bundle's contents as a String together with the key string, both null until set.
 */
package com.company.product.api.services.productusage.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An encoded product usage bundle with the key to read it.
 */
@Data
@Accessors(chain = true)
public class EncodedProductUsageBundleDto {

    private String bundleFileContents;

    private String key;
}
