/*
 * The single-item refresh request handed to the Azure discovery service. The integration fills it
 * through copyTo and then sets the item with the chained setter.
 */
package com.company.product.hypervisors.azure.discovery.core.call;

import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to refresh the inventory of one Azure storage account.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private AzureDiscoveryItem discoveryItem;
}
