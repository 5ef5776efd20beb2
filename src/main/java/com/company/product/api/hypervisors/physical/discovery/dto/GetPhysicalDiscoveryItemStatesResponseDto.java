package com.company.product.api.hypervisors.physical.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GetPhysicalDiscoveryItemStatesResponseDto {

    private List<PhysicalDiscoveryItemDto> items;
}
