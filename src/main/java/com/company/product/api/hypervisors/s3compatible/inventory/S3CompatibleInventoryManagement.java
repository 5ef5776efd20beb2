/*
 * Calls that list S3 compatible accounts through a ListRequest, list the buckets of one account by
 * its Long id, and test an endpoint with connect. Each call returns plain DTOs and wraps any
 * failure in S3CompatibleInventoryManagementException.
 */
package com.company.product.api.hypervisors.s3compatible.inventory;

import com.company.product.api.hypervisors.s3compatible.inventory.dto.ConnectS3CompatibleResponseDto;
import com.company.product.api.hypervisors.s3compatible.inventory.dto.S3CompatibleHostDto;
import com.company.product.api.hypervisors.s3compatible.inventory.dto.S3CompatibleSelectListItem;
import com.company.product.ui.api.filter.ListRequest;

import java.util.List;

/**
 * Remoting API of the S3CompatibleInventoryManagement action; S3CompatibleInventoryFacade implements it.
 */
public interface S3CompatibleInventoryManagement {

    List<S3CompatibleSelectListItem> getS3CompatibleAccounts(ListRequest request) throws S3CompatibleInventoryManagementException;

    List<S3CompatibleSelectListItem> getBucketsByAccount(Long accountId) throws S3CompatibleInventoryManagementException;

    /**
     * Takes an endpoint and name and returns the endpoint that answered with its certificate
     * details; the create and update requests later carry that pinnedKey.
     */
    ConnectS3CompatibleResponseDto connect(S3CompatibleHostDto dto) throws S3CompatibleInventoryManagementException;
}
