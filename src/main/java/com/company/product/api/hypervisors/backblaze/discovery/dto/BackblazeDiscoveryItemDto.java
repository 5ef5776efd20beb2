/*
 * Extends DiscoveryItemDto with an access key, a region and a bucket count. bucketCount is a
 * primitive int, so it reads 0 until set.
 */
package com.company.product.api.hypervisors.backblaze.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class BackblazeDiscoveryItemDto extends DiscoveryItemDto {

    private String accessKey;

    private String region;

    private int bucketCount;
}
