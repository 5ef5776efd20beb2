/*
 * Wraps the list of discovery items that ProxmoxDiscovery.getDiscoveryItems returns.
 */
package com.company.product.api.hypervisors.proxmox.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GetProxmoxDiscoveryItemStatesResponseDto {

    private List<ProxmoxDiscoveryItemDto> items;
}
