/*
 * Wraps the list of vCloud discovery items that getDiscoveryItems returns.
 */
package com.company.product.api.hypervisors.vcloud.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GetVcloudDiscoveryItemStatesResponseDto {

    private List<VcloudDiscoveryItemDto> items;
}
