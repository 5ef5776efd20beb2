/*
 * Declares the Backblaze lookups: accounts filtered by a ListRequest, the buckets of one discovery
 * item, and a connect call that returns certificate details.
 */
package com.company.product.api.hypervisors.backblaze.inventory;

import com.company.product.api.hypervisors.backblaze.inventory.dto.BackblazeSelectListItem;
import com.company.product.api.hypervisors.backblaze.inventory.dto.ConnectBackblazeRequestDto;
import com.company.product.api.hypervisors.backblaze.inventory.dto.ConnectBackblazeResponseDto;
import com.company.product.ui.api.filter.ListRequest;

import java.util.List;

/**
 * Remoting API of the BackblazeInventoryManagement action; BackblazeInventoryFacade implements it.
 */
public interface BackblazeInventoryManagement {

    List<BackblazeSelectListItem> getBackblazeAccounts(ListRequest request) throws BackblazeInventoryManagementException;

    List<BackblazeSelectListItem> getBucketsByAccount(Long discoveryItemId) throws BackblazeInventoryManagementException;

    /**
     * The returned ConnectBackblazeResponseDto has a pinnedKey field with the same name as the one
     * in BackblazeDiscoveryItemRequestDto.
     */
    ConnectBackblazeResponseDto connect(ConnectBackblazeRequestDto dto) throws BackblazeInventoryManagementException;
}
