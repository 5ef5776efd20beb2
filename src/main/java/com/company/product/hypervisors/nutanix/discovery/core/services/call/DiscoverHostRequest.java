/*
 * Pairs one host (node) DTO from the Nutanix API with the refresh context it was read in. Both are
 * fixed by the constructor and exposed only through Lombok getters.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;

import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;

import lombok.Getter;

/**
 * One host reported by the Nutanix API, to be discovered within a refresh.
 */
@Getter
public class DiscoverHostRequest {

    private final RefreshContext refreshContext;

    private final GetDtoApplianceConfigurationNodeDTO host;

    public DiscoverHostRequest(RefreshContext refreshContext, GetDtoApplianceConfigurationNodeDTO host) {
        this.refreshContext = refreshContext;
        this.host = host;
    }
}
