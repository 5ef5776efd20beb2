/*
 * Declares the remote calls for NAS discovery items: listing and reading them, creating one (which
 * returns a Long), changing an item, marking it as viewed, rolling it back, refreshing all items,
 * and listing the folders under a parent folder of a source. Every call reports failure only
 * through NasDiscoveryException.
 */
package com.company.product.api.hypervisors.nas.discovery;

import com.company.product.api.hypervisors.nas.discovery.dto.CreateNasDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.nas.discovery.dto.GetNasDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.nas.discovery.dto.ListNasFolderResponseDto;
import com.company.product.api.hypervisors.nas.discovery.dto.NasDiscoveryItemDto;
import com.company.product.api.hypervisors.nas.discovery.dto.UpdateNasDiscoveryItemRequestDto;

/**
 * Remoting API of the NasDiscovery action; NasDiscoveryFacade implements it.
 */
public interface NasDiscovery {

    GetNasDiscoveryItemStatesResponseDto getDiscoveryItems() throws NasDiscoveryException;

    NasDiscoveryItemDto getDiscoveryItem(Long id) throws NasDiscoveryException;

    Long create(CreateNasDiscoveryItemRequestDto request) throws NasDiscoveryException;

    void update(UpdateNasDiscoveryItemRequestDto request) throws NasDiscoveryException;

    void updateLastViewed(Long id) throws NasDiscoveryException;

    /**
     * Unlike getDiscoveryItem and updateLastViewed, which take the Long id, this call names the
     * item by its String vid, as the update request does.
     */
    void rollback(String vid) throws NasDiscoveryException;

    void refreshAll() throws NasDiscoveryException;

    ListNasFolderResponseDto getFolders(String sourceVid, String parentFolder) throws NasDiscoveryException;
}
