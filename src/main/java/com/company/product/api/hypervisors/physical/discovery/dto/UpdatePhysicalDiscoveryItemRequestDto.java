/*
 * Update request holding every create field plus a vid and a confirmed flag; equals also covers
 * the inherited create fields.
 */
package com.company.product.api.hypervisors.physical.discovery.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class UpdatePhysicalDiscoveryItemRequestDto extends CreatePhysicalDiscoveryItemRequestDto {

    private String vid;

    private Boolean confirmed;
}
