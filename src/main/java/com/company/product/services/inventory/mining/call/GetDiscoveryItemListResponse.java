/*
 * Holds one page of discovery item DTOs together with a long total, built through chained Lombok
 * setters.
 */
package com.company.product.services.inventory.mining.call;

import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetDiscoveryItemListResponse {

    private List<DiscoveryItemMiningDto> list;
    private long total;

}
