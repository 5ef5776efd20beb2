/*
 * Declares the AWS inventory lookups that fill selection lists, plus key pair creation and
 * download. Regions are keyed by a discovery item id, most other lookups by a region id, and
 * subnets by a VPC id. Every call reports failure through the checked
 * AwsInventoryManagementException.
 */
package com.company.product.api.hypervisors.aws.inventory;

import com.company.product.api.hypervisors.aws.inventory.dto.Ec2InstanceSelectListItem;
import com.company.product.api.model.SelectListItem;
import com.company.product.ui.api.filter.ListRequest;

import java.io.File;
import java.util.List;

/**
 * Remoting API of the AwsInventoryManagement action; AwsInventoryFacade implements it.
 */
public interface AwsInventoryManagement {

    List<SelectListItem> getAwsAccounts(ListRequest request) throws AwsInventoryManagementException;

    List<SelectListItem> getRegions(Long discoveryItemId) throws AwsInventoryManagementException;

    /**
     * Returns Ec2InstanceSelectListItem rather than plain SelectListItem, so each entry also
     * carries the local flag.
     */
    List<Ec2InstanceSelectListItem> getEc2Instances(Long regionId) throws AwsInventoryManagementException;

    List<SelectListItem> getAvailabilityZones(Long regionId) throws AwsInventoryManagementException;

    List<SelectListItem> getSecurityGroups(Long regionId) throws AwsInventoryManagementException;

    List<SelectListItem> getVpcs(Long regionId) throws AwsInventoryManagementException;

    List<SelectListItem> getSubnets(Long vpcId) throws AwsInventoryManagementException;

    List<SelectListItem> getBucketsByRegion(Long regionId) throws AwsInventoryManagementException;

    /**
     * Takes the region as a vid string, unlike the Long region ids that the list lookups take.
     */
    String createKeyPair(String regionVid, String keyPairName) throws AwsInventoryManagementException;

    File downloadKeyPair(String keyPairVid) throws AwsInventoryManagementException;

    Integer getInstanceMaximumNetworkInterfaces(String instanceType) throws AwsInventoryManagementException;
}
