/*
 * Contract for managing Proxmox discovery items: listing, reading, marking viewed, creating,
 * updating and rolling back.
 */
package com.company.product.api.hypervisors.proxmox.discovery;

import com.company.product.api.hypervisors.proxmox.discovery.dto.CreateProxmoxDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.proxmox.discovery.dto.GetProxmoxDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.proxmox.discovery.dto.ProxmoxDiscoveryItemDto;
import com.company.product.api.hypervisors.proxmox.discovery.dto.UpdateProxmoxDiscoveryItemRequestDto;

/**
 * Remoting API of the ProxmoxDiscovery action; ProxmoxDiscoveryFacade implements it.
 */
public interface ProxmoxDiscovery {

    GetProxmoxDiscoveryItemStatesResponseDto getDiscoveryItems() throws ProxmoxDiscoveryException;

    ProxmoxDiscoveryItemDto getDiscoveryItem(Long id) throws ProxmoxDiscoveryException;

    void updateLastViewed(Long id) throws ProxmoxDiscoveryException;

    /**
     * Returns a Long, the type that getDiscoveryItem and updateLastViewed take, while rollback
     * takes a String vid.
     */
    Long create(CreateProxmoxDiscoveryItemRequestDto request) throws ProxmoxDiscoveryException;

    /**
     * The update request does not extend the create request, so a field added to one must be added
     * to the other separately.
     */
    void update(UpdateProxmoxDiscoveryItemRequestDto request) throws ProxmoxDiscoveryException;

    void rollback(String vid) throws ProxmoxDiscoveryException;
}
