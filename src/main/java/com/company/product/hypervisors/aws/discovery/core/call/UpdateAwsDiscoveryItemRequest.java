/*
 * Inherits the name, type, keys and regions of the create request, and adds the existing item they
 * apply to. Setters chain.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The new settings of an added account.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateAwsDiscoveryItemRequest extends CreateAwsDiscoveryItemRequest {
    private AwsDiscoveryItem discoveryItem;
}
