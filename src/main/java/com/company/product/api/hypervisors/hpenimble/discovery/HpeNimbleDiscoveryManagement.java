/*
 * Declares the calls that manage discovery items: create returning the new id, fetch by id, list
 * all, roll back by vid, and update returning the item dto.
 */
package com.company.product.api.hypervisors.hpenimble.discovery;

import com.company.product.api.hypervisors.hpenimble.discovery.dto.CreateHpeNimbleDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.hpenimble.discovery.dto.HpeNimbleDiscoveryItemListResponseDto;
import com.company.product.api.hypervisors.hpenimble.discovery.dto.HpeNimbleDiscoveryItemResponseDto;
import com.company.product.api.hypervisors.hpenimble.discovery.dto.UpdateHpeNimbleDiscoveryItemRequestDto;

/**
 * Remoting API of the HpeNimbleDiscoveryManagement action; HpeNimbleDiscoveryFacade implements it.
 */
public interface HpeNimbleDiscoveryManagement {

    Long create(CreateHpeNimbleDiscoveryItemRequestDto requestDto) throws HpeNimbleDiscoveryManagementException;

    HpeNimbleDiscoveryItemResponseDto getDiscoveryItem(Long discoveryItemId) throws HpeNimbleDiscoveryManagementException;

    /**
     * This is the only method without a throws clause, so any failure here must surface as an
     * unchecked exception.
     */
    HpeNimbleDiscoveryItemListResponseDto getDiscoveryItems();

    void rollback(String vid) throws HpeNimbleDiscoveryManagementException;

    HpeNimbleDiscoveryItemResponseDto update(UpdateHpeNimbleDiscoveryItemRequestDto requestDto) throws HpeNimbleDiscoveryManagementException;
}
