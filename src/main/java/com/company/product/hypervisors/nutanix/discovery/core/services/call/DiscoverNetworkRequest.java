/*
 * Pairs one network DTO from the Nutanix API with the refresh context it was read in. Both are
 * fixed by the constructor and exposed only through Lombok getters, with no setters.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;

import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;

import lombok.Getter;

/**
 * One network reported by the Nutanix API, to be discovered within a refresh.
 */
@Getter
public class DiscoverNetworkRequest {

    private final RefreshContext refreshContext;

    private final GetDtoAcropolisNetworkConfigDTO network;

    public DiscoverNetworkRequest(RefreshContext refreshContext, GetDtoAcropolisNetworkConfigDTO network) {
        this.refreshContext = refreshContext;
        this.network = network;
    }
}
