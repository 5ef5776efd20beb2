/*
 * A plain holder that extends no request base, with Lombok getters and chained setters.
 * UpdateAwsDiscoveryItemRequest extends it to reuse the same fields.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The account to add: its name, type (normal, GovCloud, China), access keys and the regions to discover (none for all).
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateAwsDiscoveryItemRequest {
    private String name;
    private AwsDiscoveryItem.TYPE type;
    private String accessKey;
    private String secretAccessKey;
    private List<String> regions;
}
