/*
 * Pairs a version holder with an OS holder; the all-args constructor takes them in that order, and
 * either may be null.
 */
package com.company.product.api.services.configuration.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The product version and the operating system of an installation.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class ProductInstanceInfoDto {

    private ProductVersionResponseDto productVersion;
    private ApplicationOsDto applicationOs;
}
