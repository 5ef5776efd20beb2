/*
 * Wraps the list that Hpe3ParDiscovery.getDiscoveryItems returns; the list is null until set.
 */
package com.company.product.api.hypervisors.hpe3par.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GetHpe3ParDiscoveryItemStatesResponseDto {

    private List<Hpe3ParDiscoveryItemDto> items;
}
