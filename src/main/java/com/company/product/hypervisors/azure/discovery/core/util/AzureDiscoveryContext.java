/*
 * Holds the Azure Blob containers found in one discovery pass and turns them into a map from
 * entity type to the set of their ids. DiscoveryUtils fills the list during discovery and also
 * builds separate instances for the insert, delete and update results of a comparison.
 */
package com.company.product.hypervisors.azure.discovery.core.util;

import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * The Azure discovery context.
 *
 */
@Getter
@Setter
public class AzureDiscoveryContext {
    private List<AzureBlobContainer> azureBlobContainers;

    /**
     * Creates map by given object.
     *
     * @return the map
     */

    public Map<HasTypeId, Set<Long>> toMap() {
        Map<HasTypeId, Set<Long>> map = new LinkedHashMap<>(10);
        // A null or empty list yields an empty map, so no type key is ever stored with an empty id
        // set.
        if (getAzureBlobContainers() != null && getAzureBlobContainers().size() > 0) {
            map.put(AzureConstants.TYPE.AZURE_BLOB_CONTAINER, getAzureBlobContainers().stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }
        return map;
    }
}
