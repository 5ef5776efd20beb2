/*
 * Wraps the list that HypervDiscovery.getDiscoveryItems returns; the list is null until set.
 */
package com.company.product.api.hypervisors.hyperv.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GetHypervDiscoveryItemStatesResponseDto {

    private List<HypervDiscoveryItemDto> items;
}
