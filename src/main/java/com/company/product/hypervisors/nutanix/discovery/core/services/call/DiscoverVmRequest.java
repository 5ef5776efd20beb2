/*
 * Pairs one VM DTO from the Nutanix API with its refresh context and a lazy-load flag. All three
 * are fixed by the constructor and exposed only through Lombok getters, so the flag cannot change
 * while the VM is discovered.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import lombok.Getter;

/**
 * One VM reported by the Nutanix API, to be discovered within a refresh. With lazy load the VM's
 * details, disks and cards included, are fetched again before it is discovered.
 */
@Getter
public class DiscoverVmRequest {

    private final RefreshContext refreshContext;

    private final GetDtoUhuraVmConfigDTO vm;

    private final boolean useLazyLoad;

    public DiscoverVmRequest(RefreshContext refreshContext, GetDtoUhuraVmConfigDTO vm, boolean useLazyLoad) {
        this.refreshContext = refreshContext;
        this.vm = vm;
        this.useLazyLoad = useLazyLoad;
    }
}
