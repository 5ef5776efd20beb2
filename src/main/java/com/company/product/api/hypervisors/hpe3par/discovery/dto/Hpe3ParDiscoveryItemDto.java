/*
 * Adds no fields to DiscoveryItemDto and gives Hpe3ParDiscovery results their own type. Equality
 * uses only the inherited fields.
 */
package com.company.product.api.hypervisors.hpe3par.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class Hpe3ParDiscoveryItemDto extends DiscoveryItemDto {
}
