/*
 * Declares the calls that manage discovery items: list them, fetch one by id, create, update, roll
 * back by vid and refresh all. Unlike BackblazeDiscovery, create returns nothing, and create and
 * update take separate request types.
 */
package com.company.product.api.hypervisors.hpe3par.discovery;

import com.company.product.api.hypervisors.hpe3par.discovery.dto.CreateHpe3ParDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.hpe3par.discovery.dto.GetHpe3ParDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.hpe3par.discovery.dto.Hpe3ParDiscoveryItemDto;
import com.company.product.api.hypervisors.hpe3par.discovery.dto.UpdateHpe3ParDiscoveryItemRequestDto;

/**
 * Remoting API of the Hpe3ParDiscovery action; Hpe3ParDiscoveryFacade implements it.
 */
public interface Hpe3ParDiscovery {

    GetHpe3ParDiscoveryItemStatesResponseDto getDiscoveryItems() throws Hpe3ParDiscoveryException;

    Hpe3ParDiscoveryItemDto getDiscoveryItem(Long id) throws Hpe3ParDiscoveryException;

    void create(CreateHpe3ParDiscoveryItemRequestDto request) throws Hpe3ParDiscoveryException;

    /**
     * Identifies the item by the vid in the request, a field that the create request does not
     * have.
     */
    void update(UpdateHpe3ParDiscoveryItemRequestDto request) throws Hpe3ParDiscoveryException;

    void rollback(String vid) throws Hpe3ParDiscoveryException;

    void refreshAll() throws Hpe3ParDiscoveryException;
}
