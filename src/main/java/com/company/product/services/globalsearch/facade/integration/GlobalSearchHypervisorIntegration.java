/*
 * Declares what each hypervisor kind supplies to the protected item, unprotected item and replica
 * categories in this package. The builders turn the search text into a list of query strings. The
 * detail methods answer for items whose vid the locator maps to this hypervisor kind.
 */
package com.company.product.services.globalsearch.facade.integration;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.List;

/**
 * What one hypervisor kind adds to the global search: the queries over its protected,
 * unprotected and replicated items, their details, and the text of their sub-types.
 */
public interface GlobalSearchHypervisorIntegration {

    /**
     * Called through a lambda inside GlobalSearchProtectedItemService for every hypervisor kind.
     */
    List<String> buildProtectedItemQuery(String searchText);

    List<String> buildUnprotectedItemQuery(String searchText);

    List<String> buildReplicaQuery(String searchText);

    ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException;

    /**
     * Takes a numeric id rather than a vid; the replica category extracts it from the vid before
     * calling.
     */
    ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException;

    String getSubTypeString(Object subType);

    void updateSubTypeItem(ItemDto item);
}
