/*
 * Wraps the items that HpeNimbleDiscoveryManagement.getDiscoveryItems returns; the list is null
 * until set.
 */
package com.company.product.api.hypervisors.hpenimble.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class HpeNimbleDiscoveryItemListResponseDto {

    private List<HpeNimbleDiscoveryItemResponseDto> items;
}
