/*
 * Response wrapper holding the list of NetApp discovery items; it is null until set.
 */
package com.company.product.api.hypervisors.netapp.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GetNetAppDiscoveryItemStatesResponseDto {

    private List<NetAppDiscoveryItemDto> items;
}
