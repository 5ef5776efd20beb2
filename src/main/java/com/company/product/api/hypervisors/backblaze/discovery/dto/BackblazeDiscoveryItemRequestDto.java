/*
 * Request body shared by BackblazeDiscovery create, update and canEdit. isAutoAcceptNewCert is
 * boxed, so Lombok generates getIsAutoAcceptNewCert.
 */
package com.company.product.api.hypervisors.backblaze.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class BackblazeDiscoveryItemRequestDto {

    private String name;

    private String region;

    private String accessKey;

    private String secretAccessKey;

    private String pinnedKey;

    private Boolean isAutoAcceptNewCert;

    private String vid;
}
