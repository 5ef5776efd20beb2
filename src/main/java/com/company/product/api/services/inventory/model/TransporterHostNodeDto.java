/*
 * Adds a transporter's deployment details, a capability map, its role and location flags and the
 * hypervisor types it supports to the common node fields.
 */
package com.company.product.api.services.inventory.model;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.aws.inventory.model.AwsDeploymentInfoDto;
import com.company.product.api.hypervisors.nutanix.inventory.model.NutanixDeploymentInfoDto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a transporter with its capabilities and deployment.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterHostNodeDto extends InventoryNodeImpl {

    private AwsDeploymentInfoDto awsDeploymentInfo;
    private NutanixDeploymentInfoDto nutanixDeploymentInfo;
    /**
     * Maps each capability to a Boolean; an absent key and a null value both make get return null,
     * so readers must handle that as well as true and false.
     */
    private Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> capabilities;
    private Boolean isProxyTransporter;
    private String typeTransporter;
    private String hostVid;
    private String clusterVid;
    /**
     * isProxyTransporter and isLocal are wrappers that may be null, while nasTransporter is a
     * primitive that defaults to false.
     */
    private Boolean isLocal;
    private boolean nasTransporter;
    private List<ApiConstants.HvType> supportedHvTypes;
}
