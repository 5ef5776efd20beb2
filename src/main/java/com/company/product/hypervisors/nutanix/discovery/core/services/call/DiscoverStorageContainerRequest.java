/*
 * Pairs one container DTO from the Nutanix API with its refresh context.
 * StorageContainerService.discover reads the DTO's name and uuid, and from the context takes the
 * discovery item, the API client and the timestamp used for the added and updated times.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;

import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;

import lombok.Getter;

/**
 * One storageContainer reported by the Nutanix API, to be discovered within a refresh.
 */
@Getter
public class DiscoverStorageContainerRequest {

    private final RefreshContext refreshContext;

    private final GetDtoApplianceConfigurationContainerDTO storageContainer;

    public DiscoverStorageContainerRequest(RefreshContext refreshContext, GetDtoApplianceConfigurationContainerDTO storageContainer) {
        this.refreshContext = refreshContext;
        this.storageContainer = storageContainer;
    }
}
