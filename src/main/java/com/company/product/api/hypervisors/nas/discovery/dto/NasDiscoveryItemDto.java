package com.company.product.api.hypervisors.nas.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class NasDiscoveryItemDto {
}
