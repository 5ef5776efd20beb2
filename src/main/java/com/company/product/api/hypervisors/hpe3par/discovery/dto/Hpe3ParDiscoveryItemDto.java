package com.company.product.api.hypervisors.hpe3par.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Hpe3ParDiscoveryItemDto {
}
