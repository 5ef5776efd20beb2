/*
 * Calls for vCloud discovery items: list them, read one by Long id, check a connection, fetch the
 * vCenters behind an item, create, update, roll back by vid and refresh all. Every call except
 * validateVcloudConnection reports failure as VcloudDiscoveryException.
 */
package com.company.product.api.hypervisors.vcloud.discovery;

import com.company.product.api.hypervisors.vcloud.discovery.dto.CreateVcloudDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.vcloud.discovery.dto.GetVcloudDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.vcloud.discovery.dto.UpdateVcloudDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.vcloud.discovery.dto.ValidateVcloudConnection;
import com.company.product.api.hypervisors.vcloud.discovery.dto.VcloudDiscoveryItemDto;

/**
 * Remoting API of the VcloudDiscovery action; VcloudDiscoveryFacade implements it.
 */
public interface VcloudDiscovery {

    GetVcloudDiscoveryItemStatesResponseDto getDiscoveryItems() throws VcloudDiscoveryException;

    VcloudDiscoveryItemDto getDiscoveryItem(Long id) throws VcloudDiscoveryException;

    /**
     * Declares no checked exception, so the outcome comes back inside ValidateVcloudConnection or
     * as an unchecked exception.
     */
    ValidateVcloudConnection validateVcloudConnection(VcloudDiscoveryItemDto vcloudDiscoveryItemDto);

    /**
     * Takes and returns a VcloudDiscoveryItemDto, whose virtualCenterDtos list carries the
     * vCenters.
     */
    VcloudDiscoveryItemDto getVcentersByDiscoveryItem(VcloudDiscoveryItemDto vcloudDiscoveryItemDto) throws VcloudDiscoveryException;

    /**
     * Returns a Long, the same type that getDiscoveryItem takes.
     */
    Long create(CreateVcloudDiscoveryItemRequestDto request) throws VcloudDiscoveryException;

    void update(UpdateVcloudDiscoveryItemRequestDto request) throws VcloudDiscoveryException;

    void rollback(String vid) throws VcloudDiscoveryException;

    void refreshAll() throws VcloudDiscoveryException;
}
