/*
 * Exposes Backblaze account and bucket lookups and account connection as remoting API methods,
 * each guarded by the same view permission. The two lookups run in read-only transactions: they
 * load persisted discovery items or buckets and flatten each one into a select-list item whose
 * label is the entity name and whose value is its id as a string. The connect call passes the
 * submitted credentials on to the client service and returns its response unchanged. Every method
 * wraps any exception in BackblazeInventoryManagementException, so that is the only checked
 * failure callers see.
 */
package com.company.product.hypervisors.backblaze.inventory.facade;

import com.company.product.api.hypervisors.backblaze.inventory.BackblazeInventoryManagement;
import com.company.product.api.hypervisors.backblaze.inventory.BackblazeInventoryManagementException;
import com.company.product.api.hypervisors.backblaze.inventory.dto.BackblazeSelectListItem;
import com.company.product.api.hypervisors.backblaze.inventory.dto.ConnectBackblazeRequestDto;
import com.company.product.api.hypervisors.backblaze.inventory.dto.ConnectBackblazeResponseDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItemFilter;
import com.company.product.hypervisors.backblaze.discovery.core.services.BackblazeBucketService;
import com.company.product.hypervisors.backblaze.discovery.core.services.BackblazeClientService;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Backblaze inventory management facade
 */
@Service
@RemotingApiAction(BackblazeInventoryManagement.class)
public class BackblazeInventoryFacade implements BackblazeInventoryManagement {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private BackblazeBucketService backblazeBucketService;

    @Autowired
    private BackblazeClientService backblazeClientService;

    /**
     * Get list of Backblaze discovery items (accounts)
     *
     * @param request defines required {@link DataFilter}
     * @return list of backblaze accounts
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_BACKBLAZE_ENTITY")
    @Transactional(readOnly = true)
    public List<BackblazeSelectListItem> getBackblazeAccounts(ListRequest request) throws BackblazeInventoryManagementException {
        try {
            // A null request or a request without a filter falls back to a filter sorted by name,
            // so callers may pass null to get every account in name order.
            DataFilter filter = request != null && request.getFilter() != null ? request.getFilter() : DataFilter.createSortedBy(BackblazeDiscoveryItemFilter.NAME);
            // The UI filter is translated into criteria keyed by BackblazeDiscoveryItemFilter, so
            // filter field names must be ones that filter class knows.
            List<BackblazeDiscoveryItem> list = gr.getList(BackblazeDiscoveryItem.class, FilterUtils.convertCriteria(BackblazeDiscoveryItemFilter.class, filter)).getList();
            List<BackblazeSelectListItem> result = new ArrayList<>(list.size());
            for (BackblazeDiscoveryItem di : list) {
                // For example, an item named "backup" with id 7 becomes a label "backup" with
                // value "7"; a null id throws here and is wrapped by the catch below.
                result.add(new BackblazeSelectListItem(di.getName(), di.getId().toString()));
            }
            return result;
        } catch (Exception e) {
            throw new BackblazeInventoryManagementException(e);
        }
    }

    /**
     * Get list of Backblaze buckets related to the specified discovery item (account)
     *
     * @param discoveryItemId Backblaze discovery item id
     * @return list of Backblaze buckets related to the specified discovery item (account)
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_BACKBLAZE_ENTITY")
    @Transactional(readOnly = true)
    public List<BackblazeSelectListItem> getBucketsByAccount(Long discoveryItemId) throws BackblazeInventoryManagementException {
        try {
            // The account entity is resolved first because the bucket service queries by the
            // entity, not by its id.
            BackblazeDiscoveryItem discoveryItem = gr.get(BackblazeDiscoveryItem.class, discoveryItemId);
            List<BackblazeBucket> list = backblazeBucketService.getByDiscoveryItem(discoveryItem);
            List<BackblazeSelectListItem> result = new ArrayList<>(list.size());
            for (BackblazeBucket bucket : list) {
                result.add(new BackblazeSelectListItem(bucket.getName(), bucket.getId().toString()));
            }
            return result;
        } catch (Exception e) {
            throw new BackblazeInventoryManagementException(e);
        }
    }

    /**
     * Connect to a Backblaze account
     *
     * @param dto request body
     * @return response body
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_BACKBLAZE_ENTITY")
    public ConnectBackblazeResponseDto connect(ConnectBackblazeRequestDto dto) throws BackblazeInventoryManagementException {
        try {
            // Only name, key id and application key are copied into a fresh request, so any other
            // fields set on the incoming DTO are ignored; a null DTO fails here and is wrapped.
            ConnectBackblazeRequestDto request = new ConnectBackblazeRequestDto()
                .setName(dto.getName())
                .setKeyId(dto.getKeyId())
                .setApplicationKey(dto.getApplicationKey());

            // The client service takes key id, application key and name in that order, which
            // differs from the order of the setters above.
            return backblazeClientService.connect(request.getKeyId(), request.getApplicationKey(), request.getName());
        } catch (Exception e) {
            throw new BackblazeInventoryManagementException(e);
        }
    }
}
