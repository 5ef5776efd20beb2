/*
 * Hyper-V path node in the inventory tree; it adds no fields to HypervNodeDto.
 */
package com.company.product.api.hypervisors.hyperv.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class HypervPathNodeDto extends HypervNodeDto {
}
