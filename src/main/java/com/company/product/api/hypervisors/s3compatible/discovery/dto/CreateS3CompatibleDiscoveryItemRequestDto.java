/*
 * Holds everything needed to create an S3 compatible discovery item: name, endpoint, regions, the
 * access key pair and the pinned key that connect returned.
 */
package com.company.product.api.hypervisors.s3compatible.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateS3CompatibleDiscoveryItemRequestDto {

    private String name;

    private String endpoint;

    private List<String> regions;

    private String accessKey;

    private String secretAccessKey;

    private String pinnedKey;

    /**
     * Boxed, so it may be null, and Lombok names its accessors
     * getIsAcceptNewCertificateAutomatically and setIsAcceptNewCertificateAutomatically.
     */
    private Boolean isAcceptNewCertificateAutomatically;
}
