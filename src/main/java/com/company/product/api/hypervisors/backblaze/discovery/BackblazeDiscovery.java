/*
 * Declares the calls that manage Backblaze discovery items: list them, fetch one by id, mark one
 * viewed, create one and get its new id, update, check an edit, roll back by vid and refresh all.
 * Every failure comes out as BackblazeDiscoveryException.
 */
package com.company.product.api.hypervisors.backblaze.discovery;

import com.company.product.api.hypervisors.backblaze.discovery.dto.BackblazeDiscoveryItemDto;
import com.company.product.api.hypervisors.backblaze.discovery.dto.BackblazeDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.backblaze.discovery.dto.DiscoveryItemStatesResponseDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;

import java.util.List;

/**
 * Remoting API of the BackblazeDiscovery action; BackblazeDiscoveryFacade implements it.
 */
public interface BackblazeDiscovery {

    DiscoveryItemStatesResponseDto getDiscoveryItems() throws BackblazeDiscoveryException;

    BackblazeDiscoveryItemDto getDiscoveryItem(Long id) throws BackblazeDiscoveryException;

    void updateLastViewed(Long id) throws BackblazeDiscoveryException;

    Long create(BackblazeDiscoveryItemRequestDto request) throws BackblazeDiscoveryException;

    void update(BackblazeDiscoveryItemRequestDto request) throws BackblazeDiscoveryException;

    /**
     * Takes the same request type as update, so a request can be checked here before it is sent to
     * update.
     */
    List<OperationCheckResponseDto> canEdit(BackblazeDiscoveryItemRequestDto request) throws BackblazeDiscoveryException;

    void rollback(String vid) throws BackblazeDiscoveryException;

    void refreshAll() throws BackblazeDiscoveryException;
}
