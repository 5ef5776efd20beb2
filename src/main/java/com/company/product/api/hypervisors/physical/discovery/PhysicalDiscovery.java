/*
 * Contract for managing physical machine discovery items: listing, reading, creating, updating and
 * rolling back items, refreshing all, fetching an agent installer and browsing folders on a
 * source.
 */
package com.company.product.api.hypervisors.physical.discovery;

import com.company.product.api.hypervisors.physical.discovery.dto.CreatePhysicalDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.api.hypervisors.physical.discovery.dto.GetPhysicalDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.physical.discovery.dto.PhysicalDiscoveryItemDto;
import com.company.product.api.hypervisors.physical.discovery.dto.UpdatePhysicalDiscoveryItemRequestDto;

import java.io.File;

/**
 * Remoting API of the PhysicalDiscovery action; PhysicalDiscoveryFacade implements it.
 */
public interface PhysicalDiscovery {

    GetPhysicalDiscoveryItemStatesResponseDto getDiscoveryItems() throws PhysicalDiscoveryException;

    /**
     * Items are read and marked viewed by a numeric id but rolled back by a String vid, so callers
     * need both.
     */
    PhysicalDiscoveryItemDto getDiscoveryItem(Long id) throws PhysicalDiscoveryException;

    void updateLastViewed(Long id) throws PhysicalDiscoveryException;

    /**
     * Returns void, unlike ProxmoxDiscovery.create, so no identifier comes back from it.
     */
    void create(CreatePhysicalDiscoveryItemRequestDto request) throws PhysicalDiscoveryException;

    void update(UpdatePhysicalDiscoveryItemRequestDto request) throws PhysicalDiscoveryException;

    void rollback(String vid) throws PhysicalDiscoveryException;

    void refreshAll() throws PhysicalDiscoveryException;

    File downloadPhysicalAgentInstaller(boolean isWindowsOs) throws PhysicalDiscoveryException;

    /**
     * Errors can arrive either as errorMessage in the response or as a thrown
     * PhysicalDiscoveryException.
     */
    FileLevelResponseDto getFolders(String sourceVid, String parentFolder) throws PhysicalDiscoveryException;
}
