package com.company.product.api.hypervisors.azure.discovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AzureDiscoveryItemDto {

    private String storageAccount;

    private String tenantId;

    private String clientSecret;

    private int azureBlobContainerCount;

    private ApiConstants.AZURE_STORAGE_ACCOUNT_TYPE storageAccountType;

    private String clientId;

    private String targetVid;

    private Long alertErrorCode;

    private String alertTitle;

    private String alertDescription;

    private String vid;

    private String name;

    private ApiConstants.STATE state;

    private ApiConstants.DISCOVERY_ITEM_STATUS status;

    private ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus;

    private boolean preventModification;

    private boolean locked;

    private boolean wasDiscoveredOnce;

    private boolean wasEdited;

    private Integer progress;
}
