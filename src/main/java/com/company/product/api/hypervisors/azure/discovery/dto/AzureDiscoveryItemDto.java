/*
 * Extends DiscoveryItemDto with the Azure storage account, tenant and client settings, a blob
 * container count and the storage account type. Equality includes the inherited fields.
 */
package com.company.product.api.hypervisors.azure.discovery.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class AzureDiscoveryItemDto extends DiscoveryItemDto {

    private String storageAccount;

    private String tenantId;

    private String clientId;

    private String clientSecret;

    /**
     * This is a primitive int, so it reads 0 until it is set.
     */
    private int azureBlobContainerCount;

    private ApiConstants.AZURE_STORAGE_ACCOUNT_TYPE storageAccountType;
}
