/*
 * Lombok setters return this, so both fields can be set in one chain.
 */
package com.company.product.api.services.registration.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An encoded registration bundle with the key to read it.
 */
@Data
@Accessors(chain = true)
public class EncodedCrmBundleDto {

    private String bundleFileContents;

    private String key;
}
