/*
 * Declares the remote calls for NetApp discovery items: list them, read one by id, create, change,
 * roll back by vid and refresh all. Each call fails only with NetAppDiscoveryException.
 */
package com.company.product.api.hypervisors.netapp.discovery;

import com.company.product.api.hypervisors.netapp.discovery.dto.CreateNetAppDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.netapp.discovery.dto.GetNetAppDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.netapp.discovery.dto.NetAppDiscoveryItemDto;
import com.company.product.api.hypervisors.netapp.discovery.dto.UpdateNetAppDiscoveryItemRequestDto;

/**
 * Remoting API of the NetAppDiscovery action; NetAppDiscoveryFacade implements it.
 */
public interface NetAppDiscovery {

    GetNetAppDiscoveryItemStatesResponseDto getDiscoveryItems() throws NetAppDiscoveryException;

    NetAppDiscoveryItemDto getDiscoveryItem(Long id) throws NetAppDiscoveryException;

    /**
     * Unlike NasDiscovery.create, this returns nothing, so the caller gets no id back from it.
     */
    void create(CreateNetAppDiscoveryItemRequestDto requestDto) throws NetAppDiscoveryException;

    void update(UpdateNetAppDiscoveryItemRequestDto request) throws NetAppDiscoveryException;

    void rollback(String vid) throws NetAppDiscoveryException;

    void refreshAll() throws NetAppDiscoveryException;
}
