/*
 * Calls for managing S3 compatible discovery items: list and read them, record a view, create
 * them, check and apply edits, roll them back and refresh them. Reads and view updates address an
 * item by its Long id, while update and rollback go by the String vid. Every call reports failure
 * as the checked S3CompatibleDiscoveryException.
 */
package com.company.product.api.hypervisors.s3compatible.discovery;

import com.company.product.api.hypervisors.s3compatible.discovery.dto.CreateS3CompatibleDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.DiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.S3CompatibleDiscoveryItemDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.UpdateS3CompatibleDiscoveryItemRequestDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;

import java.util.List;

/**
 * Remoting API of the S3CompatibleDiscovery action; S3CompatibleDiscoveryFacade implements it.
 */
public interface S3CompatibleDiscovery {

    DiscoveryItemStatesResponseDto getDiscoveryItems() throws S3CompatibleDiscoveryException;

    S3CompatibleDiscoveryItemDto getDiscoveryItem(Long id) throws S3CompatibleDiscoveryException;

    void updateLastViewed(Long id) throws S3CompatibleDiscoveryException;

    /**
     * Returns a Long, the same type that getDiscoveryItem and updateLastViewed take.
     */
    Long create(CreateS3CompatibleDiscoveryItemRequestDto request) throws S3CompatibleDiscoveryException;

    void update(UpdateS3CompatibleDiscoveryItemRequestDto request) throws S3CompatibleDiscoveryException;

    /**
     * Takes the same request type as update and returns a list of check results, so a caller can
     * test an edit before applying it.
     */
    List<OperationCheckResponseDto> canEdit(UpdateS3CompatibleDiscoveryItemRequestDto request) throws S3CompatibleDiscoveryException;

    void rollback(String vid) throws S3CompatibleDiscoveryException;

    /**
     * Takes no argument, so it covers all items at once rather than one.
     */
    void refreshAll() throws S3CompatibleDiscoveryException;
}
