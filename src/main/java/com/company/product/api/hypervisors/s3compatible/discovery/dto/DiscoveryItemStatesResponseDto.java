/*
 * Wraps the list of S3 compatible discovery items that getDiscoveryItems returns.
 */
package com.company.product.api.hypervisors.s3compatible.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DiscoveryItemStatesResponseDto {

    private List<S3CompatibleDiscoveryItemDto> items;
}
