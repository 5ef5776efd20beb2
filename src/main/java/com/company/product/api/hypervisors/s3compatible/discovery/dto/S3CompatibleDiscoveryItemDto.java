/*
 * One S3 compatible discovery item as read back: the DiscoveryItemDto fields plus endpoint,
 * regions, access key, bucket count and pinned key. Equality also calls the DiscoveryItemDto
 * equals.
 */
package com.company.product.api.hypervisors.s3compatible.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class S3CompatibleDiscoveryItemDto extends DiscoveryItemDto {

    private String accessKey;

    private List<String> regions;

    private String endpoint;

    private int bucketCount;

    private String pinnedKey;
}
