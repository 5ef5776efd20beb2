/*
 * Remote API actions that let the UI list S3-compatible accounts and their buckets as name/id
 * select items, and test a connection to an endpoint. All three require the S3-compatible view
 * permission. The two listing methods run in read-only transactions. Each method wraps any
 * Exception in S3CompatibleInventoryManagementException.
 */
package com.company.product.hypervisors.s3compatible.inventory.facade;

import com.company.product.api.hypervisors.s3compatible.inventory.S3CompatibleInventoryManagement;
import com.company.product.api.hypervisors.s3compatible.inventory.S3CompatibleInventoryManagementException;
import com.company.product.api.hypervisors.s3compatible.inventory.dto.ConnectS3CompatibleResponseDto;
import com.company.product.api.hypervisors.s3compatible.inventory.dto.S3CompatibleHostDto;
import com.company.product.api.hypervisors.s3compatible.inventory.dto.S3CompatibleSelectListItem;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.s3compatible.discovery.core.call.ConnectRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItemFilter;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleBucketService;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleClientService;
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

@Service
@RemotingApiAction(S3CompatibleInventoryManagement.class)
public class S3CompatibleInventoryFacade implements S3CompatibleInventoryManagement {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private S3CompatibleBucketService s3CompatibleBucketService;
    @Autowired
    private S3CompatibleClientService s3CompatibleClientService;

    /**
     * Lists accounts as select items with the account name as label and the id as string value.
     * The request's filter is converted into criteria for S3CompatibleDiscoveryItemFilter.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_S3_COMPATIBLE_DI"})
    @Transactional(readOnly = true)
    public List<S3CompatibleSelectListItem> getS3CompatibleAccounts(ListRequest request) throws S3CompatibleInventoryManagementException {
        try {
            // A null request or a request without a filter both fall back to sorting by name with
            // no other criteria.
            DataFilter filter = request != null && request.getFilter() != null ? request.getFilter() :
                    DataFilter.createSortedBy(S3CompatibleDiscoveryItemFilter.NAME);
            List<S3CompatibleDiscoveryItem> list = gr.getList(S3CompatibleDiscoveryItem.class,
                    FilterUtils.convertCriteria(S3CompatibleDiscoveryItemFilter.class, filter)).getList();
            // Sized to the account count, since each account yields exactly one item.
            List<S3CompatibleSelectListItem> result = new ArrayList<>(list.size());
            for (S3CompatibleDiscoveryItem di : list) {
                result.add(new S3CompatibleSelectListItem(di.getName(), di.getId().toString()));
            }
            return result;
        } catch (Exception e) {
            throw new S3CompatibleInventoryManagementException(e);
        }
    }

    /**
     * Looks up the account by id, then maps each of its buckets to a select item in the order the
     * bucket service returns them.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_S3_COMPATIBLE_DI"})
    @Transactional(readOnly = true)
    public List<S3CompatibleSelectListItem> getBucketsByAccount(Long accountId) throws S3CompatibleInventoryManagementException {
        try {
            S3CompatibleDiscoveryItem discoveryItem = gr.get(S3CompatibleDiscoveryItem.class, accountId);
            List<S3CompatibleBucket> list = s3CompatibleBucketService.getByDiscoveryItem(discoveryItem);
            List<S3CompatibleSelectListItem> result = new ArrayList<>(list.size());
            for (S3CompatibleBucket bucket : list) {
                // Ids are sent as strings, so bucket id 42 becomes the value "42".
                result.add(new S3CompatibleSelectListItem(bucket.getName(), bucket.getId().toString()));
            }
            return result;
        } catch (Exception e) {
            throw new S3CompatibleInventoryManagementException(e);
        }
    }

    /**
     * Not transactional, unlike the list methods. Only the endpoint and name from the DTO are
     * forwarded to the client service.
     */
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_S3_COMPATIBLE_DI"})
    public ConnectS3CompatibleResponseDto connect(S3CompatibleHostDto dto) throws S3CompatibleInventoryManagementException {
        try {
            ConnectRequest request = new ConnectRequest()
                    .setEndpoint(dto.getEndpoint())
                    .setName(dto.getName());
            ConnectS3CompatibleResponseDto response = s3CompatibleClientService.connect(request);
            // The response's endpoint is overwritten with the requested one, so the caller always
            // sees the endpoint it sent.
            response.setEndpoint(dto.getEndpoint());
            return response;
        } catch (Exception e) {
            throw new S3CompatibleInventoryManagementException(e);
        }
    }
}
