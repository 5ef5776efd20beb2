/*
 * Wraps the list that BackblazeDiscovery.getDiscoveryItems returns; the list is null until set.
 */
package com.company.product.api.hypervisors.backblaze.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DiscoveryItemStatesResponseDto {

    private List<BackblazeDiscoveryItemDto> items;
}
