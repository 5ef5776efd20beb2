/*
 * Mutable request that carries a discovery item's name, region, access key pair, pinned key,
 * auto-accept flag and optional existing item, with chained setters so a caller can fill it in one
 * expression.
 */
package com.company.product.hypervisors.backblaze.discovery.core.call;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class BackblazeDiscoveryItemRequest {
    private String name;
    private String region;
    private String accessKey;
    private String secretAccessKey;
    private String pinnedKey;
    private Boolean isAutoAcceptNewCert;
    private BackblazeDiscoveryItem discoveryItem;
}
