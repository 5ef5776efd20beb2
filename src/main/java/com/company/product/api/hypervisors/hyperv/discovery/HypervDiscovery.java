/*
 * Declares the calls that manage discovery items: list them, fetch one by id, mark one viewed,
 * create one and return its new id, update, and roll back by vid.
 */
package com.company.product.api.hypervisors.hyperv.discovery;

import com.company.product.api.hypervisors.hyperv.discovery.dto.CreateHypervDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.hyperv.discovery.dto.GetHypervDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.hyperv.discovery.dto.HypervDiscoveryItemDto;
import com.company.product.api.hypervisors.hyperv.discovery.dto.UpdateHypervDiscoveryItemRequestDto;

/**
 * Remoting API of the HypervDiscovery action; HypervDiscoveryFacade implements it.
 */
public interface HypervDiscovery {

    GetHypervDiscoveryItemStatesResponseDto getDiscoveryItems() throws HypervDiscoveryException;

    HypervDiscoveryItemDto getDiscoveryItem(Long id) throws HypervDiscoveryException;

    void updateLastViewed(Long id) throws HypervDiscoveryException;

    /**
     * The create request carries type as a plain string, while HypervDiscoveryItemDto returns it
     * as the ApiConstants.HYPERV_DI_TYPE enum.
     */
    Long create(CreateHypervDiscoveryItemRequestDto request) throws HypervDiscoveryException;

    void update(UpdateHypervDiscoveryItemRequestDto request) throws HypervDiscoveryException;

    void rollback(String vid) throws HypervDiscoveryException;
}
