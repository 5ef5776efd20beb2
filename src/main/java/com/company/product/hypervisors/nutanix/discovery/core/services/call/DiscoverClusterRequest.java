/*
 * Pairs one cluster DTO from the Nutanix API with the refresh context it was read in. Both are
 * fixed by the constructor and exposed only through Lombok getters, so a request cannot change
 * after it is built.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;

import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;

import lombok.Getter;

/**
 * One cluster reported by the Nutanix API, to be discovered within a refresh.
 */
@Getter
public class DiscoverClusterRequest {

    private final RefreshContext refreshContext;

    private final GetDtoApplianceConfigurationClusterDTO cluster;

    public DiscoverClusterRequest(RefreshContext refreshContext, GetDtoApplianceConfigurationClusterDTO cluster) {
        this.refreshContext = refreshContext;
        this.cluster = cluster;
    }
}
