/*
 * Reuses every create field and adds the item to change. Inherited chained setters return the
 * parent type, so setDiscoveryItem must come first in a chain.
 */
package com.company.product.hypervisors.azure.discovery.core.call;

import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The new settings of an added storage account.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateAzureDiscoveryItemRequest extends CreateAzureDiscoveryItemRequest {
    private AzureDiscoveryItem discoveryItem;
}
